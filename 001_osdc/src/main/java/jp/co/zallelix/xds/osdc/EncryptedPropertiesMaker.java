package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchProviderException;

import org.bouncycastle.openpgp.PGPException;

/**
 * Writes the stored properties as a license file that EncryptedProperties.load reads back.
 */
public class EncryptedPropertiesMaker extends EncryptedProperties {

    EncryptedPropertiesMaker(InputStream pubKey, InputStream privKey, InputStream autoPubKey, InputStream autoPrivKey, char[] pass) {
        super(pubKey, privKey, autoPubKey, autoPrivKey, pass);
    }

    /**
     * The header is OsdcCommon.MAGIC_LICENSE and the type; type 1 is encrypted for pubKey, any
     * other type for autoPubKey. Nothing is written to outFile when the encryption fails.
     */
    public void create(File outFile, byte type) throws FileNotFoundException, IOException {

        File plainFile = File.createTempFile("xds-plain", ".tmp");
        File encryptedPropertiesFile = File.createTempFile("xds-enc", ".tmp");
        try {
            FileOutputStream plainStream = new FileOutputStream(plainFile);
            this.store(plainStream, "");
            plainStream.close();

            InputStream encKey = (type == OsdcCommon.MAGIC_LICENSE_EXTERNAL) ? this.pubKey : this.autoPubKey;
            try {
                KeyBasedFileProcessor.encryptFile(encryptedPropertiesFile.getAbsolutePath(),
                                                  plainFile.getAbsolutePath(),
                                                  encKey, false, false);
            } catch (NoSuchProviderException ex) {
                throw(new IOException("no such provider (enc): " + ex));
            } catch (PGPException ex) {
                throw(new IOException("PGPException (enc): " + ex));
            }

            byte[] magicBuffer = { OsdcCommon.MAGIC_LICENSE, type };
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
