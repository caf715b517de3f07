package com.dorvivex.spammarshall.util;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.Zipper;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;

/**Main hub for restarting the engine.
 * <p>
 * Title: EngineStarter
 * <p>
 * Description: Starts the Rules Engine server. Also implements
 * a mechanism to patch the classes used by the engine.
 */
public class EngineStarter {

	private static final String CLASS_NAME = "com.dorvivex.spammarshall.util.EngineStarter";
	
	public static boolean restarting = false;
	public static boolean shutdownInProgress = false;


	/**
	 * Moves patch jars into lib and unpacks webfront.zip. Returns false if the patches folder
	 * cannot be created or any file fails, so the caller retries. Finding nothing to patch returns
	 * true.
	 */
	private boolean applyPatches() {
		// 1. Get list of files in the patches folder
		File patchDir = new File("patches");
		
		if (!patchDir.exists()) {
			// Create the folder for patches now
			if (!patchDir.mkdir()) {
				return false;
			}
		}
		
		String[] jarFileNames = patchDir.list( new FilenameFilter() {
			public boolean accept(File dir, String fileName) {
				// ControlPanel files are left in patches, because spawnEngineStarter runs the
				// starter directly from patches/ControlPanel.jar.
				if (fileName.toLowerCase().startsWith("controlpanel")) {
					return false;
				}
				
				// The suffix check is case-sensitive. Other .zip files pass the filter but are
				// only counted; only webfront.zip is applied.
				return (fileName.endsWith(".jar") || fileName.endsWith(".zip")); 
			}
		});
		
		if (jarFileNames == null) {
			LoggingFW.log(20000, this, "No files found that requires patching");
			return true;
		}
		
		LoggingFW.log(20000, this, "Total file count in the patches directory is "
				+ jarFileNames.length);
		
		// 2. Look for the corresponding file in the lib folder
		// 3. If found, rename it to a backup
		// 4. Move the new file to the lib folder
		boolean success = true;
		for (int i=0; i < jarFileNames.length; i++) {
			String fileName = jarFileNames[i];

			if (fileName.endsWith(".jar")) {
				// This is a jar file
				LoggingFW.log(20000, this, "Patching " + fileName);

				if (!patchJar(fileName)) {
					success = false;
					LoggingFW.log(30000, this, "Unable to patch " + fileName);
				} else {
					LoggingFW.log(20000, this, "Successfully patched " + fileName);
				}
			} else if (fileName.equalsIgnoreCase("webfront.zip")) {
				// The file is a Zip file containing webfront folder
				if (!patchWebfront(fileName)) {
					success = false;
					LoggingFW.log(30000, this, "Unable to patch " + fileName);
				} else {
					LoggingFW.log(20000, this, "Successfully patched " + fileName);
				}
				
			}
		}

		if (!success) {
			logError("Unable to apply the new patches to Rules engine. Try stopping\nthe engine manually, wait a few seconds and then start again");
			return false;
		}

		return true;
	}



	/**
	 * Build the class path for the Rules Engine
	 */
	private String buildClassPath() throws SynametricsException {
		File libDir = new File("lib");
		if (!libDir.exists()) {
			throw new SynametricsException("lib directory not found. Cannot start the Rules Engine. Current directory is "
					+ System.getProperty("user.dir"));
		}

		String[] jarNames = libDir.list( new FilenameFilter() {
			public boolean accept( File f, String name) {
				return (name.endsWith(".jar") || name.endsWith(".zip"));
			}
		});
		
		// Every entry gets a trailing separator. For example, a.jar and b.jar give "lib/a.jar" SEP
		// "lib/b.jar" SEP.
		StringBuffer buffer = new StringBuffer(512);
		for (int i=0; i < jarNames.length; i++) {
			buffer.append("lib/");
			buffer.append(jarNames[i]).append(TGlob.PATH_SEP);
		}
		LoggingFW.log(20000, this, "Class path for Rules Engine = "
				+ buffer.toString());
		return buffer.toString();
	}


	public static void main(String args[]) {
		// Redirect the output to a file
		redirectOutput();
		try {
			// Wait a few seconds before starting
			Thread.sleep(5 * 1000);
		} catch (InterruptedException ex) {
		}
		
		SpamMarshallConfig.CURRENT_PROG = 6;
		
		EngineStarter es = new EngineStarter();
		es.startRulesEngine();
		// System.exit below also ends the threads reading the engine's output, so this wait is all
		// the time they get.
		try {
			// Wait a few seconds before terminating
			Thread.sleep(10 * 1000);
		} catch (InterruptedException ex) {
		}

		LoggingFW.log(20000, CLASS_NAME, "Engine Starter terminating");
		// System.exit does not flush the buffered log files
		System.out.flush();
		System.err.flush();
		System.exit(0);
	}


	/**
	 * Move the patched jar into lib, backing up the existing one first
	 */
	private boolean patchJar(String fileName) {
		File oldFile = new File("lib/" + fileName);
		File newFile = new File("patches" + TGlob.FILE_SEP + fileName);
		boolean retValue = true;

		if (oldFile.exists()) {
			// Rename the lib file to ensure that you can reverse this
			String oldFileName = oldFile.getAbsolutePath();
			// Strips the four characters of ".jar", so lib/x.jar is backed up as lib/x.bak. An
			// older .bak is deleted first.
			String backupFileName = oldFileName.substring(0, oldFileName.length()-4) + ".bak";
			File backupFile = new File(backupFileName);
			if (backupFile.exists()) {
				backupFile.delete();
			}
			
			if (oldFile.renameTo(backupFile)) {
				// If this move fails, the original survives only as the .bak file and the patch
				// stays in patches.
				if (!newFile.renameTo(oldFile)) {
					LoggingFW.log(30000, this, 
					      "Unable to copy file from the patches directory to lib");
					retValue = false;
				}
			} else {
				LoggingFW.log(30000, this, 
						"Unable to backup the original jar file " + oldFile.getName());
				retValue = false;
			}
		} else {
			// Simply move the new file into lib
			if (!newFile.renameTo(oldFile)) {
				LoggingFW.log(30000, this, 
			      "Unable to copy file from the patches directory to lib");
				retValue = false;
			}
		}
		
		return retValue;
		
	}

	/**
	 * Extract the zip file into the current directory
	 */
	private boolean patchWebfront(String fileName) {
		try {
			File webfrontFile = new File("patches" + TGlob.FILE_SEP + fileName);
			if (!webfrontFile.exists()) {
				return false;
			}

			// Extracts into the working directory. The zip is deleted only when at least one file
			// came out; otherwise it stays and counts as a failure.
			int fileCount = Zipper.extractZipFile( webfrontFile.getAbsolutePath(), "");
			if (fileCount <= 0) {
				return false;
			} else {
				webfrontFile.delete();
				return true;
			}
		} catch (SynametricsException ex) {
			LoggingFW.log( 40000, this, ex.getMessage());
			return false;
		}
	}

	/**
	 * The logs folder must already exist, or nothing is redirected. The streams are buffered
	 * without autoflush, so text reaches the files in blocks.
	 */
	private static void redirectOutput() {
		try {
			PrintStream stdout = new PrintStream( new BufferedOutputStream( new FileOutputStream("logs/starterOut.log")));
			PrintStream stderr = new PrintStream( new BufferedOutputStream( new FileOutputStream("logs/starterErr.log")));
			System.setErr(stderr);
			System.setOut(stdout);
		} catch (IOException ex) {
			System.out.println("Could not set the output file");
		}
	}

	private void logError(String msg) {
		LoggingFW.log( 40000, this, msg);
	}

	public static void spawnEngineStarter() {
		String cmdLine;
		
		File cpJar = new File("patches/ControlPanel.jar");
		if (cpJar.exists()) {
			cmdLine = SpamMarshallConfig.getInstance().getJvmPath() + " " 
				  + " -cp patches/ControlPanel.jar" 
				  + " com.dorvivex.spammarshall.util.EngineStarter" ;
		} else {
			cmdLine = SpamMarshallConfig.getInstance().getJvmPath() + " " 
			  + " -cp cp/ControlPanel.jar" 
			  + " com.dorvivex.spammarshall.util.EngineStarter" ;
		}

		try {
			System.out.println("Command line = " + cmdLine);
			// Runtime.exec(String) splits the command on whitespace, so the JVM path must not
			// contain spaces.
			Runtime.getRuntime().exec(cmdLine,null);
		} catch (IOException ex) {
			System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
		}
	}



	public boolean startRulesEngine() {
		boolean patchApplied = false;
		boolean isNTService = false;
		
		LoggingFW.log( 20000, this, "Current working directory = " +
			  System.getProperty("user.dir"));
		
		// Applying the patches may fail while the Rules engine has not stopped
		// completely. Lets try for a while
		for (int i=0; i < 4; i++ ) {
			// Up to four attempts, 5 s apart, since files still held by an engine that is stopping
			// can make the renames fail.
			if (applyPatches()) {
				patchApplied = true;
				break;
			} else {
				try {
					Thread.sleep( 5 * 1000);
				} catch (InterruptedException ex2) {
				}
			}
		}
		
		if (!patchApplied) {
			LoggingFW.log( 30000, this, 
				"Could not apply patches. Will exit");
			return false;
		}

		String cp;
		try {
			cp = buildClassPath();
		} catch (SynametricsException ex2) {
			logError(ex2.getMessage());
			return false;
		}

		// Now that the patches have been applied, start the RulesEngineServer
		String cmdLine = SpamMarshallConfig.getInstance().getJvmPath() + " " 
		  + ( SpamMarshallConfig.getInstance().getVmParams() )
		  + " -cp " + cp
		  + " com.dorvivex.spammarshall.RulesEngineServer" ;

		// If specified, override everything else
		if (SpamMarshallConfig.getInstance().getNtServiceCommand().length() > 3) {
			// Any command longer than three characters replaces the built command line. The
			// starter then waits for that command to exit instead of sleeping.
			cmdLine = SpamMarshallConfig.getInstance().getNtServiceCommand();
			isNTService = true;
		}
		
		try {
			LoggingFW.log(20000, this, "Executing: " + cmdLine);

			Process process = Runtime.getRuntime().exec( cmdLine, null);

			// Both child streams are read on their own threads; a child whose output pipes are not
			// drained can block once they fill.
			StreamGobbler errorGobbler = new StreamGobbler( process.getErrorStream(), "ERROR: ");
			StreamGobbler outputGobbler = new StreamGobbler( process.getInputStream(), "");

			errorGobbler.start();
			outputGobbler.start();

			if (isNTService) {
				try {
					int exitCode = process.waitFor();
					System.out.println("Exit code = " + exitCode);
				} catch (InterruptedException ex1) {
				}
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
				}
			}
		} catch (IOException ioe) {
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe);
		}
		
		// Returns true even when exec failed; only patch and class-path failures give false.
		return true;
	}
}
