/*
 * Starts the application from a small launcher. It finds or asks for an installation directory and
 * syncs its libs folder with the JAR files packed inside the running JAR. It then asks an update
 * server for newer copies of each installed library and shows any release notes. Finally it puts
 * those libraries, plus JavaFX if needed, on the system class path and calls main of GenesisMain
 * by reflection. State is shared through static fields: checkForInstallation sets installDir and
 * libDir for the library steps, and updateComponents fills jarsToAdd for makeBootClasspath.
 */
package org.cymeren.genesis.boot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class BootLoader {

	/**
	 * Keys in the user Preferences node. The install directory key is written only after the user
	 * picks a directory; the update key is filled with DEFAULT_UPDATE_URL on its first read.
	 */
	private final static String PROP_INSTALL_DIR = "genesis.installDir";
	private final static String PROP_UPDATE_BASE = "genesis.updateURL";
	private final static String DEFAULT_UPDATE_URL = "http://www.updates.example/genesis/1.1";

	private final static Logger logger = Logger.getLogger("bootloader");
	
	private static Preferences usr;
	private static Path installDir;
	private static Path libDir;
	/**
	 * Every file found in libDir by updateComponents, whether updated or not; makeBootClasspath
	 * turns each one into a class path URL.
	 */
	private static List<Path> jarsToAdd;
	private static SplashScreen splash;
	/**
	 * Drawing surface of the splash image; it stays null when the JVM has no splash, and
	 * updateSplash then only logs.
	 */
	private static Graphics2D splashG;

	static {
		// Any failure reading the logging configuration only prints to stderr and leaves the
		// default logging setup in place.
		try {
			InputStream ins = ClassLoader.getSystemResourceAsStream("logging.properties");
			LogManager.getLogManager().readConfiguration(ins);
		} catch (Exception e) {
			System.err.println("Failed configuring logging: "+e);
		}
	}

	//-------------------------------------------------------------------
	static {
		jarsToAdd = new ArrayList<>();
		usr = Preferences.userRoot().node("/org/cymeren/genesis");
		
		// Detect old update url
		String old = usr.get(PROP_UPDATE_BASE, null);
		// A stored update URL equal to either of two older values is rewritten to
		// DEFAULT_UPDATE_URL; any other stored value is kept as it is.
		if (old!=null && old.equals("http://www.updates.example/genesis/1.0")) {
			logger.info("Upgrade update URL to "+DEFAULT_UPDATE_URL);
			usr.put(PROP_UPDATE_BASE, DEFAULT_UPDATE_URL);
		}
		if (old!=null && old.equals("http://www.updates.example/genesis/v1.0/")) {
			logger.config("Upgrade update URL to "+DEFAULT_UPDATE_URL);
			usr.put(PROP_UPDATE_BASE, DEFAULT_UPDATE_URL);
		}
	}

	//-------------------------------------------------------------------
	private static File getAppJar() {
		String classpath = System.getProperty("java.class.path");
		String pathSep   = System.getProperty("path.separator");

		// Takes the first class path entry containing "genesis": the text is cut at the next
		// separator after the match, and the part after the last separator before it is kept.
		// Example with ":": "a.jar:/opt/genesis.jar:b.jar" is cut to "a.jar:/opt/genesis.jar",
		// which yields "/opt/genesis.jar". The ".jar" test looks anywhere after the match, not
		// only inside that entry.
		int pos = classpath.indexOf("genesis");
		if (pos>=0 && classpath.indexOf(".jar", pos) >= 0) {
			// Cut text after jar
			int nextDelim = classpath.indexOf(pathSep, pos);
			if (nextDelim>pos)
				classpath = classpath.substring(0,nextDelim);
			
			int prevDelim = classpath.lastIndexOf(pathSep);
			if (prevDelim==-1) {
				File file = new File(classpath);
				logger.info("JAR file is "+file.getAbsolutePath());
				return file;
			} else {
				File file = new File(classpath.substring(prevDelim + pathSep.length()));
				logger.info("JAR file is "+file.getAbsolutePath());
				return file;
			}
		}
		// Null when no entry contains "genesis" followed later by ".jar"; ensureMinimalVersions
		// then skips its work.
		return null;
	}

	 //-----------------------------------------------------------------
    public static void main(String[] args) throws IOException{
        // Null when the JVM was started without a splash image; updateSplash checks for that.
        splash = SplashScreen.getSplashScreen();
		if (splash!=null)
			splashG= splash.createGraphics();
        logger.warning("Running at "+System.getProperty("os.arch")+", "+
        		System.getProperty("os.name")+", "+
        		System.getProperty("os.version"));
        logger.warning("Running under Java "+System.getProperty("java.version")+" with JavaFX "+System.getProperty("javafx.version"));
        
        // Order matters: installDir and libDir must be set before the library steps, jarsToAdd is
        // filled only by updateComponents, and the class path must be extended before GenesisMain
        // is loaded.
        checkForInstallation();
        ensureMinimalVersions();
        List<String> releaseNotes = updateComponents();
        if (!releaseNotes.isEmpty()) {
        	updateSplash("Zeige Release Notes");
        	ReleaseNoteDialog.showMessage(releaseNotes);
        }
        makeBootClasspath();
        updateSplash("Boote Firmware");
        
		try {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
             
            // Loaded through the system loader that makeBootClasspath just extended, so the class
            // may come from any JAR in libDir.
            Class<?> classToLoad = loader.loadClass("org.cymeren.genesis.GenesisMain");
            logger.fine("Found class "+classToLoad);
			Method method = classToLoad.getDeclaredMethod("main", new Class[]{String[].class});
			// newInstance needs an accessible no-argument constructor. args is wrapped in an
			// Object array so it is passed as the single String[] parameter.
			Object instance = classToLoad.newInstance();
			method.invoke(instance, new Object[]{args});
        } catch (UnsupportedClassVersionError e) {
        	// Raised when a class was compiled for a newer Java than the running one; the user is
        	// told and the JVM exits with status 0.
        	System.err.println("Veraltete Java-Version. Benutzen Sie Java 8.");
        	logger.severe("Veraltete Java-Version. Benutzen Sie Java 8.");
    		JOptionPane.showMessageDialog(null, "Sie scheinen kein Java 8 (bzw. 1.8)" +
    				"zu verwenden!\nAusf\u00fchrende Java-Version: "+System.getProperty("java.version"),
    				"Fehler", JOptionPane.ERROR_MESSAGE);
    		System.exit(0);
		} catch (Exception e) {
        	// Any other failure, including an InvocationTargetException wrapping an exception from
        	// GenesisMain.main, is only printed and main returns.
        	System.err.println("Error starting firmware");
			e.printStackTrace();
		}
    }

	//-----------------------------------------------------------------
	private static void checkForInstallation() throws IOException {
		updateSplash("Suche Installation");
		
		// A null default keeps getConfig from writing anything, so null here means no directory
		// was ever saved.
		String localDirName = getConfig(PROP_INSTALL_DIR, null);
		if (localDirName==null) {
			// No install directory. Choose one
			String defaultDir = System.getProperty("user.home")+System.getProperty("file.separator")+"genesis";
			InstallDirSelector selector = new InstallDirSelector(defaultDir); 
			// Blocks until the dialog is closed, however that happens. The selector's answer is
			// then saved, so later starts skip the question.
			JOptionPane.showMessageDialog(null, selector, "W\u00e4hle", JOptionPane.QUESTION_MESSAGE);
			localDirName = selector.getResult();
			usr.put(PROP_INSTALL_DIR, localDirName);
		}
		installDir = FileSystems.getDefault().getPath(localDirName);
		
		if (!Files.exists(installDir)) {
			Files.createDirectories(installDir);
			logger.fine("Installation directory created successful");
		}
		logger.info("Installation expected at "+installDir);
		// Passes the directory to code started later through a system property.
		System.setProperty("install.dir", installDir.toString());
		// Library JARs live in the libs subfolder, which must exist before ensureMinimalVersions
		// and updateComponents list it.
		libDir = Paths.get(installDir.toString(), "libs");
		if (!Files.exists(libDir) ) {
			logger.fine("Create library directory "+libDir);
			Files.createDirectory(libDir);
		}
	}

	//-------------------------------------------------------------------
	/**
	 * Ensure, existing JAR files are updated from embedded (embedded
	 * library is newer than local library)
	 */
	private static void ensureMinimalVersions() {
		File appJar = getAppJar();
		if (appJar==null) {
			logger.info("Application is not started from a JAR");
			return;
		}
		
		try {
            // Opens the running JAR through the zip file system provider so its libs folder can be
            // listed and copied like a directory.
            URI uri = URI.create("jar:" + appJar.toURI());
            FileSystem jarFS = FileSystems.newFileSystem(uri, new HashMap<>());
            Path embeddedLibDir = jarFS.getPath("libs");
            
            DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>(){
				@Override
				public boolean accept(Path entry) throws IOException {
					return entry.getFileName().toString().endsWith(".jar");
				}
            	  
              };
              
              // Get all local jar files currently installed
              List<Path> oldJars = new ArrayList<>();
              // Every file in libDir, not only JARs, starts as a candidate for deletion; each one
              // whose name matches an embedded JAR is taken off the list below.
              DirectoryStream<Path> localJars = Files.newDirectoryStream(libDir);
              for (Path path : localJars)
            	  oldJars.add(path); 
              localJars.close();
              
              // Iterate over all JAR files embedded in the started one
              DirectoryStream<Path> embeddedJars = Files.newDirectoryStream(embeddedLibDir, filter);
              for (Path embeddedJar : embeddedJars){
            	  // embeddedJar is relative inside the JAR (libs/name.jar), so appending its text
            	  // to installDir yields the same file under libDir.
            	  Path toFile = installDir.getFileSystem().getPath(installDir.toAbsolutePath().toString(),
            			  embeddedJar.toString());
            	  
            	  logger.fine("Check if embedded "+embeddedJar+" needs to be copied to "+installDir);
            	  if (!Files.exists(toFile)) {
            		  logger.info("Install "+toFile+" from started JAR");
            		  Files.copy(embeddedJar, toFile);
            		  // The copy takes the embedded file's time, so the newer-than test below
            		  // stays false on later starts until a newer JAR ships.
            		  Files.setLastModifiedTime(toFile, Files.getLastModifiedTime(embeddedJar));
            		  
            	  } else if (Files.getLastModifiedTime(embeddedJar).toMillis()>Files.getLastModifiedTime(toFile).toMillis()){
            		  logger.info("Update "+toFile+" from started JAR");
            		  Files.copy(embeddedJar, toFile, StandardCopyOption.REPLACE_EXISTING);
            		  Files.setLastModifiedTime(toFile, Files.getLastModifiedTime(embeddedJar));
           }
            	  
            	// Analyse whether the local file is still in use
            	for (Path localJar : oldJars) {
            		if (localJar.getFileName().toString().equals(embeddedJar.getFileName().toString())) {
            			oldJars.remove(localJar);
            			// Stops after the first match, so the removal does not disturb the loop
            			// still iterating over the list.
            			break;
            		}
            	}
            	
              }
              embeddedJars.close();
              
              logger.info("Obsolete files: "+oldJars);
              // Files in libDir without a same-named embedded JAR are deleted, so the local
              // library set follows the embedded one.
              for (Path obsolete : oldJars)
            	  Files.delete(obsolete);
              jarFS.close();
              
        } catch (IOException e) {
            // Any I/O failure aborts the remaining copies and deletions; the boot continues with
            // whatever libDir holds.
            logger.severe("Failed checking for existence of required libraries: "+e);
		}
	}

	//-----------------------------------------------------------------
	private static List<String> updateComponents() throws IOException {
		// Downloads land here first, so a failed transfer never touches the installed file.
		Path tmpDir = Files.createTempDirectory("genesis");
		
		List<String> relNotes = new ArrayList<>();
		
		// Get all local jar files currently installed
        DirectoryStream<Path> localJars = Files.newDirectoryStream(libDir);
        for (Path path : localJars) {
      	  logger.finer("Check for updates for "+path);
      	  // Every file is added to the class path list whether or not an update was found or the
      	  // server was reachable.
      	  jarsToAdd.add(path);
      	  
      	  // Each file is looked up under the same name below the configured base, for example base
      	  // + "/core.jar"; its notes are expected at that URL plus ".html".
      	  String urlName = getConfig(PROP_UPDATE_BASE, DEFAULT_UPDATE_URL)+"/"+path.getFileName();
      	  boolean updated = checkForNewFileVersion(tmpDir, path, urlName);
      	  
      	  if (updated) {
          	  // Check for release notes
          	  urlName = urlName + ".html";
          	  String content = loadReleaseNotes(urlName);
          	  if (content!=null) {
          		  relNotes.add(content);
          		  logger.fine("Found "+content.length()+" chars release notes for "+path.getFileName());
          	  }
      	  }
        }
        localJars.close();
        
		// Each download deletes its temporary copy, so only the now empty directory remains to be
		// removed.
		Files.deleteIfExists(tmpDir);
		return relNotes;
	}

	//-----------------------------------------------------------------
	public static File getInstallationDirectory() {
		// Valid only after checkForInstallation has set installDir; before that the call throws
		// NullPointerException.
		return installDir.toFile();
	}

	//-------------------------------------------------------------------
	private static void updateSplash(String text) {
		logger.info(text);
		// Paints a background-coloured box starting at (70, 210) over the previous status text. It
		// then draws the new text with its baseline at y=220 and pushes the change to the screen.
		if (splash!=null && splashG!=null && splash.isVisible()) {
			splashG.setColor(new Color(186, 187, 191));
			splashG.fillRect(70, 210, (int)splash.getBounds().getWidth(), 230);
			splashG.setColor(Color.WHITE);
			splashG.setFont(new Font("Sans-Serif", Font.PLAIN, 10));
			splashG.drawString(text, 70,  220);
			splash.update();
		}
	}
	
	//-------------------------------------------------------------------
	private static String getConfig(String key, String defaultValue) {
		String ret = usr.get(key, null);
		
		// A missing key with a non-null default stores that default, so it becomes the saved
		// setting; with a null default nothing is written and null is returned.
		if (ret==null && defaultValue!=null) {
			usr.put(key, defaultValue);
			ret = defaultValue;
		}
		
		return ret;
	}

	//-------------------------------------------------------------------
	private static void setProxySettings() {
		String proxyHost = getConfig("http.proxyHost", null);
		String proxyPort = getConfig("http.proxyPort", null);
		String nonProxy  = getConfig("http.nonProxyHosts", null);
		// Copies proxy settings saved in the preferences into the system properties that
		// HttpURLConnection reads. Only keys that are present are set; existing properties are
		// never cleared here.
		if (proxyHost!=null)
			System.setProperty("http.proxyHost", proxyHost);
		if (proxyPort!=null)
			System.setProperty("http.proxyPort", proxyPort);
		if (nonProxy!=null)
			System.setProperty("http.nonProxyHosts", nonProxy);
	}

	//-------------------------------------------------------------------
	private static boolean checkForNewFileVersion(Path tmpDir, Path localFile, String urlName) {
		// Applied before each request so saved proxy values take effect for this connection.
		setProxySettings();
		
		String outputName = localFile.getFileName().toString();
		try {
			long lastModified = Files.getLastModifiedTime(localFile).toMillis();
			URL url = new URL(urlName);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			// Lets the server answer 304 when its file is not newer than the local file time.
			con.setIfModifiedSince(lastModified);
			// Only the connect phase is limited, to 1000 ms.
			con.setConnectTimeout(1000);
			con.connect();
			
			switch (con.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				// A 200 whose Last-Modified is no newer than the local time still counts as up to
				// date. Example: local 1000 ms with server 900 ms returns false, while server 1200
				// ms downloads. A missing header (0) leads to a download.
				if (con.getLastModified()>0 && con.getLastModified()<=lastModified) {
					logger.fine("Local "+outputName+" up to date (1)");
					return false;
				}
				logger.fine(localFile+" needs updating");
				
				// Load file to temporary location
				Path tmp = Paths.get(tmpDir.toString(), localFile.getFileName().toString());
				logger.fine("Load "+urlName+" to temporary "+tmp);
				InputStream in = con.getInputStream();
				Files.copy(in, tmp);
				in.close();
				
				// Overwrite previous local JAR with temporary one
				logger.finer("Firmware load successful. Overwrite old JAR");
				// The old file is deleted only after the download finished, so a failed transfer
				// leaves it in place.
				Files.delete(localFile);
				Files.copy(tmp, localFile, StandardCopyOption.REPLACE_EXISTING);
				// The file takes the server's time so the next If-Modified-Since matches; with no
				// Last-Modified header this is 0, the epoch.
				Files.setLastModifiedTime(localFile, FileTime.fromMillis(con.getLastModified()));
				Files.delete(tmp);
				logger.info(outputName+" updated");
				
				return true;
			case HttpURLConnection.HTTP_NOT_FOUND:
				logger.warning("No "+outputName+" at "+urlName);
				return false;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				logger.fine("Local "+outputName+" up to date (2)");
				return false;
			// getResponseCode returns -1 when the reply is not valid HTTP.
			case -1:
				logger.warning("Error establishing connection to server "+urlName);
				return false;
			// Other codes are logged and end in the false return after the try.
			default:
				logger.warning("Unexpected response "+con.getResponseCode()+" "+con.getResponseMessage()+" when requesting "+urlName);
			}
		} catch (UnknownHostException e) {
			// The host name could not be resolved, for example when offline.
			logger.warning("Not online or Download address changed: "+e);
		} catch (IOException e) {
			logger.warning("Failed getting "+outputName+": "+e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.warning("Failed getting "+outputName+": "+e);
			e.printStackTrace();
		}
		
		return false;
	}

	//-------------------------------------------------------------------
	private static String loadReleaseNotes(String urlName) {
		setProxySettings();
		
        try {
            URL website = new URL(urlName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedInputStream in = new BufferedInputStream(website.openStream());
        	final int bufferSize = 1024;
            byte[] data = new byte[bufferSize];
            int count;
            // Reads the whole response into memory in 1024-byte chunks.
            while((count = in.read(data, 0, bufferSize)) != -1) {
                out.write(data, 0, count);
            }
            in.close();
            out.close();
            
            // Decodes the bytes with the platform default charset.
            return out.toString();
        } catch (FileNotFoundException e) {
        	// HttpURLConnection reports a 404 as FileNotFoundException, which here means the
        	// update has no notes.
        	logger.fine("No release notes "+urlName);
        } catch (IOException e) {
  			logger.warning("Failed loading release notes: "+e);
  		}
        
        // Null tells updateComponents to add no notes for this file.
        return null;
	}

	//-----------------------------------------------------------------
	private static void makeBootClasspath() throws IOException {
		 List<URL> urls = new ArrayList<URL>();
		 
		 for (Path jarPath : jarsToAdd) {
			 urls.add(jarPath.toUri().toURL());
		 }
		 
		 // JavaFX
		 try {
           // If JavaFX is already loadable, nothing extra is added.
           Class.forName("javafx.application.Application");
        } catch (ClassNotFoundException cnf) {
        	logger.fine("No JavaFX in classpath");
        	// If JavaFX was not found, it should have been found already
        	// if the VM is Oracles Java, as it's part of it.
        	if (System.getProperty("java.vendor").equals("Oracle Corporation")) {
        		// The JavaFX runtime JAR is looked for only on this vendor's JVM and only when it
        		// is not already on the boot class path. With any other vendor, no JavaFX JAR is
        		// added and no error is shown.
        		String cp = System.getProperty("sun.boot.class.path");
        		if (!cp.contains("jfxrt.jar")) {
        	        File jfxrt1 =
        	                new File(System.getProperty("java.home") +
        	                System.getProperty("file.separator") +
        	                "lib" + System.getProperty("file.separator") +
        	                "jfxrt.jar");
        	        File jfxrt2 =
        	                new File(System.getProperty("java.home") +
        	                System.getProperty("file.separator") +
        	                "lib"+ System.getProperty("file.separator") +
        	                "ext"+ System.getProperty("file.separator") +
        	                "jfxrt.jar");

        	        // lib is tried before lib/ext; if neither exists, the user is told and the JVM
        	        // exits with status 0.
        	        if (jfxrt1.exists()) {
        	       	  logger.fine("Use JavaFX from "+jfxrt1);
                      urls.add(jfxrt1.toURI().toURL());
        	        } else if (jfxrt2.exists()) {
        	        	logger.fine("Use JavaFX from "+jfxrt2);
                      urls.add(jfxrt2.toURI().toURL());
        	        } else {
        	        	logger.severe("Cannot find JavaFX at "+jfxrt1);
                		JOptionPane.showMessageDialog(null, 
                				"Ihr Java unterst\u00fctzt kein JavaFX.\nWir empfehlen die Verwendung von Java 8 von Oracle.",
        	    				"Fehler", JOptionPane.ERROR_MESSAGE);
                		System.exit(0);
        	        }
        		}
        	}
        }
       
        logger.fine("Classpath URLs: "+urls.toString());
        // URLs are appended to the system loader after its existing entries, in the order
        // collected: library files first, JavaFX last.
        for (URL url : urls) {
     	   addURLToClasspath(url);
        }
	}

	//-------------------------------------------------------------------
	public static void addURLToClasspath(URL u) throws IOException {
		// The system class loader must be a URLClassLoader. The cast sits outside the try, so
		// otherwise a ClassCastException propagates instead of the IOException.
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Class<?> sysclass = URLClassLoader.class;
		try {
			Method method = sysclass.getDeclaredMethod("addURL", new Class[] { URL.class });
			// addURL is protected, so reflection with setAccessible is needed to call it on the
			// existing loader.
			method.setAccessible(true);
			method.invoke(sysloader, new Object[] { u });
		} catch (Throwable t) {
			// Any reflective failure is reported as an IOException without its cause.
			throw new IOException("Error, could not add URL to system classloader");
		}      
	}
}
