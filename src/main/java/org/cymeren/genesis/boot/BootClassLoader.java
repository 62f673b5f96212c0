package org.cymeren.genesis.boot;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader for Java 9 and newer, where the JDK's own one is no
 * URLClassLoader any more: addURLToClasspath() adds the libraries to it.
 * Named at start with -Djava.system.class.loader=org.cymeren.genesis.boot.BootClassLoader
 */
public class BootClassLoader extends URLClassLoader {

	//-------------------------------------------------------------------
	public BootClassLoader(ClassLoader parent) {
		// The JDK needs this one-parameter constructor; with no URLs, classes come from the parent
		// until libraries are added.
		super(new URL[0], parent);
	}

}
