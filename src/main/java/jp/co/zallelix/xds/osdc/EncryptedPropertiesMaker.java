package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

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
        // A file written with any type other than 1 or 2 is encrypted for autoPubKey but is
        // rejected by load before decryption.
        writeEncrypted(outFile, type, (type == OsdcCommon.MAGIC_LICENSE_EXTERNAL) ? this.pubKey : this.autoPubKey);
    }
}
