/*
 * Command-line tool that either decodes an existing license file and prints its properties, or
 * builds a property set and writes it as a new encrypted license file. main parses the options,
 * then runs printLicense when -p is given and exits, and otherwise requires -o and calls
 * createLicense. Both paths open the same four key resources from the classpath and the same
 * passphrase, and hand them to EncryptedProperties or EncryptedPropertiesMaker. Dates are typed
 * and displayed in the default locale but stored inside the license with an en_US POSIX locale,
 * using the same 'yyyy/MM/dd HH:mm' pattern on both sides.
 */
package jp.co.zallelix.xds.osdc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class OsdcXdsLicenseTool {

    /**
     * Prints the build version and the option summary; main calls it when no arguments are given
     * and for -help, then exits with status 0.
     */
    public static void usage() {
        System.out.println("xds version: " + Version.string + " (" + Version.repoVersion + ") " + Version.dateStamp);
        System.out.println("");
        System.out.println("java -jar xds-osdc-license-tool.jar [options]");
        System.out.println("");
        System.out.println("    -p <license file to decrypt and print to STDOUT>");
        System.out.println("    -d <input property file (key=value) in default system encoding>");
        System.out.println("");
        System.out.println("        Values for 'start-date' and 'end-date' use the following Java SimpleDateFormat: 'yyyy/MM/dd HH:mm'.");
        System.out.println("        Ex: 'start-date = 2016/09/12 21:09'.");
        System.out.println("        They should be specified using System locale.");
        System.out.println("");
        System.out.println("    -o <output encrypted license file>");
        System.out.println("    -t <license type>");
        System.out.println("");
        System.out.println("        1: (Default) externally generated");
        System.out.println("        2: auto generated evaluation license");
        System.out.println("        3: trigger to auto generate new evaluation license");
        System.out.println("");
        System.out.println("    -prop <key> <value>");
        System.out.println("");
        System.out.println("        Keys and values to store in the license.");
        System.out.println("        Currently used keys are: evaluation (true|false), developer (true|false), start-date, end-date, customer-name, customer-company, osdc-serial, and customer-serial.");
        System.out.println("        These will override values specified in the input property file.");
        System.out.println("");
        System.out.println("    -days <number of days>");
        System.out.println("        automatically set start-date to today and end-date to <number of days> from now");
        System.out.println("");
        System.out.println("    -help");
    }

    /**
     * Checks the two-byte header, then decodes the whole file and prints each property to standard
     * output in sorted key order.
     */
    public static void printLicense(String fileName) throws IOException, FileNotFoundException {

        byte[] buffer = new byte[2];
        // This header stream is closed once the header is read; the body is read again from the
        // start through a separate stream below.
        FileInputStream inStream = new FileInputStream(fileName);
        // An empty or one-byte file reads -1 or 1 here and is rejected.
        int headerLength = inStream.read(buffer);
        inStream.close();
        if(headerLength != 2) {
            throw new IOException("load license: invalid length");
        }
        // The first byte must be 0x0A, and the second byte holds the license type, in the same 1
        // to 3 range that main accepts for -t.
        if(buffer[0] != 0x0A) {
            throw new IOException("invalid license file");
        }

        // Type messages go to standard error, so standard output carries only the property lines.
        if(buffer[1] == 1) {
            System.err.println("Created by License-Tool.");
        } else if(buffer[1] == 2) {
            System.err.println("Auto-generated license. Initialized when server is first launched.");
        } else if(buffer[1] == 3) {
            System.err.println("trigger license to auto generate evaluation license");
            // A type 3 file is reported, and the tool exits with status 0 without decoding the
            // body.
            System.exit(0);
        } else {
            throw new IOException("invalid license type: " + buffer[1]);
        }

        // Both key pairs are passed to the decoder whatever header type was read above.
        BufferedInputStream privKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("license-priv.gpg"));
        BufferedInputStream pubKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("license-pub.gpg"));
        BufferedInputStream autoPrivKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("wilpriv.gpg"));
        BufferedInputStream autoPubKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("wilpub.gpg"));
        String encPass = "KEY_PASSPHRASE_PLACEHOLDER";
        File licenseFile = new File(fileName);

        BufferedInputStream licenseStream = null;
        try {
            licenseStream = new BufferedInputStream(new FileInputStream(licenseFile));
        } catch (FileNotFoundException ex) {
            System.out.println("error: couldn't find license file");
            System.exit(1);
        }

        // A load or parse failure prints the exception and ends the process with status 1.
        EncryptedProperties encp = new EncryptedProperties(pubKey, privKey, autoPubKey, autoPrivKey, encPass.toCharArray());
        try {
            encp.load(licenseStream);
        } catch (Exception ex) {
            System.out.println("error: exception parsing license file: " + ex);
            System.exit(1);
        }
        licenseStream.close();

        Set<String> pkeys = encp.stringPropertyNames();
        // Copied into a list so the output order is alphabetical and stable between runs.
        List<String> keys = new ArrayList<>();
        for (String p : pkeys) {
            keys.add(p);
        }
        Collections.sort(keys);

        for (String k : keys) {
            // Dates are parsed with the en_US POSIX locale they are stored in and printed with the
            // default locale, so for values without '=' the printed 'key = value' lines match what
            // createLicense reads through -d, which splits on '=' and trims both sides.
            if (k.equals("start-date") || k.equals("end-date")) {
                SimpleDateFormat systemDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Locale enusPosixDateLocale = new Locale("en", "US", "POSIX");
                SimpleDateFormat enusPosixDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", enusPosixDateLocale);
                Date d = null;
                try {
                    d = enusPosixDateFormat.parse(encp.getProperty(k));
                } catch (ParseException ex) {
                    System.out.println("error: couldn't parse date: " + k + " : " + encp.getProperty(k));
                    System.exit(1);
                }
                System.out.println(k + " = " + systemDateFormat.format(d));
            } else {
                System.out.println(k + " = " + encp.get(k));
            }
        }

        // The key streams are closed only on this normal path, because every error path above
        // exits the process instead.
        try {
            privKey.close();
            pubKey.close();
            autoPrivKey.close();
            autoPubKey.close();
        } catch (IOException ex) {
            System.out.println("error: couldn't close version license resources: " + ex);
            System.exit(1);
        }
    }

    /**
     * Builds the property set in three layers, each overriding the one before: lines from the
     * input file, then -prop pairs, then dates computed from days. It then checks for required
     * dates, rewrites the dates into the stored locale and writes the output file; any failure
     * prints an error and exits with status 1.
     */
    public static void createLicense(String inputFileName, String outputFileName, int type, Properties cmdLineProperties, int days) {
        BufferedInputStream privKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("license-priv.gpg"));
        BufferedInputStream pubKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("license-pub.gpg"));
        BufferedInputStream autoPrivKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("wilpriv.gpg"));
        BufferedInputStream autoPubKey = new BufferedInputStream(OsdcXdsLicenseTool.class.getClassLoader().getResourceAsStream("wilpub.gpg"));
        String encPass = "KEY_PASSPHRASE_PLACEHOLDER";
        EncryptedPropertiesMaker encp = new EncryptedPropertiesMaker(pubKey, privKey, autoPubKey, autoPrivKey, encPass.toCharArray());

        // An empty input name, which is main's default when -d is absent, skips file reading.
        if (inputFileName != null && !inputFileName.isEmpty()) {
            try (FileReader fReader = new FileReader(inputFileName); BufferedReader reader = new BufferedReader(fReader);) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line must split into exactly two parts on '='; blank lines and lines
                    // starting with '#' are skipped only when they do not. A value that itself
                    // contains '=', or a line such as 'key=' whose trailing empty part split
                    // drops, gives a count other than two and stops the tool.
                    String[] words = line.split("=");
                    if (words.length != 2) {
                        if (line.trim().length() < 1) {
                            continue;
                        }
                        if (line.trim().startsWith("#")) {
                            continue;
                        }
                        System.out.println("error: invalid properties line: '" + line + "'");
                        System.exit(1);
                    }
                    // Keys and values are trimmed, so 'customer-name = X' stores 'customer-name'
                    // and 'X'.
                    encp.setProperty(words[0].trim(), words[1].trim());
                }
            } catch (FileNotFoundException ex) {
                System.out.println("error: couldn't create license: " + ex);
                System.exit(1);
            } catch (IOException ex) {
                System.out.println("error: couldn't create license: " + ex);
                System.exit(1);
            }
        }

        // Command-line pairs are applied after the file, so they replace any file value with the
        // same key.
        for (String k : cmdLineProperties.stringPropertyNames()) {
            encp.setProperty(k, cmdLineProperties.getProperty(k));
        }
        // A count of zero or less leaves the dates untouched. A positive count sets start-date to
        // now and end-date that many calendar days later, at the same hour and minute; for
        // example, 30 days carries across a month end through Calendar.
        if (days > 0) {
            Date now = new Date();
            // Written in the default locale, like user input, so the normalization loop below can
            // parse them.
            SimpleDateFormat systemDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            encp.setProperty("start-date", systemDateFormat.format(now));
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.DATE, days);
            encp.setProperty("end-date", systemDateFormat.format(c.getTime()));
        }

        // Dates are required only when needCheckExpire reports that the license expires.
        if (needCheckExpire(encp, type)) {
            String requiredKeys[] = {"start-date", "end-date"};
            Set<String> pkeys = encp.stringPropertyNames();
            for (String k : requiredKeys) {
                if (!pkeys.contains(k)) {
                    System.out.println("error: required key '" + k + "' not specified");
                    System.exit(1);
                }
            }
        }

        // Every date value, whichever layer it came from, is parsed with the default locale and
        // rewritten with the en_US POSIX locale that printLicense parses; text that does not match
        // the pattern exits with status 1.
        for (String k : encp.stringPropertyNames()) {
            if (k.equals("start-date") || k.equals("end-date")) {
                SimpleDateFormat systemDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Locale enusPosixDateLocale = new Locale("en", "US", "POSIX");
                SimpleDateFormat enusPosixDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", enusPosixDateLocale);
                Date d = null;
                try {
                    d = systemDateFormat.parse(encp.getProperty(k));
                } catch (ParseException ex) {
                    System.out.println("error: couldn't parse date: " + k + " : " + encp.getProperty(k));
                    System.exit(1);
                }
                encp.setProperty(k, enusPosixDateFormat.format(d));
            }
        }

        File outputFile = new File(outputFileName);
        try {
            // The type is narrowed to a byte; main limits it to 1 to 3, so the value is unchanged.
            encp.create(outputFile, (byte) type);
        } catch (FileNotFoundException ex) {
            System.out.println("error: " + ex);
            System.exit(1);
        } catch (IOException ex) {
            System.out.println("error: " + ex);
            System.exit(1);
        }
    }

    /**
     * Scans the arguments once, reading option values by lookahead, then dispatches. -p wins over
     * every other option and exits after printing; otherwise -o is required and a license is
     * created.
     */
    public static void main(String[] args) {
        String inputFile = "";
        String outputFile = "";
        int type = 1; // externally generated

        // Running with no arguments shows the usage and exits with status 0.
        if (args.length < 1) {
            usage();
            System.exit(0);
        }

        boolean printLicense = false;
        String printLicenseFile = "";

        Properties cmdLineProperties = new Properties();
        int days = 0;

        for (int i = 0; i < args.length; i++) {
            String val1 = null;
            String val2 = null;
            // val1 and val2 are the next one and two arguments, left null when the array ends
            // first, so each option can report a missing value instead of indexing past the end.
            if (i < args.length - 1) {
                val1 = args[i + 1];
            }
            if (i < args.length - 2) {
                val2 = args[i + 2];
            }
            if (args[i].equals("-p")) {
                if (val1 == null) {
                    System.out.println("error: license file not specified");
                    System.exit(1);
                }
                printLicense = true;
                printLicenseFile = val1;
                // Skips the consumed value so it is not read as an option.
                i++;
            } else if (args[i].equals("-d")) {
                if (val1 == null) {
                    System.out.println("error: input file not specified");
                    System.exit(1);
                }
                inputFile = val1;
                i++;
            } else if (args[i].equals("-o")) {
                if (val1 == null) {
                    System.out.println("error: output file not specified");
                    System.exit(1);
                }
                outputFile = val1;
                i++;
            } else if (args[i].equals("-t")) {
                if (val1 == null) {
                    System.out.println("error: type not specified");
                    System.exit(1);
                }
                try {
                    type = Integer.parseInt(args[i + 1]);
                } catch (NumberFormatException ex) {
                    System.out.println("error: invalid value specified for 'type': " + val1);
                    System.exit(1);
                }
                // Only types 1 to 3 pass, the header types printLicense recognizes.
                if (type < 1 || type > 3) {
                    System.out.println("error: invalid license type specified");
                    System.exit(1);
                }
                i++;
            } else if (args[i].equals("-prop")) {
                if (val1 == null || val2 == null) {
                    System.out.println("error: key and value not specified");
                    System.exit(1);
                }
                String key = val1;
                String value = val2;
                // A repeated -prop with the same key keeps the last value.
                cmdLineProperties.setProperty(key, value);
                // -prop consumes two values, so both are skipped.
                i += 2;
            } else if (args[i].equals("-days")) {
                if (val1 == null) {
                    System.out.println("error: value for days not specified");
                    System.exit(1);
                }
                try {
                    // Any integer is accepted here, because createLicense sets dates only when the
                    // count is above zero.
                    days = Integer.parseInt(val1);
                } catch (NumberFormatException ex) {
                    System.out.println("error: invalid value specified for 'days': " + val1);
                    System.exit(1);
                }
                i++;
            } else if (args[i].equals("-help")) {
                usage();
                System.exit(0);
            } else {
                System.out.println("error: unknown option " + args[i]);
                System.exit(1);
            }
        }

        // With -p set, the -d, -o, -t, -prop and -days options are parsed but ignored.
        if (printLicense) {
            try {
                printLicense(printLicenseFile);
            } catch (IOException ex) {
                System.err.println(ex);
                System.exit(1);
            }
            System.exit(0);
        }

        // -o is checked only for creation, after all options have been read.
        if (outputFile.isEmpty()) {
            System.out.println("error: output file not specified");
            System.exit(1);
        }
        createLicense(inputFile, outputFile, type, cmdLineProperties, days);
    }


    /**
     * Decides whether start-date and end-date must be present. A 'perpetual' or 'developer' value
     * of exactly 'true' (case-sensitive), or type 3, exempts the license and prints the reason;
     * anything else, including a missing key, returns true. For example, developer=True still
     * requires both dates.
     */
    static boolean needCheckExpire(EncryptedPropertiesMaker encp, int type) {
        String perpetualLicense = encp.getProperty("perpetual");
        String developerMode = encp.getProperty("developer");

        if (perpetualLicense != null && perpetualLicense.equals("true")) {
            System.out.println("Perpetual license. Pass date-check.");
            return false;
        }
        if (developerMode != null && developerMode.equals("true")) {
            System.out.println("Developer license. Pass date-check.");
            return false;
        }
        if (type == 3) {
            System.out.println("Auto-gen key. Pass date-check.");
            return false;
        }

        return true;
    }
}
