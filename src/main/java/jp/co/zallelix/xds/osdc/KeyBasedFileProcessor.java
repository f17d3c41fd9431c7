/*
 * Encrypts and decrypts OpenPGP messages with Bouncy Castle. decryptStream accepts an armored or
 * binary message and finds the first public-key encrypted part whose key ID is in the given secret
 * key ring. It unlocks that key with the pass phrase and returns the literal data held in memory.
 * encryptFile picks the first encryption-capable public key of a ring and writes the input file as
 * ZIP-compressed literal data. The data goes inside an AES-256 encrypted packet, optionally
 * armored. The two methods fit together: decryptStream opens exactly the compressed-then-literal
 * layering that encryptFile writes.
 */
package jp.co.zallelix.xds.osdc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP public key encryption of files and decryption of streams, through the "BC" provider that
 * EncryptedProperties registers.
 */
public class KeyBasedFileProcessor {

    /**
     * Returns the literal data of the encrypted message in, decrypted with the secret key from
     * keyIn that matches it. A PGP failure is an IOException.
     */
    static InputStream decryptStream(InputStream in, InputStream keyIn, char[] passwd) throws IOException, NoSuchProviderException {
        try {
            // getDecoderStream detects ASCII armor and strips it, so armored and binary messages
            // both reach the object factory the same way.
            JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in));
            Object o = pgpF.nextObject();
            // the first object might be a PGP marker packet
            if (o != null && !(o instanceof PGPEncryptedDataList)) {
                o = pgpF.nextObject();
            }
            // At most one leading object is skipped. A message with two objects before its
            // encrypted data list ends here, as does an empty stream, where o stays null.
            if (!(o instanceof PGPEncryptedDataList)) {
                throw(new IOException("no encrypted data found"));
            }

            // The secret key ring is read only once the message is known to hold encrypted data,
            // so keyIn is untouched when an earlier check fails.
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(keyIn), new JcaKeyFingerprintCalculator());

            PGPPrivateKey sKey = null;
            PGPPublicKeyEncryptedData pbe = null;
            Iterator<?> it = ((PGPEncryptedDataList) o).getEncryptedDataObjects();
            // The loop stops at the first part whose key ID is in the ring, and skips parts of
            // other kinds. A PGPException from extractPrivateKey ends the whole call instead of
            // trying the next part.
            while (sKey == null && it.hasNext()) {
                Object data = it.next();
                if (!(data instanceof PGPPublicKeyEncryptedData)) {
                    continue;
                }
                pbe = (PGPPublicKeyEncryptedData) data;
                PGPSecretKey secretKey = pgpSec.getSecretKey(pbe.getKeyID());
                if (secretKey != null) {
                    sKey = secretKey.extractPrivateKey(
                            new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(passwd));
                }
            }
            // Past this check pbe is the part sKey was built for, because the loop stops right
            // after sKey is set.
            if (sKey == null) {
                throw(new IOException("secret key for message not found"));
            }

            InputStream clear = pbe.getDataStream(
                    new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(sKey));
            // The decrypted stream holds either a compressed packet, as encryptFile writes, or the
            // literal data directly. Only one layer of compression is opened.
            Object message = new JcaPGPObjectFactory(clear).nextObject();
            if (message instanceof PGPCompressedData) {
                message = new JcaPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
            }
            if (!(message instanceof PGPLiteralData)) {
                throw(new IOException("encrypted message doesn't hold literal data"));
            }

            // The plain text is read to its end before verify, because the integrity packet can
            // only be checked once the data stream is fully consumed. A message failing the check
            // is read into memory but never returned.
            byte[] plain = ((PGPLiteralData) message).getInputStream().readAllBytes();
            // A part without an integrity packet skips the check and is returned as read.
            if (pbe.isIntegrityProtected() && !pbe.verify()) {
                throw(new IOException("message failed integrity check"));
            }
            return new ByteArrayInputStream(plain);
        } catch (PGPException ex) {
            // Only the text of the PGPException is carried into the IOException message.
            throw(new IOException("PGPException (dec): " + ex));
        }
    }

    /**
     * Encrypts inputFileName for the first encryption key found in encKey and writes
     * outputFileName.
     */
    static void encryptFile(String outputFileName, String inputFileName, InputStream encKey, boolean armor, boolean withIntegrityCheck) throws IOException, NoSuchProviderException, PGPException {
        // Rings and their keys are walked in collection order, and the first key whose
        // isEncryptionKey is true is used.
        PGPPublicKey key = null;
        PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(encKey), new JcaKeyFingerprintCalculator());
        Iterator<PGPPublicKeyRing> rings = pgpPub.getKeyRings();
        while (key == null && rings.hasNext()) {
            Iterator<PGPPublicKey> keys = rings.next().getPublicKeys();
            while (key == null && keys.hasNext()) {
                PGPPublicKey k = keys.next();
                if (k.isEncryptionKey()) {
                    key = k;
                }
            }
        }
        // Unlike in decryptStream, this PGPException reaches the caller as is. No output file
        // exists yet at this point.
        if (key == null) {
            throw(new PGPException("no encryption key found in key ring"));
        }

        // From here the output file exists. The finally block closes it through any armor wrapper,
        // also when encryption fails partway.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFileName));
        try {
            if (armor) {
                out = new ArmoredOutputStream(out);
            }

            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                    new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(withIntegrityCheck)
                            .setSecureRandom(new SecureRandom())
                            .setProvider("BC"));
            encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider("BC"));

            // 1 << 16 is a 65536-byte buffer. Given a buffer, open writes the packet in pieces and
            // does not need the total length in advance.
            OutputStream encOut = encGen.open(out, new byte[1 << 16]);
            PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            // writeFileToLiteralData takes the name and modification time for the literal packet
            // from the File itself.
            PGPUtil.writeFileToLiteralData(comData.open(encOut), PGPLiteralData.BINARY, new File(inputFileName));
            // Closing the compressor before the encryptor finishes each inner packet before the
            // one around it. The armor and the file are closed afterwards in the finally block.
            comData.close();
            encOut.close();
        } finally {
            out.close();
        }
    }
}
