/*
 * Watches one or more input folders and, for each file that lands in one, runs a document
 * formatter on it and places the results in that folder's paired output folder. mainFolderMonitor
 * merges arguments from an optional XML config file with the command line, checks each
 * watch/output pair, and sets up the shared thread pool. It then starts one thread per pair; each
 * thread builds a monitor, queues the files already present and then blocks on watch-service
 * events. Every queued file becomes a HandleFileThread that waits until the file is released and
 * builds formatter arguments from a command file. It runs the client into a temp directory,
 * optionally emails the results, copies them to the output folder and finally moves the input into
 * a timestamped backup folder. Static fields hold settings shared by every monitor, while each
 * instance owns its own watch service and backup lock.
 */
package jp.co.zallelix.xds.osdc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.xml.sax.SAXException;

public class OsdcXdsFolderMonitor {
	
	/**
	 * One watch service per monitor instance; processEvents blocks on it until events arrive for
	 * the registered folder.
	 */
	private WatchService watcher;
    /**
     * Registered for create, delete and modify events, though processEvents only starts work on
     * create events.
     */
    private WatchKey watchKey;

    private Path watchDir;
    private Path outputDir;
    /**
     * Shared with every HandleFileThread of this monitor so that finding a free numbered backup
     * subfolder and creating it happen as one step.
     */
    private ReentrantLock backupFolderLock;
    
    /**
     * Static and chosen by the first constructor to run; every later monitor reuses it as the
     * parent for temp output and extraction directories.
     */
    private static String rootTmpDir = null;
    
	/**
	 * Suffix added to the output path, after its extension is stripped by stripFileExtension, to
	 * name the saved formatter console log.
	 */
	private static String LOG_EXTENSION = "-log.txt";
	
	public static Logger log = LogManager.getLogger(OsdcXdsFolderMonitor.class);
	/**
	 * Only created in mainFolderMonitor when executorThreads is above zero; otherwise it stays
	 * null and each HandleFileThread is started as its own thread.
	 */
	public static ExecutorService executor; // thread pool
	/**
	 * Overwritten by the -threads option; a value of 0 or less means no pool is made and every
	 * file gets its own thread.
	 */
	public static int executorThreads = 4; // number of threads, default is 4
	/**
	 * Cleared by -disable-osdc-log; while true, the captured formatter output is written next to
	 * the output file and attached to any email sent.
	 */
	public static boolean createOSDCLog = true;
	/**
	 * Passed to every command-file parse; for plain (non-zip) input files it is the only source of
	 * formatter arguments.
	 */
	public static File defaultCommandFile = null;
	/**
	 * Directory holding the code source location, set in mainFolderMonitor; stays null when that
	 * location can't be turned into a URI.
	 */
	private static File jarDir = null;

    /**
     * Sets the global temp base name on OsdcCommon, picks the temp root once, then creates the
     * watch service and registers dir; failure of either step exits the whole process with status
     * 1, not just this monitor.
     */
    OsdcXdsFolderMonitor(Path dir, Path dirOutput) {
        watchDir = dir;
        outputDir = dirOutput;
        backupFolderLock = new ReentrantLock();
        OsdcCommon.tmpBaseName = "xds-monitor";
        if (rootTmpDir == null) {
        	String osTmpDir = System.getProperty("java.io.tmpdir");
            if (System.getProperty("os.name").toLowerCase().contains("windows")) 
            {
                // Windows uses a simple fixed path
            	rootTmpDir = "\\tmp";
            } else {
            	rootTmpDir = osTmpDir;
            }        
        }
        
        try {
            watcher = FileSystems.getDefault().newWatchService();
        } catch (IOException ex) {
            log.error(ex);
            log.error("error: couldn't get default watch service");
            System.exit(1);
        }

        try {
            watchKey = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException ex) {
            log.error(ex);
            log.error("error: couldn't create folder monitoring process");
            System.exit(1);
        }
    }
    
    /**
     * Errors are only logged, so every early-return path in handleFile can call this and still
     * return normally.
     */
    void deleteTempZipDir(File dir) {
    	log.debug("deleting temporary zip directory '" + dir.getAbsolutePath() + "'");
		// delete whole temp zip extract dir
        try {
        	OsdcCommon.deleteRecursive(dir);
		} catch (IOException ex) {
			log.error("couldn't delete temporary zip extraction directory\n");
		}
    }

    /**
     * Same as deleteTempZipDir but for the formatter's temp output directory; every return in
     * handleFile after that directory exists passes through this.
     */
    void deleteTempOutputDir(File dir) {
    	log.debug("deleting temporary output directory '" + dir.getAbsolutePath() + "'");
		// delete whole temp output dir
        try {
        	OsdcCommon.deleteRecursive(dir);
		} catch (IOException ex) {
			log.error("couldn't delete temporary output directory\n");
		}
    }
    
    /**
     * One instance per file to process; although it extends Thread, when handed to the executor
     * its run method executes on a pool thread instead.
     */
    class HandleFileThread extends Thread {
    	File watchFolder;
    	String fileName;
    	ReentrantLock backupFolderLock;
    	
    	HandleFileThread(File watchFolder, String fileName, ReentrantLock backupFolderLock) {
    		this.watchFolder = watchFolder;
    		this.fileName = fileName;
    		this.backupFolderLock = backupFolderLock;
    	}
    
    	/**
    	 * cleanUp runs whatever handleFile did, including its early returns, so each handled input
    	 * is moved to the backup folder or a warning is logged when that move fails.
    	 */
    	public void run() {
    		log.info("handle '" + watchFolder.getAbsolutePath() + "' / '" + fileName + "'");
    		handleFile(watchFolder, fileName);
    		cleanUp(watchFolder, fileName, backupFolderLock);
    	}
    	
        /**
         * Waits until the file is released, builds the formatter argument list from a command
         * file, validates and rewrites its paths, runs the client in-process with output into a
         * fresh temp directory, then emails and copies the results.
         */
        void handleFile(File watchFolder, String fileName) {
        	File file = new File(watchFolder, fileName);
        	
        	boolean fileIsReady = false;

    		if (!System.getProperty("os.name").toLowerCase().contains("windows"))
    		{
    			// Linux style folder monitoring, just check if file is in use.

    			while (true)
    			{
    				String filePath;
    				try {
    					filePath = file.getCanonicalPath();
    				} catch (IOException ex) {
    					log.error("couldn't get file path");
    					break;
    				}
                    String lastLine = "";
                    // With stderr merged into stdout, fuser's file name prefix and any process IDs
                    // come out together, which the length test below depends on.
                    ProcessBuilder pb = new ProcessBuilder("fuser", filePath);
                    Process process = null;
                    pb.redirectErrorStream(true); // merge error and output

                    try {
                        process = pb.start();
                        BufferedReader pbr = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line = null;
                        // The whole output is drained before waitFor so fuser can't stall on a
                        // full pipe; only the last line is kept for the check.
                        while ((line = pbr.readLine()) != null) {
                            lastLine = line;
                        }
                    } catch (IOException ex)
                    {
        				log.error("couldn't execute fuser");
                        break;
                    }

     				int exitCode = 0;
                    try {
						exitCode = process.waitFor();
					} catch (InterruptedException ex) {
        				log.error("couldn't wait for fuser to finish");
        				fileIsReady = false;
        				break;
					}
                    if (!file.exists())
                    {
        				log.info("file is missing: '" + filePath + "'");
                    	fileIsReady = false;
                    	break;
                    }
                    
                    // Example: for path "/w/a.zip" (8 chars) the limit is 10, so a line like
                    // "/w/a.zip:  1234" (15 chars) counts as held, while empty output or just
                    // "/w/a.zip:" counts as free.
                    if (lastLine.length() > filePath.length() + 2)
                    {
            			log.debug("file is still being held");
            			log.debug("lastLine: '" + lastLine + "'");
                    	// output longer than the path means a process still holds the file
                    	// wait and retry again
                    	log.debug("waiting for file to be released...");
                    	try {
                    		// Polls once per second with no upper limit, so the thread waits as
                    		// long as any process keeps the file open.
                    		Thread.sleep(1000); // sleep 1 second
            			} catch (InterruptedException ex) {
            				// no problem
            			}
                    } else {
            			log.debug("file is ready to read");
                    	// ready
                    	fileIsReady = true;
                    	break;
                    }
    			}
    		} else {

            	// check if file is ready to open, retry if not 
        		while (true)
    			{
    				if (!file.exists())
                    {
        				log.info("file is missing: '" + file.getAbsolutePath() + "'");
                    	fileIsReady = false;
                    	break;
                    }
        			// Renaming the file onto itself is used as a probe: it fails while another
        			// process keeps the file locked, and the loop then retries each second.
        			boolean ret = file.renameTo(file);
        			if (ret)
        			{
        				fileIsReady = true;
        				log.debug("file is ready to read");
        				break;
        			} else {
        				log.debug("file is still being held");
        				log.debug("waiting for file to be released...");
                    	try {
                    		Thread.sleep(1000); // sleep 1 second
            			} catch (InterruptedException ex) {
            				// no problem
            			}
        			}
    			}
    		}
        	
        	// Nothing has been created yet at this point, so returning here needs no cleanup; run
        	// still moves the input to backup.
        	if (!fileIsReady)
        	{
        		log.error("file isn't accessible '" + fileName + "'");
        		return;
        	}
        	
    		// These carry results from either branch to the email step: the exit code stays -1 if
    		// the formatter never ran, and the log name stays empty when logging is off.
    		OsdcFolderMonitorCommandFile fcFinal = null;
    		String formatterLogFileName = "";
    		int formatterExitCode = -1;
    		
    		File finalOutputFile = null; 
        	// create temp output directory
			File tmpOutputDir = null;
			try {
				// Created before the zip/plain split; from here every early return must delete it.
				tmpOutputDir = OsdcCommon.createTempDir(rootTmpDir);
			} catch (IOException ex) {
				log.error("couldn't create temporary output directory in " + rootTmpDir);
				return;
			}
    		if (OsdcUnzip.isZipFile(file)) {
    				log.debug("    is a zip file");

    				// create temp zip extract dir
    				File zipExtractDir;
    				try {
    					// Extraction goes to its own directory so that extracted inputs are never
    					// copied into the output folder with the results.
    					zipExtractDir = OsdcCommon.createTempDir(rootTmpDir);
    				} catch (IOException ex) {
    					log.error("couldn't create temporary extraction directory in " + rootTmpDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				}
    					                    
    				// extract zip file			
    				try {
    					OsdcUnzip.unzip(file, zipExtractDir, log);
    				} catch (CommonException ex) {
    					log.error(ex);
    					deleteTempZipDir(zipExtractDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				} catch (ZipException ex) {
    					log.error(ex);
    					deleteTempZipDir(zipExtractDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				} catch (IOException ex) {
    					log.error(ex);
    					deleteTempZipDir(zipExtractDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				}
    			
    				// Only a command.txt at the top level of the archive is looked at; when
    				// absent, null is passed and the default command file alone is used.
    				File commandFile = new File(zipExtractDir, "command.txt");
    				if (!commandFile.exists()) {
    					log.info("command file not found");
    					commandFile = null;
    				} 
    			
    				OsdcFolderMonitorCommandFile fc = null;
    				File outputFile = null; // keep reference to output for email

    				// parse command file
    				try {
    					// Built from the default command file plus the optional per-archive file;
    					// any failure removes both temp directories before returning.
    					fc = new OsdcFolderMonitorCommandFile(defaultCommandFile, commandFile, log);
    				} catch (FileNotFoundException ex) {
    					log.error("couldn't find command file");
    					deleteTempZipDir(zipExtractDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				} catch (IOException ex) {
    					log.error("couldn't open command file");
    					deleteTempZipDir(zipExtractDir);
    					deleteTempOutputDir(tmpOutputDir);
    					return;
    				}
    				
    				fcFinal = fc;
    				
        			String documentName = null;
        			String outputName = null;
        			String outputType = null;
        			String errorLevel = null;

        			// First pass only records which options are already set; options listed in
        			// formatterKnownValArgs take a value that is skipped, so a value that looks
        			// like an option isn't misread, and the bound of length-1 ignores a trailing
        			// option with no value.
        			String[] fcargsTmp = fc.getArgs();
        			for (int i = 0; i < fcargsTmp.length - 1; i++) {
        				String arg = fcargsTmp[i];
        				String argNext = fcargsTmp[i + 1];
        				if (arg.equals("-d")) {
        					// document name
        					documentName = argNext;
        					i++;
        				} else if (arg.equals("-o")) {
        					// output name
        					outputName = argNext;
        					i++;
        				} else if (arg.equals("-p")) {
        					// output type
        					outputType = argNext;
        					i++;
        				} else if (arg.equals("-x")  || arg.equals("-extlevel")) {
        					// error level
        					errorLevel = argNext;
        					i++;
        				} else if (OsdcCommon.formatterKnownValArgs.contains(arg)) {
        					i++;
        				}
        			}

        		
        			// Example for input "in.zip": ExtToAppend "pdf" gives "in.zip.pdf"; otherwise
        			// the extension is stripped, then ExtToReplace "html" gives "in.html", a -p
        			// type gives the extension from decideExtensionType, and with none of these
        			// the name becomes "in.pdf".
        			if (outputName == null) {
        				String fname = file.getName();
        				if (fc.ExtToAppend != null && !fc.ExtToAppend.isEmpty()) {
        					// append extension
        					fname += "." + fc.ExtToAppend;
        				} else {     
        					fname = OsdcCommon.stripFileExtension(fname);
        					if (fc.ExtToReplace != null && !fc.ExtToReplace.isEmpty()) {
        						// replace extension
        						fname = fname + "." + fc.ExtToReplace;
        					} else {
        						if ((outputType != null) && !outputType.isEmpty()) {
        							// use type from XDS command
        							fname = fname + "." + OsdcCommon.decideExtensionType(outputType);
        						} else {
        							// default to .pdf
        							fname = fname + ".pdf";
        						}
        					}
        				}
        				// Appended to fc.args before the second getArgs call below, so the path
        				// check and the client both see the added output name.
        				fc.args.add("-o");
        				fc.args.add(fname);
        				log.debug("adding output: " + fname);
        			}
        		
        			if (documentName == null) {
        				// find first file in zip
        				String[] files = zipExtractDir.list();
        				for (String f: files) {
        					File fobj = new File(zipExtractDir, f);
        					if ((!f.toLowerCase().equals("command.txt")) && (!fobj.isDirectory())) {
        						fc.args.add("-d");
        						fc.args.add(f);
        						log.debug("adding document: " + f);
        						break;
        					}
        				}
        			}

        			// Error level 4 is used when the command files gave neither -x nor -extlevel.
        			if (errorLevel == null) {
        				fc.args.add("-extlevel");
        				fc.args.add("4");
        			}
        		
        			// run only if we have some arguments
        			if (fc.args.size() > 0) {
        				log.debug("PROCESSING ...\n");

        				// arguments for client
        				// get post command arguments string array
        				String[] fcargs = fc.getArgs();
        			
        				// process command arguments - check paths are valid
        				boolean pathsValid = true;
        				try {
        					// Second pass rewrites fcargs in place: input names are resolved
        					// against the extraction directory and must stay below it, so "-d
        					// ../x" is rejected; output names are checked and then redirected into
        					// tmpOutputDir.
        					for (int i = 0; i < fcargs.length - 1; i++) {
        						String arg = fcargs[i];
        						String argNext = fcargs[i + 1];
        						File f = null;
        						if ((arg.equals("-d")) || (arg.equals("-i"))) {
        							// normal file, is relative to extracted zip
        							f = new File(zipExtractDir, argNext);
        							if (!OsdcCommon.isBelowDirectory(f, zipExtractDir))
        							{
        								deleteTempZipDir(zipExtractDir);
        								deleteTempOutputDir(tmpOutputDir);
        								throw new CommonException("invalid directory specified for input file");
        							}
        							
        							// got a valid file
        							
        							// need to replace path in args with full version
        							fcargs[i + 1] = f.getCanonicalPath();

        							i++; // skip next
        						} else if (arg.equals("-o")) {			
        							// output file
        							f = new File(outputDir.toFile(), argNext);
        							// the formatter writes the name below the temp directory, so it must stay inside that too
        							if (!OsdcCommon.isBelowDirectory(f, watchDir.toFile())
        									|| !OsdcCommon.isBelowDirectory(new File(tmpOutputDir, argNext), tmpOutputDir))
        							{
        								deleteTempZipDir(zipExtractDir);
        								deleteTempOutputDir(tmpOutputDir);
        								throw new CommonException("invalid directory specified for output file");
        							}
        							
        							// got a valid file
        							
        							// change to use temp dir
        							f = new File(tmpOutputDir, argNext);
        							
        							// need to replace path in args with full version
        							fcargs[i + 1] = f.getCanonicalPath();
        							
        							// ensure the directory exists
        							File parent = f.getParentFile();
        							// mkdirs lets nested output names such as "sub/out.pdf" work;
        							// if several -o options appear, the last one becomes
        							// outputFile.
        							parent.mkdirs();
        							outputFile = f;
        							
        							i++; // skip next
        						} else if (OsdcCommon.formatterKnownValArgs.contains(arg)) {				
        							i++; // skip next
        						}
        					}
        				} catch (CommonException ex) {
        					pathsValid = false;
        					log.error(ex);
        				} catch (IOException ex) {
        					pathsValid = false;
        					log.error(ex);
        				}
        			
        				// Any rejected path or I/O error stops before the formatter runs; the
        				// input file is still moved to backup by run.
        				if (pathsValid == false)
        				{
        					log.error("invalid paths specified");
        					deleteTempZipDir(zipExtractDir);
        					deleteTempOutputDir(tmpOutputDir);
        					return;
        				}
            			
        				// keep log of output
        		        ByteArrayOutputStream os = new ByteArrayOutputStream();
        			    PrintStream ps = new PrintStream(os, false, StandardCharsets.UTF_8);
        			        			        			
        			    // override output stream for client
        			    OsdcClientLog xdsLog = new OsdcClientLog(ps, ps);

        	        	// The client runs inside this JVM with its log replaced by one writing to
        	        	// the capture stream.
        	        	OsdcXdsClient xdsClient = new OsdcXdsClient();
        	        	xdsClient.log = xdsLog;
        				log.debug("call: " + OsdcCommon.stringArrayToString(fcargs));
        				formatterExitCode = xdsClient.run(fcargs, false);
        				log.info("exit code: " + formatterExitCode);
        			    ps.close();

        			    String outputText = new String(os.toByteArray(), StandardCharsets.UTF_8);
        			    log.debug("outputText:  " + outputText);
        			    
        			    // Points into tmpOutputDir; the email step only takes its name and pairs
        			    // it with outputDir.
        			    finalOutputFile = outputFile;
        			    
        				if (createOSDCLog)
        				{
        					// save output
        					formatterLogFileName = outputFile.getAbsolutePath();
        				
        					formatterLogFileName = OsdcCommon.stripFileExtension(formatterLogFileName) + LOG_EXTENSION;
        					File formatterLog = new File(formatterLogFileName);
        				
        					BufferedWriter writer = null;
        					try {
								writer = new BufferedWriter(new FileWriter(formatterLog));
								writer.write(outputText);				
        					} catch (IOException ex) {
        						log.warn("couldn't write OSDC log");
        					} finally {
        						if (writer != null)
        						{
        							try {
        								writer.close();
        							} catch (IOException ex) {
        								log.warn("couldn't close OSDC log");
        							}
        						}
        					}
        				}
        			}
        		
        			// delete whole temp zip extract dir
        			deleteTempZipDir(zipExtractDir);

    		} else {   			
    			// Plain files use only the default command file, and the document given to the
    			// formatter is the watched file itself.
    			log.debug("    is a plain file");

    			OsdcFolderMonitorCommandFile fc = null;
    			File outputFile = null; // keep reference to output for email

    			// parse command file
    			try {
    				fc = new OsdcFolderMonitorCommandFile(defaultCommandFile, null, log);
    			} catch (FileNotFoundException ex) {
    				log.error("couldn't find default command file");
    				deleteTempOutputDir(tmpOutputDir);
    				return;
    			} catch (IOException ex) {
					log.error("couldn't open default command file");
					deleteTempOutputDir(tmpOutputDir);
					return;
				}
    			
    			fcFinal = fc;
    			
    			String documentName = null;
    			String outputName = null;
    			String outputType = null;
    			String errorLevel = null;

    			// Unlike the zip branch this scan never looks at -d or -o, so outputName and
    			// documentName stay null and both options are always appended below.
    			String[] fcargsTmp = fc.getArgs();
    			for (int i = 0; i < fcargsTmp.length - 1; i++) {
    				String arg = fcargsTmp[i];
    				String argNext = fcargsTmp[i + 1];				
    				if (arg.equals("-p")) {
    					// output type
    					outputType = argNext;
    					i++;
    				} else if (arg.equals("-x")  || arg.equals("-extlevel")) {
    					// error level
    					errorLevel = argNext;
    					i++;
    				} else if (OsdcCommon.formatterKnownValArgs.contains(arg)) {
    					i++;
    				}
    			}

    			if (outputName == null) {
    				String fname = file.getName();
    				if (fc.ExtToAppend != null && !fc.ExtToAppend.isEmpty()) {
    					// append extension
    					fname += "." + fc.ExtToAppend;
    				} else {     
    					fname = OsdcCommon.stripFileExtension(fname);
    					if (fc.ExtToReplace != null && !fc.ExtToReplace.isEmpty()) {
    						// replace extension
    						fname = fname + "." + fc.ExtToReplace;
    					} else {
    						if ((outputType != null) && !outputType.isEmpty()) {
    							// use type from XDS command
    							fname = fname + "." + OsdcCommon.decideExtensionType(outputType);
    						} else {
    							// default to .pdf
    							fname = fname + ".pdf";
    						}
    					}
    				}
    				fc.args.add("-o");
    				fc.args.add(fname);
    				log.debug("adding output: " + fname);
    			}

    			if (documentName == null) {
    				// The absolute path is used because, unlike archive entries, the document
    				// isn't resolved against any extraction directory.
    				String documentPath = file.getAbsolutePath();
    				fc.args.add("-d");
    				fc.args.add(documentPath);
    				log.debug("adding document: " + documentPath);
    			}

    			if (errorLevel == null) {
    				fc.args.add("-extlevel");
    				fc.args.add("4");
    			}
    			
    			log.debug("PROCESSING ...\n");

    			// arguments for client
    			// get post command arguments string array
    			String[] fcargs = fc.getArgs();
    			
    			// process command arguments - check paths are valid
    			boolean pathsValid = true;
    			try {
    				for (int i = 0; i < fcargs.length - 1; i++) {
    					String arg = fcargs[i];
    					String argNext = fcargs[i + 1];
    					File f = null;
    					if ((arg.equals("-d")) || (arg.equals("-i"))) {
    						// normal file, is absolute from path
    						f = new File(argNext);
    						if (!OsdcCommon.isBelowDirectory(f, watchDir.toFile()))
    						{
    							deleteTempOutputDir(tmpOutputDir);
    							throw new CommonException("invalid directory specified for input file");
    						}
    						
    						// got a valid file
    						
    						// need to replace path in args with full version
    						fcargs[i + 1] = f.getCanonicalPath();

    						i++; // skip next
    					} else if (arg.equals("-o")) {			
    						// Output names go through the same two checks as in the zip branch
    						// before being moved into tmpOutputDir.
    						f = new File(outputDir.toFile(), argNext);
    						// the formatter writes the name below the temp directory, so it must stay inside that too
    						if (!OsdcCommon.isBelowDirectory(f, watchDir.toFile())
    								|| !OsdcCommon.isBelowDirectory(new File(tmpOutputDir, argNext), tmpOutputDir))
    						{
    							deleteTempOutputDir(tmpOutputDir);
    							throw new CommonException("invalid directory specified for output file");
    						}
    						
    						// output file
    						
    						// change to use temp dir
    						f = new File(tmpOutputDir, argNext);
    								
    						// need to replace path in args with full version
    						fcargs[i + 1] = f.getCanonicalPath();
    						
    						// ensure the directory exists
    						File parent = f.getParentFile();
    						parent.mkdirs();
    						outputFile = f;
    						
    						i++; // skip next
    					} else if (OsdcCommon.formatterKnownValArgs.contains(arg)) {				
    						i++; // skip next
    					}
    				}
    			} catch (CommonException ex) {
    				pathsValid = false;
					log.error(ex);
				} catch (IOException ex) {
					pathsValid = false;
					log.error(ex);
				}
    			
    			if (pathsValid == false)
    			{
					log.error("invalid paths specified");
					deleteTempOutputDir(tmpOutputDir);
					return;
    			}
    			
    			// keep log of output
    			ByteArrayOutputStream os = new ByteArrayOutputStream();
    			PrintStream ps = new PrintStream(os, false, StandardCharsets.UTF_8);
    			        			        			
    			// override output stream for client
    			OsdcClientLog xdsLog = new OsdcClientLog(ps, ps);

    			OsdcXdsClient xdsClient = new OsdcXdsClient();
    			xdsClient.log = xdsLog;
				log.debug("call: " + OsdcCommon.stringArrayToString(fcargs));
    			formatterExitCode = xdsClient.run(fcargs, false);
    			log.info("exit code: " + formatterExitCode);
    			ps.close();

    			String outputText = new String(os.toByteArray(), StandardCharsets.UTF_8);
    			log.debug("outputText:  " + outputText);
    			
    			finalOutputFile = outputFile;
    		    
    			// save output	
    			if (createOSDCLog)
    			{
    				// Same log placement as the zip branch: output path without its extension plus
    				// LOG_EXTENSION, inside tmpOutputDir.
    				formatterLogFileName = outputFile.getAbsolutePath();
    				
    				formatterLogFileName = OsdcCommon.stripFileExtension(formatterLogFileName) + LOG_EXTENSION;
    				File formatterLog = new File(formatterLogFileName);
    				BufferedWriter writer = null;
    				try {
    					writer = new BufferedWriter(new FileWriter(formatterLog));
    					writer.write(outputText);		
    				} catch (IOException ex) {
    					log.warn("couldn't write OSDC log");
    				} finally {
    					if (writer != null)
    					{
    						try {
        						writer.close();
							} catch (IOException ex) {
	        	    			log.warn("couldn't close OSDC log");
							}
    					}
    				}
    			}
    		}
    		
    		// send email
    		if ((fcFinal.emailAddress != null) && (!fcFinal.emailAddress.isEmpty()))
    		{
    			log.info("has email: " + fcFinal.emailAddress);

    			// Example: outputDir "/out" and temp output "/tmp/x/in.pdf" give "/out/in.pdf";
    			// the name stays empty when no output file was recorded.
    			String outputFileName = "";
    			if (finalOutputFile != null)
    			{
        			File f = new File(outputDir.toFile(), finalOutputFile.getName());
        			outputFileName = f.getAbsolutePath();
    			}

    			// Receives the exit code and input path for the message; a null msg afterwards
    			// means the mailer couldn't be set up, and nothing is sent.
    			OsdcMailer m = new OsdcMailer(fcFinal.smtpFrom, fcFinal.emailAddress, fcFinal.smtpHost, fcFinal.smtpPort, fcFinal.smtpUser, fcFinal.smtpPassword, 
    					fcFinal.smtpSsl, fcFinal.smtpStartTls, log, formatterExitCode, file.getAbsolutePath(), outputFileName);
    			
    			if (m.msg != null) // if everything is good
    			{
        			// With emailResult set, each top-level name in tmpOutputDir except the log is
        			// attached; the log is added once, separately, only when logging is on.
        			if (fcFinal.emailResult)
        			{
        				// find any attachments
        				String[] files = tmpOutputDir.list();
        				for (String f: files) {
        					File fullPath = new File(tmpOutputDir, f);
        					// the log is attached below
        					if (!fullPath.getAbsolutePath().equals(formatterLogFileName))
        						m.addFileAttachment(fullPath.getAbsolutePath());
        				}
        			}
        			if (createOSDCLog)
        				m.addFileAttachment(formatterLogFileName);
        			m.send();
    			}
    		}
    		
    		// copy files to output directory, then delete temp dir
    		outputDir.toFile().mkdirs();
			try {
				OsdcCommon.copyDirectory(tmpOutputDir, outputDir.toFile());
			} catch (FileNotFoundException ex) {
				log.error("couldn't copy temporary output directory: " + ex);
			} catch (IOException ex) {
				log.error("couldn't copy temporary output directory: " + ex);
			} catch (CommonException ex) {
				log.error("couldn't copy temporary output directory: " + ex);
			}		       
			deleteTempOutputDir(tmpOutputDir);
    	}
    	
    	// move handled / problem file into backup with timestamp
    	void cleanUp(File watchFolder, String fileName, ReentrantLock backupFolderLock) {
    		
    		File inputFile = new File(watchDir.toFile(), fileName);
			
    		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			File backupFolder = new File(watchDir.toFile(), "backup");
			// The backup folder sits inside the watched folder; its creation event is ignored by
			// processEvents because it is a directory.
			backupFolder.mkdirs();
			File ourBackupFolder = new File(backupFolder, timeStamp);
			int count = 1;
			ourBackupFolder = new File(ourBackupFolder, Integer.toString(count));

			// The exists check and mkdirs must run under the lock, or two threads of this monitor
			// could both claim the same numbered folder.
			backupFolderLock.lock();
			try
			{
				while (ourBackupFolder.exists()) {
					count++;
					File baseBackup = new File(backupFolder, timeStamp);
					ourBackupFolder = new File(baseBackup, Integer.toString(count));
				}

				ourBackupFolder.mkdirs();

				File outputFile = new File(ourBackupFolder, fileName);
				log.debug("moving to backup folder: '" + inputFile.getAbsolutePath() + "' '" + outputFile.getAbsolutePath() + "'");
				// Moving the input out of the watch folder raises a delete event, which
				// processEvents only logs.
				if (!inputFile.renameTo(outputFile))
				{
					log.warn("couldn't move input file to backup folder: " + fileName);
				}
			} finally {
				backupFolderLock.unlock();
			}        	
    	}
    }
        
    /**
     * Queues every non-directory entry already in the watch folder when monitoring starts, so
     * files dropped while the monitor was down still get processed; the backup folder is skipped
     * as a directory.
     */
    void handleInitialFiles()
    {
    	File dir = watchDir.toFile();
		File[] fileList = dir.listFiles();
		for (int i = 0; i < fileList.length; i++)
		{
			File inputFile = new File(dir, fileList[i].getName());
    		
			if (!inputFile.isDirectory())
			{
	    		HandleFileThread ht = new HandleFileThread(dir, fileList[i].getName(), backupFolderLock);
	    		// The same dispatch rule as in processEvents: pool when one exists, otherwise a
	    		// thread per file.
	    		if (executorThreads > 0)
	    		{
		    		executor.execute(ht);	    		
	    		} else {
	    			ht.start();
	    		}
			}
		}
    }

    /**
     * Blocks on take and starts a HandleFileThread only for created entries that are not
     * directories; modify and delete events are just logged. Returns when interrupted or when the
     * key stops being valid.
     */
    void processEvents() {
        for (;;) {

            WatchKey key;
            
            try {
                key = watcher.take();
            } catch (InterruptedException ex) {
            	log.warn("*interrupted*");
                return;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // Overflow events carry no file name, so the lost files aren't processed until
                // handleInitialFiles runs on the next start.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                	log.warn("overflow event");
                    continue;
                }

                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>)event;
                // The context is the entry name relative to the watched folder, so it is resolved
                // against watchDir before use.
                Path fileName = ev.context();

                log.info(kind.name() + " file: " + fileName);
 
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                	
                	File inputFile = new File(watchDir.toFile(), fileName.toString());
        			
            		if (!inputFile.isDirectory())
            		{
            			HandleFileThread ht = new HandleFileThread(watchDir.toFile(), fileName.toString(), backupFolderLock);
                		if (executorThreads > 0)
                		{
    	        			executor.execute(ht);
                		} else {
                			ht.start();
                		}
            		}
                }
            }

            // reset is needed to get further events from this key; false means the folder can no
            // longer be watched and the loop ends.
            boolean valid = key.reset();
            if (!valid) {
            	log.error("folder no longer accessible, quiting.");
                break;
            }
        }
    }

    public static void usage()
    {
        System.out.println("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
        System.out.println(Version.getCopyright());
		System.out.println("");
    	System.out.println("usage:  xds-folder-monitor [options] <first directory to watch> <first directory output> <second directory to watch> <second directory output> ...");
    	System.out.println("");
    	System.out.println(" [options]");
    	System.out.println("    -threads <maximum number of threads to use for processing files, 0 or less specifies unlimited threads>");
    	System.out.println("        Default is 4.");
    	System.out.println("    -disable-osdc-log");
    	System.out.println("        Without this option a log file with OSDC console output is also saved in the output directory.");
    	System.out.println("    -default-command-file <location of default command file>");
    	System.out.println("    -java-prop <property> <value>");
    	System.out.println("        set a Java system property");
   		System.out.println("    -help");
    }
    
    /**
     * Runs mainFolderMonitor on a new thread so this method returns right after starting it.
     */
    public static void serviceStart(String[] args)
    {
    	System.out.println("service starting...");
    	
    	class ServiceThread extends Thread {
    		String[] args = null;
    		ServiceThread(String[] args) {
    			this.args = args;
    		}
    		
    		public void run()
    		{
    			mainFolderMonitor(args);
    		}
    	}
    	ServiceThread thread = new ServiceThread(args);
    	thread.start();
    }
    
    /**
     * Exits the JVM with status 0, ending every monitor and worker thread; the arguments are
     * ignored.
     */
    public static void serviceStop(String[] args)
    {
    	System.out.println("service stopping...");
    	System.exit(0);
    }
    
    public static void main(String[] args) 
    {
    	mainFolderMonitor(args);
    }
    
    /**
     * Parses and checks settings and watch/output pairs, checks that logging has appenders, sets
     * up the pool, then starts one monitor thread per pair and waits for all of them.
     */
    public static void mainFolderMonitor(String[] args)
    {
        List<String> argWatch = new ArrayList<String>();
        List<String> argOutput = new ArrayList<String>();
        
    	// Locates where this class was loaded from so its parent directory can be stored in
    	// jarDir.
    	CodeSource codeSource = OsdcXdsFolderMonitor.class.getProtectionDomain().getCodeSource();            
		File classFile = null;
		try {
			 classFile = new File(codeSource.getLocation().toURI().getPath());
		} catch (URISyntaxException ex) {
    		System.err.println("couldn't get location of .jar file");
		}
		if (classFile != null)
		{
	        jarDir = classFile.getParentFile();
		}
        
		ArgsXml argsXml = null;
		try {
			// When this environment variable names an XML file, its arguments are placed before
			// the command-line ones.
			String argsFileName = System.getenv("XDS_OSDC_FOLDER_MONITOR_CONFIG");
			if ((argsFileName != null) && (!argsFileName.isEmpty()))
			{
				argsXml = new ArgsXml(new File(argsFileName));
			}
		} catch (SAXException ex) {
    		System.err.println("argsXml exception: " + ex);
    		return;
		} catch (ParserConfigurationException ex) {
    		System.err.println("argsXml exception: " + ex);
    		return;
		} catch (IOException ex) {
    		System.err.println("argsXml exception: " + ex);
    		return;
		} catch (CommonException ex) {
    		System.err.println("argsXml exception: " + ex);
    		return;
		}
		
		if (argsXml != null)
		{
			// Because later options overwrite earlier ones, a command-line -threads 8 wins over a
			// config -threads 2, while watch/output pairs from both sources are kept.
			args = OsdcCommon.joinStringArrays(argsXml.getArgsArray(), args);
		}
		
		// Java properties
    	Properties systemProperties = System.getProperties();
    	
        // parse command line arguments
    	for (int i = 0; i < args.length; i++)
    	{
    		String arg = args[i];
    		String val = null;
    		String val2 = null;
    		if (i < args.length - 1)
    		{
    			val = args[i+1];
    		}
    		if (i < args.length - 2)
    		{
    			val2 = args[i+2];
    		}
    		
            if (arg.equals("-threads"))
            {
            	if (val == null)
            	{
            		System.err.println("error: need to specify a value for threads");
            		System.exit(1);
            	}
            	try {
            		executorThreads = Integer.parseInt(val);
            	} catch (NumberFormatException ex) {
            		System.err.println("error: invalid value for threads");
            		System.exit(1);
            	}
            	i++;
            } else
            if (arg.equals("-disable-osdc-log"))
            {
            	createOSDCLog = false;
            } else
        	if (arg.equals("-default-command-file"))
        	{
        		if (val == null)
        		{
        			System.err.println("error: need to specify a file name");
        			System.exit(1);
        		}
        		defaultCommandFile = new File(val);
        		if ((!defaultCommandFile.exists()) || (defaultCommandFile.isDirectory())) {
        			System.err.println("error: invalid file specified for default command file");
        			System.exit(1);
        		}
        		i++;
        	} else
            if (arg.equals("-java-prop"))
            {
                if ((val == null) || (val2 == null)) {
                    System.err.println("error: need to supply Java property and value");
                    System.exit(1);
                }
                // Set at once, so the property is in effect before logging and the watch services
                // are set up.
                systemProperties.setProperty(val, val2);
                i += 2;
            } else
            if (arg.equals("-help"))
            {
            	usage();
                System.exit(0);
            } else {
           		// must be path to folder to watch - next one down is where output to be sent to
        		if (val == null)
        		{
        			System.err.println("error: need to specify output folder for watched directory");
        			System.exit(1);
        		}
        		argWatch.add(arg);
        		argOutput.add(val);
        		i++;
            }
    	}
 
		// At least one watch/output pair is required.
		if ((argWatch.size() < 1) || (argOutput.size() < 1))
		{
			System.err.println("error: need to specify a watch folder");
			System.exit(1);
		}
		
		// Each pair must have an existing watch directory, not listed earlier after canonical
		// comparison, whose output directory lies strictly below it.
		for (int i = 0; i < argWatch.size(); i++)
		{
			boolean isSubDir = false;
			
			File argOutputf = new File(argOutput.get(i));
			
	    	// see if the watched folder actually exists
	    	File argWatchf = new File(argWatch.get(i));
	    	if (!argWatchf.exists())
	    	{
    			System.err.println("error: watched folder '" + argWatchf.getAbsolutePath() + "' doesn't exist");
    			System.exit(1);
	    	}
	    	if (!argWatchf.isDirectory())
	    	{    		
    			System.err.println("error: watched folder '" + argWatchf.getAbsolutePath() + "' isn't a directory");
    			System.exit(1);
	    	}
	    	
			File canonicalFile = null;
			try {
				canonicalFile = argWatchf.getCanonicalFile();
			} catch (IOException ex) {
    			System.err.println("error: couldn't validate '" + argWatchf.getAbsolutePath() + "'");
    			System.exit(1);
			}
	    
			for (int j = 0; j < i; j++)
	    	{	
				// compare with previous watched directories
	    		File oldf = new File(argWatch.get(j));
				File oldfc = null;
				try {
					oldfc = oldf.getCanonicalFile();
				} catch (IOException ex) {
	    			System.err.println("error: couldn't validate previous directory '" + oldf.getAbsolutePath() + "'");
	    			System.exit(1);
				}
	    		if (oldfc.getAbsolutePath().equals(canonicalFile.getAbsolutePath()))
	    		{
	    			System.err.println("error: watch directory already specified '" + canonicalFile.getAbsolutePath() + "'");
	    			System.exit(1);
	    		}
	    	}
	    	
	    	try {
				// Any error from isBelowDirectory counts as not below, which leads to the exit
				// just after.
				isSubDir = OsdcCommon.isBelowDirectory(argOutputf, argWatchf);
			} catch (CommonException ex) {
				isSubDir = false;
			} catch (IOException ex) {
				isSubDir = false;
			}
	        // needs to be different directory or it's not subfolder
	    	try {
	    		// Example: watch "/in" with output "/in/out" passes; "/in" with "/in" or "/out"
	    		// with "/in" exits with status 1.
	    		if (argOutputf.getCanonicalFile().equals(argWatchf.getCanonicalFile()))
	    		{
	    			isSubDir = false;
	    		}
	    	} catch (IOException ex) {
	    		isSubDir = false;
	    	}
			if (!isSubDir)
			{
		    	System.err.println("error: output directory can't be the same or a parent of the watched directory");
		    	System.exit(1);
			}
		}

        LoggerContext lContext = LoggerContext.getContext();
        Configuration conf= lContext.getConfiguration();
        Map mapAppender=conf.getAppenders();

        // An empty appender map means the Log4j configuration gave no output target, so the
        // program stops before any monitor starts.
        if (mapAppender.isEmpty())
		{
			System.err.println("error: error initializing logger, no appenders found, please check log4J2.xml");
			System.exit(1);		
		}
    	
    	log.info("---------------------");
    	log.info("folder monitor started: " + new Date());
        log.info("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
        log.info(Version.getCopyright());
        log.info("os: " + System.getProperty("os.name") +", version: " + System.getProperty("os.version") + ", arch: " + System.getProperty("os.arch"));

        if (argsXml != null)
        {
        	for (int i = 0; i < argsXml.args.size(); i++)
        	{
        		log.debug("argsXml: '" + argsXml.args.get(i) + "'");
        	}
        }
                
        // The pool must exist before the monitor threads start, since handleInitialFiles may hand
        // work to it at once.
        if (executorThreads <= 0)
        {
        	log.info("unlimited threads");
        } else {
        	executor = Executors.newFixedThreadPool(executorThreads);
        	log.info(executorThreads + " threads");
        }
        
        // Each monitor is built inside run, so it creates its watch service on its own thread; a
        // failure there still exits the whole process.
        class FolderMonitorThread extends Thread
        {
        	OsdcXdsFolderMonitor fm;
        	Path dir;
        	Path dirOutput;
        	
            public void run()
            {
                fm = new OsdcXdsFolderMonitor(dir, dirOutput);
            	log.info("watching '" + dir.toFile().getAbsolutePath() + "'");
            	fm.handleInitialFiles();
                fm.processEvents();            	
            }
            
            FolderMonitorThread(Path dir, Path dirOutput) {
            	this.dir = dir;
            	this.dirOutput = dirOutput;
            }
        }
       
        List<FolderMonitorThread> folderMonitorThreads = new ArrayList<FolderMonitorThread>();
        
        for (int i = 0; i < argWatch.size(); i++) 
        {		        
	        Path dir = Paths.get(argWatch.get(i));
	        Path dirOutput = Paths.get(argOutput.get(i));
            
	        FolderMonitorThread fmt = new FolderMonitorThread(dir, dirOutput);
	        folderMonitorThreads.add(fmt);
	        fmt.start();
        }

        // Keeps this thread alive until every monitor returns, which only happens on interrupt or
        // when a watch key becomes invalid.
        for (int i = 0; i < folderMonitorThreads.size(); i++) 
        {	
	        try {
				folderMonitorThreads.get(i).join();
			} catch (InterruptedException ex) {
				log.warn("folder monitor thread interrupted");
			}
        }
    }
}
