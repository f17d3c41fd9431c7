/*
 * Runs a command-line client that hands a formatting job to a remote server over a socket and
 * writes back the files the server returns. main builds the log and calls run. run merges an
 * optional args file with the command line and splits the arguments into client settings and
 * formatter arguments. It then connects and walks a fixed sequence: protocol number, hello or
 * status request, connection-limit reply, server hello with OS name, protocol and password flag,
 * then password, client OS name and handshake. Next it streams the formatter arguments, the input
 * file and an optional config file, sends CMD_DONE, and loops on server commands until CMD_DONE,
 * saving output files, error lines and the exit code. Each read must match what the server writes
 * at that step, and every failure returns 1 while a finally block closes what is still open.
 */
package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Connection state, the sent-file list and the exit code are locals of run, so only the log and
 * lastExitCode persist between calls.
 */
public class OsdcXdsClient {

	/**
	 * Set only by exit; run returns its result instead of storing it here, so a normal run leaves
	 * this field unchanged.
	 */
	public int lastExitCode = 0;
	/**
	 * Shared by every method; run creates an INFO-level log when none was set, and -xds-debug
	 * raises its level in place, so the change outlives the call.
	 */
	OsdcClientLog log;

	/**
	 * Writes the help text to the given log's out stream only; being static, it can serve any log
	 * the caller passes.
	 */
	public static void usage(OsdcClientLog log) {
		log.out.println("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
		log.out.println(Version.getCopyright());
		log.out.println("");
		log.out.println("usage: xds-client [options]");
		log.out.println("");
		log.out.println(" [options]");
		log.out.println("    -d <input file>");
		log.out.println("    -o <output pdf>");
		log.out.println("    -i <OSDC configuration file>");
		log.out.println("    -xds-port <port number to connect to>");
		log.out.println("        default is 9999");
		log.out.println("    -xds-host <remote computer name or ip address>");
		log.out.println("        default is localhost");
		log.out.println("    -xds-password <password characters>");
		log.out.println("    -xds-osdc-tag <string to prepend to OSDC output>");
		log.out.println("        default is \"\"");
		log.out.println("");
		log.out.println("        This can be used to help parse and separate OSDC error messages from xds client and server errors.  Non OSDC messages (client and server errors) are already tagged with 'xds: '.");
		log.out.println("");
		log.out.println("    -xds-debug <debug level>");
		log.out.println("        1:  debug, 2: trace (includes network 'keep alive' messages)");
		log.out.println("    -xds-timeout <client read timeout in milliseconds>");
		log.out.println("        default is 0 (infinite timeout)");
		log.out.println("        used to detect network failure");
		log.out.println("    -xds-wait-timeout <client OSDC queue wait timeout in milliseconds>");
		log.out.println("        default is 0 (infinite timeout)");
		log.out.println("");
		log.out.println("        If the server does not assign a OSDC process to us in this amount of time the client exits.");
		log.out.println("");
		log.out.println("    -xds-status");
		log.out.println("        request server status");
		log.out.println("    -xds-ssl");
		log.out.println("        enable the use of SSL");
		log.out.println("    -xds-java-prop <property> <value>");
		log.out.println("        set a Java system property");
		log.out.println("    -xds-help");
	}

	public static void handleStatusRequest() {
	}

	/**
	 * Stores the code, then terminates the JVM through System.exit, so nothing after this call in
	 * the caller runs.
	 */
	public void exit(int exitCode) {
		lastExitCode = exitCode;
		System.exit(exitCode);
	}

	/**
	 * Entry point to the client.
	 */
	public static void main(String args[]) {
		OsdcXdsClient xdsClient = new OsdcXdsClient();
		xdsClient.log = new OsdcClientLog(System.out, System.err);
		xdsClient.log.logLevel = OsdcClientLog.INFO;

		// true makes run merge in the args file named by XDS_OSDC_CLIENT_CONFIG; the returned 0, 1
		// or server-sent exit code becomes the process status.
		int r = xdsClient.run(args, true);

		System.exit(r);
	}

	/**
	 * Control the client.
	 *
	 * @param	useDefaultArgsFile	if the args file named by XDS_OSDC_CLIENT_CONFIG is prepended to the arguments
	 */
	public int run(String args[], boolean useDefaultArgsFile) {
		MSocket socket = null; // socket to the server
		FileInputStream fis = null; // file being sent
		FileOutputStream fout = null; // output file being written

		File inputFile = null; // users input file
		File outputFile = null; // users output file
		File osdcConfig = null; // OSDC root config file

		// Port and host start from the OsdcCommon defaults and are replaced only by -xds-port and
		// -xds-host.
		int port = OsdcCommon.PORT; // socket port
		String password = ""; // server password 
		String host = OsdcCommon.HOST; // host/ip name to connect to
		String serverOSName = "";
		long serverProtocol = 0;
		String serverNeedsPassword = "true";

		String osdcErrorTag = ""; // tag prepended to OSDC error output
		int exitCode = 0;
		int timeout = 0;
		long clientWaitTimeout = 0;
		// Canonical absolute paths already streamed in this run; lets the config file be skipped
		// when it resolves to the same path as the input file.
		ArrayList<String> fileSentList = new ArrayList<String>();
		boolean useSsl = false;
		boolean parseMedia = false;
		boolean statusRequest = false;

		// Forwarded to the server one by one under CMD_ARG_LIST, in the order they were parsed.
		ArrayList<String> formatterArgs = new ArrayList<String>();

		// A caller of run other than main may leave log unset, so a default INFO log on System.out
		// and System.err is made here.
		if(log == null) {
			log = new OsdcClientLog(System.out, System.err);
			log.logLevel = OsdcClientLog.INFO;
		}

		ArgsXml argsXml = null;
		// Any parse or read failure in the args file ends the run with 1 before any argument is
		// looked at; an unset or empty variable just means no file.
		if(useDefaultArgsFile) {
			try {
				// check for args file
				String argsFileName = System.getenv("XDS_OSDC_CLIENT_CONFIG");
				if((argsFileName != null) && (!argsFileName.isEmpty())) {
					argsXml = new ArgsXml(new File(argsFileName));
				}
			} catch(SAXException ex) {
				log.error("argsXml exception: " + ex);
				return 1;
			} catch(ParserConfigurationException ex) {
				log.error("argsXml exception: " + ex);
				return 1;
			} catch(IOException ex) {
				log.error("argsXml exception: " + ex);
				return 1;
			} catch(CommonException ex) {
				log.error("argsXml exception: " + ex);
				return 1;
			}
			// The file's arguments go first, so for single-value client options the command line
			// wins: with -xds-host a in the file and -xds-host b on the command line, host is set
			// to a and then to b.
			if(argsXml != null) {
				// found an args file, so prepend it to commands passed in to xds
				args = OsdcCommon.joinStringArrays(argsXml.getArgsArray(), args);
			}			
		}

		// Properties from -xds-java-prop are written into this live object during parsing, before
		// any socket is created.
		Properties systemProperties = System.getProperties();

		// parse the commands into something useful for the xds client

		for(int i = 0; i < args.length; i++) {
			String arg = args[i]; // current argument
			String val = null; // next argument
			String val2 = null; // next next argument
			// val and val2 stay null near the end of the array; a flag that needs a value but
			// comes last fails its own test, reaches the final else and is forwarded as a
			// formatter argument.
			if(i < (args.length - 1)) {
				val = args[i + 1];
			}
			if(i < (args.length - 2)) {
				val2 = args[i + 2];
			}

			// Only the flag is forwarded here. The input file itself goes to the server under
			// CMD_SEND_INPUT_FILE with its canonical path.
			if(arg.equals("-d") && (val != null)) {
				formatterArgs.add("-d");
				inputFile = new File(val);
				i++;
			} else if(arg.equals("-o") && (val != null)) {
				formatterArgs.add("-o");
				formatterArgs.add(val);
				outputFile = new File(val);
				i++;
			} else if(arg.equals("-i") && (val != null)) {
				// As with -d, only the flag is forwarded. The config file is sent under
				// CMD_SEND_FORMATTER_CONFIG_FILE.
				formatterArgs.add("-i");
				osdcConfig = new File(val);
				i++;
			} else if(arg.equals("-xds-help")) {
				usage(log);
				return 0;
			} else if(arg.equals("-xds-port") && (val != null)) {
				// i advances only after a successful parse; a bad number returns 1 at once.
				try {
					port = Integer.parseInt(val);
					i++;
				} catch(NumberFormatException ex) {
					log.error("couldn't parse port number");
					return 1;
				}
			} else if(arg.equals("-xds-host") && (val != null)) {
				host = val;
				i++;
			} else if(arg.equals("-xds-password") && (val != null)) {
				password = val;
				i++;
			} else if(arg.equals("-xds-osdc-tag") && (val != null)) {
				osdcErrorTag = val;
				i++;
			} else if(arg.equals("-xds-debug") && (val != null)) {
				// Only "1" and "2" change the level; any other value is still consumed and leaves
				// the level as it was.
				if(val.equals("1")) {
					log.logLevel = OsdcClientLog.DEBUG;
				} else if(val.equals("2")) {
					log.logLevel = OsdcClientLog.TRACE;
				}
				i++;
			} else if(arg.equals("-xds-timeout") && (val != null)) {
				try {
					timeout = Integer.parseInt(val);
					i++;
				} catch(NumberFormatException ex) {
					log.error("invalid timeout value: " + val);
					return 1;
				}
			} else if(arg.equals("-xds-wait-timeout") && (val != null)) {
				try {
					// Parsed as an int and then widened, so a value beyond the int range is
					// reported as invalid.
					clientWaitTimeout = Integer.parseInt(val);
					i++;
				} catch(NumberFormatException ex) {
					log.error("invalid wait timeout value: " + val);
					return 1;
				}
			} else if(arg.equals("-xds-ssl")) {
				useSsl = true;
			} else if(arg.equals("-xds-fake-formatter-errors")) {
				log.fakeFormatterErrors = true;
			} else if(arg.equals("-xds-status")) {
				statusRequest = true;
			} else if(arg.equals("-xds-java-prop")) {
				// Needs two following values; both are consumed, so i moves past the property name
				// and its value.
				if((val == null) || (val2 == null)) {
					log.error("need to supply Java property and value");
					return 1;
				}
				systemProperties.setProperty(val, val2);
				i += 2;
			} else if(val != null) {
				// A flag listed in formatterKnownValArgs takes the next argument with it, so the
				// pair is forwarded together; otherwise only the flag is forwarded and the next
				// element is handled on the next pass as an argument of its own.
				if(OsdcCommon.formatterKnownValArgs.contains(arg)) {
					formatterArgs.add(arg);
					formatterArgs.add(val);
					i++;
				} else {
					formatterArgs.add(arg);
				}
			} else {
				formatterArgs.add(arg);
			}
		}

		if(argsXml != null) {
			for(int i = 0; i < argsXml.args.size(); i++) {
				log.debug("argsXml: '" + argsXml.args.get(i) + "'");
			}
		}
		log.trace("command list: " + formatterArgs);

		// A status request needs no input or output file, so these checks and the canonical lookup
		// are skipped for it.
		if(!statusRequest) {
			if(inputFile == null) {
				log.error("input file must be specified");
				return 1;
			}

			if(!inputFile.exists()) {
				log.error("input file doesn't exist");
				return 1;
			}

			if(inputFile.isDirectory()) {
				log.error("input file is a directory");
				return 1;
			}

			if(outputFile == null) {
				log.error("output file must be specified");
				return 1;
			}
		}

		// Resolved before connecting; this path is both the name sent with the input file and the
		// key looked up in fileSentList.
		File inputCanonicalFile = null;
		if(!statusRequest) {
			try {
				inputCanonicalFile = inputFile.getCanonicalFile();
			} catch(IOException ex) {
				log.error("couldn't get input canonical file name");
				return 1;
			}
		}

		// Negative values become 0, which Java's socket connect and setSoTimeout treat as no
		// limit.
		if(timeout < 0) {
			log.warn("timeout < 0, setting to 0");
			timeout = 0;
		}

		if(clientWaitTimeout < 0) {
			log.warn("client wait timeout < 0, setting to 0");
			clientWaitTimeout = 0;
		}

		try {
			log.debug("connecting to " + host + " on port " + port);
			log.debug("timeout: " + timeout);
			log.debug("wait timeout: " + clientWaitTimeout);

			try {
				log.debug("ssl: " + useSsl);
				socket = new MSocket(useSsl);
				// The same timeout bounds the connect and each later read; with 0 a read blocks
				// until data or end of stream.
				socket.connect(new InetSocketAddress(host, port), timeout);
				if(timeout >= 0) {
					socket.setSoTimeout(timeout);
				}
			} catch(UnknownHostException ex) {
				log.error("unknown host: " + ex);
				return 1;
			}

			if(socket == null) {
				log.error("no socket available");
				return 1;
			}

			log.debug("connected");

			InputStream inSocket = socket.getInputStream();
			OutputStream outSocket = socket.getOutputStream();

			// do a bit of protocol checking, so that incompatible versions
			// won't send data to the server

			OsdcCommon.streamWriteLong(outSocket, OsdcCommon.PROTOCOL);

			// The server answers the protocol number with one long; after CMD_SERVER_EXCEPTION a
			// message string follows, which is read and logged.
			long protocolCheck = OsdcCommon.streamReadLong(inSocket);
			if(protocolCheck == OsdcCommon.CMD_SERVER_EXCEPTION) {
				log.error("server exception during protocol check:");
				log.error(OsdcCommon.streamReadString(inSocket));
				return 1;
			} else if(protocolCheck == OsdcCommon.CMD_INVALID_PROTOCOL) {
				log.error("server indicates invalid protocol number");
				return 1;
			} else if(protocolCheck != OsdcCommon.CMD_VALID_PROTOCOL) {
				log.error("invalid protocol number response from server");
				return 1;
			}

			// check if the server has too many connections
			if(statusRequest) {
				log.debug("sending status request");
				OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_CLIENT_WANT_STATUS);
				// An empty password is replaced by a fixed string, so a password field always
				// follows CMD_CLIENT_WANT_STATUS.
				if((password != null) && (!password.equals(""))) {
					OsdcCommon.streamWriteString(outSocket, password);
				} else {
					OsdcCommon.streamWriteString(outSocket, "123");
				}
			} else {
				// The hello asks for a formatting slot, where a status request asks for status. Both
				// are answered with the maximum-connection reply.
				OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_CLIENT_HELLO);
			}

			// Both request kinds get this reply first; only CMD_SERVER_NOT_MAX_CONNECTIONS lets
			// the run go on.
			long maxConnectHit = OsdcCommon.streamReadLong(inSocket);
			if(maxConnectHit == OsdcCommon.CMD_SERVER_EXCEPTION) {
				log.error("server exception during maximum connection check:");
				log.error(OsdcCommon.streamReadString(inSocket));
				return 1;
			} else if(maxConnectHit == OsdcCommon.CMD_SERVER_REJECT_MAX_CONNECTIONS) {
				log.error("server handling maximum connections");
				return 1;
			} else if(maxConnectHit != OsdcCommon.CMD_SERVER_NOT_MAX_CONNECTIONS) {
				log.error("invalid response from server indicating allowed connections: " + maxConnectHit);
				return 1;
			}

			// stop now if the server returns a status
			if(statusRequest) {
				// Status takes two more replies, whether status is allowed and then whether the
				// password was accepted, before the XML text arrives; it is printed raw to log.out
				// and the run returns 0.
				long statusAllowed = OsdcCommon.streamReadLong(inSocket);
				if(statusAllowed == OsdcCommon.CMD_SERVER_EXCEPTION) {
					log.error("server exception during status check:");
					log.error(OsdcCommon.streamReadString(inSocket));
					return 1;
				} else if(statusAllowed == OsdcCommon.CMD_STATUS_COMMAND_NOT_ALLOWED) {
					log.error("server does not allow status command");
					return 1;
				} else if(statusAllowed != OsdcCommon.CMD_STATUS_COMMAND_ALLOWED) {
					log.error("invalid status response from server: " + statusAllowed);
					return 1;
				}

				long cmd = OsdcCommon.streamReadLong(inSocket);
				if(cmd == OsdcCommon.CMD_SERVER_EXCEPTION) {
					log.error("server exception during status response:");
					log.error(OsdcCommon.streamReadString(inSocket));
					return 1;
				} else if(cmd == OsdcCommon.CMD_INVALID_PASSWORD) {
					log.error("invalid password for status command");
					return 1;
				} else if(cmd != OsdcCommon.CMD_SENDING_STATUS) {
					log.error("invalid server response for status command: " + cmd);
					return 1;
				}

				String statusXml = OsdcCommon.streamReadString(inSocket);
				log.out.println(statusXml);

				return 0;
			}

			// Opened only after the status branch has returned, so a status run never touches the
			// input file.
			try {
				fis = new FileInputStream(inputFile);
			} catch(FileNotFoundException ex) {
				log.error("input file could not be found");
				return 1;
			}

			// One buffer serves the input upload, the config upload and every output download.
			byte[] buffer = new byte[4192];

			// Sent as the declared size ahead of the bytes; the copy loop below then runs until
			// end of file.
			long fileLength = inputFile.length();

			// client wait for the server to be ready
			log.debug("getting hello packet from the server");

			// The hello packet is followed in this order by the server OS name, its protocol
			// number and a "true"/"false" password flag.
			long hello = OsdcCommon.streamReadLong(inSocket);
			if(hello == OsdcCommon.CMD_SERVER_EXCEPTION) {
				log.error("server exception during initialization:");
				log.error(OsdcCommon.streamReadString(inSocket));
				return 1;
			} else if(hello != OsdcCommon.CMD_SERVER_HELLO) {
				log.error("invalid hello packet sent by the server: " + hello);
				return 1;
			}

			serverOSName = OsdcCommon.streamReadString(inSocket);

			serverProtocol = OsdcCommon.streamReadLong(inSocket);
			if(serverProtocol == OsdcCommon.CMD_SERVER_EXCEPTION) {
				log.error("server exception getting protocol:");
				log.error(OsdcCommon.streamReadString(inSocket));
				return 1;
			}

			serverNeedsPassword = OsdcCommon.streamReadString(inSocket);

			log.debug("server os: " + serverOSName);
			log.debug("server protocol: " + serverProtocol);
			log.debug("server requires password: " + serverNeedsPassword);

			// send the password to the server, if the server needs it

			if(serverNeedsPassword.equals("true")) {
				if(password.equals("")) {
					log.error("server requires password");
					return 1;
				}
				OsdcCommon.streamWriteString(outSocket, password);
			}

			// send OS name
			OsdcCommon.streamWriteString(outSocket, System.getProperty("os.name"));

			// handle the server hand shake check
			long handShake = OsdcCommon.streamReadLong(inSocket);
			// Only CMD_HANDSHAKE_OK continues; every other value returns 1.
			if(handShake == OsdcCommon.CMD_SERVER_EXCEPTION) {
				log.error("server exception during hand shake:");
				log.error(OsdcCommon.streamReadString(inSocket));
				return 1;
			} else if(handShake == OsdcCommon.CMD_INVALID_PASSWORD) {
				log.error("server indicates the password is incorrect");
				return 1;
			} else if(handShake == OsdcCommon.CMD_HANDSHAKE_BAD) {
				log.error("server rejected connection");
				return 1;
			} else if(handShake == OsdcCommon.CMD_INVALID_OS) {
				log.error("server rejected connection because of different operating system");
				return 1;
			} else if(handShake != OsdcCommon.CMD_HANDSHAKE_OK) {
				log.error("invalid hand shake status: " + handShake);
				return 1;
			}

			// now send over the command list, input/output files etc...

			// send commands
			for(String arg : formatterArgs) {
				// Each argument is framed as its own CMD_ARG_LIST command followed by the string.
				OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_ARG_LIST);
				OsdcCommon.streamWriteString(outSocket, arg);
			}

			// send input files
			// try to never send files that have already been sent to the
			// server.

			if(!fileSentList.contains(inputCanonicalFile.getAbsolutePath())) {
				log.debug("sending input file");
				fileSentList.add(inputCanonicalFile.getAbsolutePath());

				// Framing is command, path, length, raw bytes; the bytes carry no per-chunk
				// framing, so the length is the only marker of where the file ends in the stream.
				OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SEND_INPUT_FILE);
				OsdcCommon.streamWriteString(outSocket, inputCanonicalFile.getAbsolutePath());
				OsdcCommon.streamWriteLong(outSocket, fileLength);

				while(true) {
					int r = fis.read(buffer);
					if(r == -1) {
						break;
					}
					outSocket.write(buffer, 0, r);
				}
				outSocket.flush();
				fis.close();
			} else {
				log.debug("skipping input file that was already sent: " + inputCanonicalFile.getAbsolutePath());
			}

			// send configuration file
			if(osdcConfig != null) {
				// Cleared after the input stream was closed; fis is set again only when the config
				// file is actually sent.
				fis = null;

				File formatterConfigCanonicalFile = null;
				try {
					formatterConfigCanonicalFile = osdcConfig.getCanonicalFile();
				} catch(IOException ex) {
					log.error("couldn't get OSDC config canonical file name");
					return 1;
				}

				// Skipped when its canonical path was already sent, for example when -i names the
				// same file as -d.
				if(!fileSentList.contains(formatterConfigCanonicalFile.getAbsolutePath())) {
					log.debug("sending OSDC config file");
					fileSentList.add(formatterConfigCanonicalFile.getAbsolutePath());

					try {
						fis = new FileInputStream(osdcConfig);
					} catch(FileNotFoundException ex) {
						log.error("OSDC configuration file could not be found");
						return 1;
					}

					OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SEND_FORMATTER_CONFIG_FILE);
					OsdcCommon.streamWriteString(outSocket, formatterConfigCanonicalFile.getAbsolutePath());

					// fileLength is reused for the config size and later for each downloaded
					// output size.
					fileLength = osdcConfig.length();

					OsdcCommon.streamWriteLong(outSocket, fileLength);
					while(true) {
						int r = fis.read(buffer);
						if(r == -1) {
							break;
						}
						outSocket.write(buffer, 0, r);
					}
					outSocket.flush();
					fis.close();
				} else {
					log.debug("skipping configuration file that was already sent: " + formatterConfigCanonicalFile.getAbsolutePath());
				}
			}

			// tell the server that all commands and files are sent
			OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_DONE);

			// handle responses from the server

			log.debug("waiting for server commands");

			ClientWaitThread clientWaitThread = null;
			// A wait thread exists only for a positive wait timeout and gets the socket, the
			// timeout and the log; 0 means no thread at all.
			if(clientWaitTimeout > 0) {
				log.debug("starting wait timeout thread");
				clientWaitThread = new ClientWaitThread(socket, clientWaitTimeout, log);
				clientWaitThread.start();
			}
			// Makes the stop at the first output heartbeat happen once; later heartbeats just log.
			boolean stoppedWaitThread = false;

			// Reads one command long per pass and dispatches on it; only CMD_DONE returns the
			// stored exitCode, every error branch returns 1.
			while(true) {
				long cmd = OsdcCommon.streamReadLong(inSocket);
				if(cmd == OsdcCommon.CMD_DONE) {
					log.debug("received done command from the server");
					// endThread is set and the thread joined before the socket is closed, so the
					// thread has finished when run returns.
					if(clientWaitThread != null) {
						clientWaitThread.endThread = true;
						try {
							clientWaitThread.join();
						} catch(InterruptedException ex) {
							log.debug("interrupted joining client wait thread");
						}
					}
					socket.close();
					log.debug("client done");
					log.debug("exit code is: " + exitCode);
					return exitCode;
				} else if(cmd == OsdcCommon.CMD_SEND_OUTPUT_FILE) {
					String fileName;
					long totalLength;

					log.debug("getting output file");

					// In this command the size comes before the name, the reverse of the order
					// used for uploads.
					totalLength = OsdcCommon.streamReadLong(inSocket);
					fileLength = totalLength;

					fileName = OsdcCommon.streamReadString(inSocket);

					log.debug("output file: " + fileName);

					// The server's name is placed in the directory of the -o path, not at the -o
					// path itself: with -o out/job.pdf and a name of job.pdf the file lands at
					// out/job.pdf; with no parent the current directory is used.
					String parentDir = outputFile.getParent();
					if(parentDir == null) {
						parentDir = ".";
					}

					File parentDirFile = new File(parentDir);
					File childFile = new File(parentDir, fileName);
					try {
						// A name that isBelowDirectory does not place under that directory, or one
						// it cannot check, ends the run before any file is created.
						if(!OsdcCommon.isBelowDirectory(childFile, parentDirFile)) {
							log.error("server specified output name '" + fileName + "' is above output directory");
							return 1;
						}
					} catch(CommonException ex) {
						log.error("couldn't validate server output name '" + fileName + "'");
						return 1;
					}

					try {
						fout = new FileOutputStream(childFile);
					} catch(FileNotFoundException ex) {
						log.error("output file could not be opened");
						log.error("" + ex);
						return 1;
					}

					// Each read is capped at the bytes still owed so data of the next command is
					// never consumed: for 10000 bytes the caps are 4192, 4192 and then 1616, and a
					// short read just means another pass.
					int readLength = buffer.length; // length of data to read for each trip
					long count = 0;
					// With a length of 0 the single pass asks for 0 bytes, gets 0 and stops.
					do {
						int r;
						readLength = buffer.length;
						long bytesLeft = fileLength - count;
						if(bytesLeft < buffer.length) {
							readLength = (int) bytesLeft;
						}
						r = inSocket.read(buffer, 0, readLength);
						if(r == -1) {
							log.error("stream closed early trying to get output data");
							return 1;
						}
						fout.write(buffer, 0, r);
						count += r;
					} while(count < fileLength);

					log.debug("done reading output data");

					// Closed only on the normal path; an early return leaves fout to the finally
					// block.
					fout.close();
				} else if(cmd == OsdcCommon.CMD_EXIT_CODE) {
					// Later exit codes overwrite earlier ones. The value is returned when CMD_DONE
					// arrives.
					exitCode = (int) OsdcCommon.streamReadLong(inSocket);
				} else if(cmd == OsdcCommon.CMD_ERROR_STRING) {
					// Written with the -xds-osdc-tag prefix straight to log.err rather than
					// through log.error, so formatter lines keep their own text.
					String line = OsdcCommon.streamReadString(inSocket);
					log.err.println(osdcErrorTag + line);
				} else if(cmd == OsdcCommon.CMD_SERVER_EXCEPTION) {
					String msg = OsdcCommon.streamReadString(inSocket);
					log.error("server sent exception message:");
					log.error(msg);
					return 1;
				} else if(cmd == OsdcCommon.CMD_HEARTBEAT_SERVER_WAIT_FOR_FORMATTER_SLOT) {
					// Only logs at trace level; it does not stop the wait thread, so the wait
					// timeout keeps counting during this heartbeat.
					log.trace("waiting for available OSDC process... " + System.currentTimeMillis());
				} else if(cmd == OsdcCommon.CMD_HEARTBEAT_SERVER_WAIT_FOR_OUTPUT) {
					log.trace("waiting for server output... " + System.currentTimeMillis());
					// The first of these heartbeats sets endThread without joining; the join waits
					// until CMD_DONE.
					if(clientWaitThread != null) {
						if(!stoppedWaitThread) {
							log.debug("stopping client wait timeout thread");
							clientWaitThread.endThread = true;
							stoppedWaitThread = true;
						}
					}
				} else {
					// An unrecognised command ends the run, since the client cannot tell how many
					// bytes belong to it.
					log.error("unknown command from server: " + cmd);
					return 1;
				}
			}
		} catch(IOException ex) {
			// Any stream or socket failure, including a read timeout from setSoTimeout, lands here
			// and gives 1.
			log.error("IOException: " + ex);
			return 1;
		} finally {
			// on every way out, also where a check or the server stopped the job
			try {
				if(fis != null) {
					fis.close();
				}
				if(fout != null) {
					fout.close();
				}
				if(socket != null) {
					socket.close();
				}
			} catch(IOException ex) {
				// Close failures are only logged at debug level and do not change the returned
				// code.
				log.debug("couldn't close: " + ex);
			}
		}
	}
}
