// Stand-in for the application that the boot loader boots, which is not part
// of this project: it prints the data directory and its arguments, then returns.
package org.cymeren.genesis;

import java.util.Arrays;

import org.cymeren.genesis.boot.BootLoader;

public class GenesisMain {

	//-------------------------------------------------------------------
	public static void main(String[] args) {
		System.out.println("Genesis-Platzhalter gestartet in "+BootLoader.getInstallationDirectory()+" mit "+Arrays.toString(args));
	}

}
