package jp.co.zallelix.xds.osdc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class OsdcFolderMonitorCommandFile {
	public ArrayList<String> args = new ArrayList<>();
	public String ExtToReplace = null;
	public String ExtToAppend = null;
	public String emailAddress = "";
	public boolean emailResult = false;
	public String smtpHost = null;
	public String smtpPort = null;
	public String smtpPassword = null;
	public boolean smtpStartTls = false;
	public boolean smtpSsl = false;
	public String smtpFrom = null;
	public String smtpUser = null;

	private Logger log = null;

	/*
	* removes white space, preserving white space between quotation marks.
	* does not remove the quotation marks.
	*/
	private String removeWhiteSpacePreserveQuotes(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		boolean inQuote = false;

		for(int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			char cNext = '\0';
			if(i + 1 < str.length()) { cNext = str.charAt(i+1); }

			// An escaped quote is copied as is and does not toggle the quote state.
			if(c == '\\' && cNext == '"') {
				sb.append(c);
				sb.append(cNext);

				i++;
				continue;
			}

			if(inQuote) {
				if(c == '"')
					inQuote = false;
				sb.append(c);
				continue;
			} else {
				if(c == '"') 
					inQuote = true;

				// Whitespace is only dropped outside quotes, so "a b" = "x y" becomes "ab"="x y".
				if(!Character.isWhitespace(c))
					sb.append(c);
			}
		}

		return sb.toString();
	}

	/*
	* splits a string at the , character. preserving , between quotation marks.
	* preserves quotation marks.
	* removes white space, preserving white space between quotation marks.
	*
	* can be used on a string like: -prr 33%  ,  "-dpw 333", \"something\"
	*/
	private String[] splitCommaPreserveQuotes(String str) {
		ArrayList<String> parts = new ArrayList<>();
		StringBuilder sb = new StringBuilder(str.length());
		boolean inQuote = false;

		for(int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			char cNext = '\0';

			if(i + 1 < str.length()) { cNext = str.charAt(i+1); }

			// escape any quotation marks, keep the escape character.
			if(c == '\\' && cNext == '"') {
				sb.append(c);
				sb.append(cNext);

				i++;
				continue;
			}

			if(inQuote) {
				if(c == '"') {
					inQuote = false;
				}
				// passthru
				sb.append(c);
				continue;
			} else {
				// not in quotes, at the beginning of new string if starting with quotation marks
				if(c == '"') {
					inQuote = true;

					sb.append(c);
					continue;
				}
			}

			// not in quotes, not at the beginning of new string
			if(Character.isWhitespace(c)) {
				// strip white space
				continue;
			}

			// Commas outside quotes end a part; empty parts are kept, so ",," yields three empty
			// strings.
			if(c == ',') {
				parts.add(sb.toString());
				sb = new StringBuilder(str.length());
				continue;
			}

			// passthru
			sb.append(c);
		}

		parts.add(sb.toString());

		return parts.toArray(new String[parts.size()]);
	}

	/*
	* used below, avoids adding empty entries to list of command line values.
	*/
	private void addToListIfNotEmpty(ArrayList<String> list, String s) {
		// Whitespace-only tokens are dropped, which also stops an empty "" pair from adding an
		// argument.
		if(s.trim().length() > 0) {
			list.add(s);
		}
	}

	/*
	* character by character string to array parser for command line arguments.
	* preserves white space between quotation marks while discarding white space outside of quotation marks.
	* will strip quotation marks.
	*/
	private void parseARGS(String str) {
		// Tokens are appended to args, so each ARGS line adds to what earlier lines and files
		// produced.
		StringBuilder currentWord = new StringBuilder();
		boolean inQuotes = false;

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			char cNext = '\0';

			if((i+1) < str.length()) { cNext = str.charAt(i+1); }

			/*
			* escaped quotes, discard the escape character and preserve the quote.
			*/
			if(c == '\\' && cNext == '"') {
				currentWord.append(cNext);

				i++; // skip reading next char
				// an escaped quote can end the string too
				if(!inQuotes && i == str.length()-1) {
					addToListIfNotEmpty(args, currentWord.toString());
				}
				continue;
			}

			/*
			* state machine - within quotes
			*/
			if(inQuotes) {
				if(c == '"') {
					inQuotes = false;
					// A closing quote ends the token, so "ab"cd becomes two arguments.
					addToListIfNotEmpty(args, currentWord.toString());
					currentWord = new StringBuilder();
					continue;
				}

				// only quotes effect state of inQuotes

				// passthru
				currentWord.append(c);
				continue;
			} else {
				/*
				* state machine - outside quotes
				*/

				// found open quote
				if(c == '"') {
					inQuotes = true;
					// An opening quote also ends any unquoted token before it.
					addToListIfNotEmpty(args, currentWord.toString());
					currentWord = new StringBuilder();
					continue;
				}
			}

			// white space machine
			if(Character.isWhitespace(c)) {
				/*
				* state machine - not inside quotes, found white space
				*/

				// not in quotes, found whitespace
				addToListIfNotEmpty(args, currentWord.toString());
				currentWord = new StringBuilder();
				continue;
			}

			/*
			* state machine - not inside quotes, found regular character
			*/

			// passthru
			currentWord.append(c);

			/*
			* at end of string, add what's in currentWord
			*/
			if(i == str.length()-1) {
				addToListIfNotEmpty(args, currentWord.toString());
			}
		}

		// a quote left open at the end still ends the last argument
		if(inQuotes) {
			addToListIfNotEmpty(args, currentWord.toString());
		}
	}

	/*
	* strips quotation marks, but not escaped quotation marks.
	*/
	private String stripQuotes(String str) {
		StringBuilder sb = new StringBuilder(str.length());

		for(int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			char cNext = '\0';
			if(i+1 < str.length()) { cNext = str.charAt(i+1); }

			// escaped quotes
			if(c == '\\' && cNext == '"') {
				sb.append(cNext);
				i++; // skip reading next char
				continue;
			}

			// discard an unescaped quotation mark
			if(c == '"') {
				continue;
			}

			// passthru
			sb.append(c);
		}

		return sb.toString();
	}

	/*
	* loads the default command file first, then the input command file on top of it.
	*/
	OsdcFolderMonitorCommandFile(File defaultFile, File inputFile, Logger log) throws FileNotFoundException, IOException {
		this.log = log;

		if(defaultFile != null) {
			loadCommandFile(defaultFile);
		}

		if(inputFile != null) {
			loadCommandFile(inputFile);
		}
	}

	/*
	* deletes a command line option and the number of extra values after it.
	*/
	private void deleteOption(String optionName, int extraValues) {
		// start from the end to find all the matches
		for(int i = args.size() - 1; i >= 0; i--) {
			String a = args.get(i);
			if(a.equals(optionName)) {
				// delete the number of values after this one.
				if(extraValues > 0) {
					try {
						for(int j = 0; j < extraValues; j++) {
							// the following values shift down after each removal
							args.remove(i + 1);
						}
					} catch(IndexOutOfBoundsException ex) {
						log.warn("option specified without value: " + optionName + " : " + extraValues);
					}
				}

				args.remove(i);
				log.debug("removed option " + optionName);
			}
		}
	}

	/**
	 * Leading and inner whitespace is ignored, so " A RGS=" matches "ARGS=".
	 */
	private boolean stringStartsWith(String str, String with) {
		StringBuilder sb = new StringBuilder(str.length());
		for(int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			if(!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}

		String ns = sb.toString();
		if(ns.length() < with.length()) {
			return false;
		}

		return ns.substring(0, with.length()).equals(with);
	}

	/*
	* loads command line arguments and settings from a command file.
	*/
	public void loadCommandFile(File inputFile) throws FileNotFoundException, IOException {
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));

		try {
			String line;
			while((line = reader.readLine()) != null) {
				// A line is a comment when its first non-blank character is "#".
				if(stringStartsWith(line, "#")) {
					continue; // comment
				}

				/*
				* remove args specified with ARGS_REMOVE.
				* entries are comma separated, each an option name optionally
				* followed by the number of values to remove with it, e.g. "-d 1".
				*/
				if(stringStartsWith(line, "ARGS_REMOVE=")) {
					int index = line.indexOf('=');
					if(index <= 0) {
						log.warn("ARGS_REMOVE missing equal sign");
						continue;
					}

					String s = line.substring(index + 1);
					s = s.trim();
					if(s.length() == 0) {
						continue;
					}

					String parts[] = s.split(",");

					for(String p: parts) {
						p = p.trim();
						// Split on a single space, so two spaces between option and count leave an
						// empty count part that is treated as zero.
						String[] sp = p.split(" ");
						if(sp.length < 2) {
							deleteOption(sp[0], 0);
							log.debug("ARGS removed: " + sp[0]);
						} else {
							int numArgs = 0;
							try {
								numArgs = Integer.parseInt(sp[1]);
							} catch(NumberFormatException ex) {
								log.warn("couldn't parse number of arguments for "+sp[0]);
							}

							deleteOption(sp[0], numArgs);
							log.debug("ARGS removed: " + sp[0]);
						}
					}
					continue;
				}

				/*
				* append string of command line arguments specified with ARGS=string
				*/
				if(stringStartsWith(line, "ARGS=")) {
					int index = line.indexOf('=');
					if(index <= 0) {
						log.warn("ARGS missing equal sign");
						continue;
					}

					// ARGS keeps its spacing because parseARGS needs whitespace to separate
					// tokens; later settings are checked after spaces are removed.
					String s = line.substring(index + 1);
					if(s.trim().length() == 0) {
						continue;
					}

					parseARGS(s);
					continue;
				}

				line = removeWhiteSpacePreserveQuotes(line);

				if(line.startsWith("DOCUMENT=")) {
					String s = line.substring("DOCUMENT=".length());

					// Each of these settings replaces any earlier option and its one value, from
					// either file or from ARGS lines before it.
					deleteOption("-d", 1);	// delete an -d pair if found
					s = stripQuotes(s);
					if(s.length() > 0) {
						args.add("-d");
						args.add(s);
					}

					continue;
				}

				if(line.startsWith("OUTPUT=")) {
					String s = line.substring("OUTPUT=".length());

					deleteOption("-o", 1);	// delete an -o pair if found
					s = stripQuotes(s);
					if(s.length() > 0) {
						args.add("-o");
						args.add(s);
					}

					continue;
				}

				if(line.startsWith("OUTPUT_TYPE=")) {
					String s = line.substring("OUTPUT_TYPE=".length());

					deleteOption("-p", 1);	// delete an -p pair if found

					s = stripQuotes(s);
					if(s.length() > 0) {
						args.add("-p");
						// The type is uppercased and prefixed with "@", e.g. "pdf" becomes "@PDF",
						// the form decideExtensionType expects.
						args.add("@" + s.toUpperCase());
					}

					continue;
				}

				if(line.startsWith("EXT_REPLACE=")) {
					String s = line.substring("EXT_REPLACE=".length());
					this.ExtToReplace = s;
					continue;
				}
				if(line.startsWith("EXT_APPEND=")) {
					String s = line.substring("EXT_APPEND=".length());
					this.ExtToAppend = s;
					continue;
				}
				// Accepted and ignored.
				if(line.startsWith("SOFTWARE_TYPE=")) {
					continue;
				}

				if(line.startsWith("EMAIL=")) {
					String s = line.substring("EMAIL=".length());
					if(s.length() > 0) {
						this.emailAddress = s;
					} else {
						this.emailAddress = "";
					}
					continue;
				}

				if(line.startsWith("EMAIL_RESULT=")) {
					String s = line.substring("EMAIL_RESULT=".length());

					// Only the exact lowercase text "true" enables it; anything else, including
					// "TRUE", sets false.
					this.emailResult = s.equals("true");

					continue;
				}

				if(line.startsWith("EXITLEVEL=")) {
					String s = line.substring("EXITLEVEL=".length());

					deleteOption("-x", 1);	// delete an -x pair if found

					s = stripQuotes(s);
					if(s.length() > 0) {
						args.add("-x");
						args.add(s);
					}

					continue;
				}

				// SMTP options
				if(line.startsWith("SMTP_HOST=")) {
					String s = line.substring("SMTP_HOST=".length());
					this.smtpHost = s;
					continue;
				}
				if(line.startsWith("SMTP_PORT=")) {
					String s = line.substring("SMTP_PORT=".length());
					this.smtpPort = s;
					continue;
				}
				if(line.startsWith("SMTP_PASSWORD=")) {
					String s = line.substring("SMTP_PASSWORD=".length());
					this.smtpPassword = s;
					continue;
				}
				// Like EMAIL_RESULT, only "true" enables these flags.
				if(line.startsWith("SMTP_STARTTLS=")) {
					String s = line.substring("SMTP_STARTTLS=".length());
					this.smtpStartTls = s.equals("true");
					continue;
				}
				if(line.startsWith("SMTP_SSL=")) {
					String s = line.substring("SMTP_SSL=".length());
					this.smtpSsl = s.equals("true");
					continue;
				}
				if(line.startsWith("SMTP_FROM=")) {
					String s = line.substring("SMTP_FROM=".length());
					this.smtpFrom = s;
					continue;
				}
				if(line.startsWith("SMTP_USER=")) {
					String s = line.substring("SMTP_USER=".length());
					this.smtpUser = s;
					continue;
				}
			}
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
	}

	public String[] getArgs() {
		return this.args.toArray(new String[this.args.size()]);
	}
}
