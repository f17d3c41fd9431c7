/*
 * Properties whose file form is a two-byte header followed by a PGP-encrypted body. load reads the
 * header, picks a private key by the type byte, and parses the decrypted stream. writeEncrypted
 * stores the properties, encrypts them for a public key, and writes the header before the
 * ciphertext. autoGenKey fills in evaluation entries and writes them with type 2 and autoPubKey,
 * so the result loads through autoPrivKey.
 */
package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;

public class EncryptedProperties extends Properties {

    public InputStream pubKey;
    public InputStream privKey;
    public InputStream autoPubKey;
    public InputStream autoPrivKey;
    public char[] pass;

    EncryptedProperties(InputStream pubKey, InputStream privKey, InputStream autoPubKey, InputStream autoPrivKey, char[] pass) {
        this.pubKey = pubKey;
        this.privKey = privKey;
        this.autoPubKey = autoPubKey;
        this.autoPrivKey = autoPrivKey;
        this.pass = pass;

        // Registers the BouncyCastle provider each time an instance is built; Security.addProvider
        // ignores a provider that is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public void load(InputStream inStream) throws IOException {

        byte buffer[] = new byte[2];
        InputStream pkeyStream = null;

        // Fewer than two bytes from the first read rejects the stream before any decryption.
        if (inStream.read(buffer) != 2) {
            throw(new IOException("load license: invalid length"));
        }

        if (buffer[0] != 0x0a) {
            throw(new IOException("invalid license file"));
        }

        // Type byte 1 selects privKey and 2 selects autoPrivKey, matching the type given to
        // writeEncrypted; any other value fails.
        if (buffer[1] == 1) {
            pkeyStream = privKey;
        }
        else if (buffer[1] == 2) {
            pkeyStream = autoPrivKey;
        }
        else {
            throw(new IOException("invalid license type: " + buffer[1]));
        }

        try {
            // The bytes after the header are decrypted with the chosen key and pass, then parsed
            // as ordinary properties text.
            super.load(KeyBasedFileProcessor.decryptStream(inStream, pkeyStream, pass));
        } catch (NoSuchProviderException ex) {
            throw(new IOException("no such provider: " + ex));
        }
    }

    public void autoGenKey(File outFile) throws FileNotFoundException, IOException {

        Locale dateLocale = new Locale("en", "US", "POSIX");
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", dateLocale);

        // Evaluation entries: the current OS user as customer name, and a start date formatted to
        // the minute in a fixed US locale.
        setProperty("customer-name", System.getProperty("user.name"));
        setProperty("customer-serial", "Evaluation");
        setProperty("evaluation", "true");
        setProperty("start-date", dateFormat.format(now));
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // end-date is 90 calendar days after start-date at the same time of day, so a start at
        // 09:30 gives an end 90 days later at 09:30.
        c.add(Calendar.DATE, 90);
        setProperty("end-date", dateFormat.format(c.getTime()));

        writeEncrypted(outFile, (byte) 0x02, this.autoPubKey);
    }

    /**
     * Writes the header 0x0a and type to outFile, then the stored properties encrypted for encKey.
     * The temp files are removed, also when the encryption fails.
     */
    protected void writeEncrypted(File outFile, byte type, InputStream encKey) throws FileNotFoundException, IOException {

        File plainFile = File.createTempFile("xds-plain", ".tmp");
        File encryptedPropertiesFile = File.createTempFile("xds-enc", ".tmp");
        try {
            FileOutputStream plainStream = new FileOutputStream(plainFile);
            this.store(plainStream, "");
            plainStream.close();

            try {
                KeyBasedFileProcessor.encryptFile(encryptedPropertiesFile.getAbsolutePath(),
                                                  plainFile.getAbsolutePath(),
                                                  encKey, false, false);
            } catch (NoSuchProviderException ex) {
                throw(new IOException("no such provider (enc): " + ex));
            } catch (PGPException ex) {
                throw(new IOException("PGPException (enc): " + ex));
            }

            // The header goes first so load can read these two bytes before handing the rest to
            // decryption.
            byte[] magicBuffer = { 0x0a, type };
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(magicBuffer);
            Files.copy(encryptedPropertiesFile.toPath(), fos);
            fos.close();
        } finally {
            plainFile.delete();
            encryptedPropertiesFile.delete();
        }
    }
}
