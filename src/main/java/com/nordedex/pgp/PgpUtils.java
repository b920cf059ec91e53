package com.nordedex.pgp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.ElGamalSecretBCPGKey;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.util.encoders.Base64;

public class PgpUtils {
    private static final int BUFFER_SIZE = 1 << 16;

    private static final SecureRandom random;

    private static final KeyFingerPrintCalculator fingerprintCalculator = new JcaKeyFingerprintCalculator();

    static {
        // Registration is process-wide. Security.addProvider does nothing if a provider with the
        // same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        SecureRandom localRandom;
        try {
            // This non-blocking native generator exists only on some platforms; elsewhere the
            // lookup throws and the fallbacks below are used.
            localRandom = SecureRandom.getInstance("NATIVEPRNGNONBLOCKING");
        } catch (NoSuchAlgorithmException e) {
            // Fall back to an alternative method of obtaining a random number generator
            try {
                localRandom = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e2) {
                // Fall back to the default implementation
                localRandom = new SecureRandom();
            }
        }

        random = localRandom;

        // this seeds the random number generator from another thread to avoid blocking this one
        Thread initializerThread = new Thread("RandomInitializer"){
            @Override
            public void run() {
                // Drawing a single byte forces the generator to seed itself.
                random.nextBytes(new byte[1]);
            }
        };
        // The static initializer does not wait for this thread, so class loading is not held up
        // while the generator seeds itself.
        initializerThread.start();
    }

    /**
     * Encrypts <code>file</code>, writing the result to the OutputStream <code>out</code>.  The output is
     * integrity-protected and compressed, and can be decrypted
     * with the private key corresponding to the public key provided in <code>publicKeyString</code>.
     *
     * @param file the file to encrypt
     * @param publicKeyString the string representation of the public key for the recipient
     * @param out the stream to write the encrypted bytes to
     */
    public static void encryptFile(File file, String publicKeyString, OutputStream out) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException {

        PGPPublicKey publicKey = loadPublicKey(publicKeyString);
        BcPGPDataEncryptorBuilder encryptorBuilder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_128);
        // decrypt() rejects data without integrity protection, so this flag is needed for output
        // meant to be read back there.
        encryptorBuilder.setWithIntegrityPacket(true);
        encryptorBuilder.setSecureRandom(random);

        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(encryptorBuilder);
        encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));

        // Buffered open emits partial-length packets of BUFFER_SIZE (1 << 16 = 65536) bytes.
        // Partial body lengths must be powers of two.
        OutputStream encryptOut = encGen.open(out, new byte[BUFFER_SIZE]);

        PGPCompressedDataGenerator compGen = new PGPCompressedDataGenerator(PGPCompressedData.BZIP2);
        BCPGOutputStream compressedOut = new BCPGOutputStream(compGen.open(encryptOut));

        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        // BINARY keeps the file's bytes unchanged, with no line-ending conversion.
        OutputStream pOut = lData.open(compressedOut, PGPLiteralData.BINARY, file);

        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[BUFFER_SIZE];
        int len;

        try {
            while ((len = in.read(buf)) > -1) {
                pOut.write(buf, 0, len);
            }
        } finally {
            in.close();
        }

        // Close from the innermost layer outwards: literal data, then compression, then
        // encryption. Each close writes that layer's trailer, and the outer layers need the inner
        // trailers already written.
        pOut.close();
        lData.close();
        compGen.close();
        encGen.close();
    }

    private static PGPPublicKey loadPublicKey(String publicKeyString) throws IOException, PGPException {
        // The key string is a Base64-encoded public key packet; read the packet directly.
        final byte[] keyData = Base64.decode(publicKeyString);
        BCPGInputStream publicKeyStream = new BCPGInputStream(new ByteArrayInputStream(keyData));
        // The first packet must be a public key packet; anything else fails this cast with a
        // ClassCastException.
        PublicKeyPacket packet = (PublicKeyPacket)publicKeyStream.readPacket();
        publicKeyStream.close();

        return new PGPPublicKey(packet, fingerprintCalculator);
    }

    /**
     * Uses an ElGamal secret key and its public key packet to decrypt a stream of bytes.
     *
     * @param in the source stream to decrypt
     * @param keyString the string representation of the secret key to decrypt with
     * @param publicKeyString the string representation of the matching public key
     * @param keyId the id of the key to use to decrypt the stream
     * @return an input stream
     * @throws IOException if there is a problem reading the key string
     * @throws PGPException if the stream can not be decrypted
     */
    public static InputStream decrypt(InputStream in, String keyString, String publicKeyString, long keyId) throws IOException, PGPException {

        //in must be a decoder stream as it first checks to see if the stream is a ASCIIArmored stream
        //or a binary stream
        in = PGPUtil.getDecoderStream(in);
        PGPObjectFactory pgpF = new PGPObjectFactory(in, fingerprintCalculator);
        PGPEncryptedDataList enc;

        Object o = pgpF.nextObject();

        //the first object might be a PGP marker packet.
        if (o instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList) o;
        } else {
            // Skips at most one leading object, such as a marker packet. If the stream ends there,
            // enc is null and the check below reports it.
            enc = (PGPEncryptedDataList) pgpF.nextObject();
        }
        if(enc == null) {
            throw new IOException("File is not properly encrypted or not with proper key");
        }

        //iterate over the key packets to find the proper keyId

        Iterator it = enc.getEncryptedDataObjects();
        PGPPublicKeyEncryptedData publicKeyEncryptedData = null;

        boolean keyFound = false;
        // Stops at the first entry whose key id matches. If no entry matches, the error is an
        // IllegalArgumentException rather than a PGPException.
        while (!keyFound && it.hasNext()) {
            publicKeyEncryptedData = (PGPPublicKeyEncryptedData) it.next();
            if(publicKeyEncryptedData.getKeyID() == keyId) {
                keyFound = true;
            }
        }

        if (!keyFound) {
            throw new IllegalArgumentException("File is not encrypted with proper key");
        }

        // Unprotected data is refused before any key material is parsed.
        if (!publicKeyEncryptedData.isIntegrityProtected()) {
            throw new PGPException("Encrypted data is not integrity protected.");
        }


        //code assumes here that the secret key is an ElGamal key.
        final byte[] keyData = Base64.decode(keyString);
        BCPGInputStream privateKeyStream = new BCPGInputStream(new ByteArrayInputStream(keyData));
        ElGamalSecretBCPGKey elGamalSecretBCPGKey = new ElGamalSecretBCPGKey(privateKeyStream);
        privateKeyStream.close();


        final byte[] publicKeyData = Base64.decode(publicKeyString);
        BCPGInputStream publicKeyStream = new BCPGInputStream(new ByteArrayInputStream(publicKeyData));
        // This public packet is paired with the ElGamal secret parts, so it must belong to the
        // same key as keyString.
        PublicKeyPacket publicKeyPacket = (PublicKeyPacket)publicKeyStream.readPacket();
        publicKeyStream.close();

        PGPPrivateKey pgpPrivateKey = new PGPPrivateKey(keyId, publicKeyPacket, elGamalSecretBCPGKey);

        //this code does NOT support a passphrase on the key.
        InputStream dataStream = publicKeyEncryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(pgpPrivateKey));
        PGPObjectFactory plainFact = new PGPObjectFactory(dataStream, fingerprintCalculator);

        Object message = plainFact.nextObject();

        // Compression is optional, and only one compressed layer is unwrapped.
        if (message instanceof PGPCompressedData) {
            PGPCompressedData cData = (PGPCompressedData) message;
            PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), fingerprintCalculator);

            message = pgpFact.nextObject();
        }

        if (message instanceof PGPLiteralData) {
            PGPLiteralData ld = (PGPLiteralData) message;

            // The returned stream carries the integrity check, so closing it early skips
            // verification entirely.
            return integrityCheckedStream(ld.getInputStream(), publicKeyEncryptedData);
        } else if (message instanceof PGPOnePassSignatureList) {
            throw new PGPException("Encrypted message contains a signed message - not literal data.");
        } else {
            throw new PGPException("Message is not a simple encrypted file - type unknown.");
        }

    }

    /**
     * Integrity is only checked once the wrapped stream reports end of data, so bytes returned
     * before that are unverified. Callers must read to the end and treat a late IOException as
     * rejecting everything already read.
     */
    private static InputStream integrityCheckedStream(InputStream in, final PGPPublicKeyEncryptedData encryptedData) {
        return new FilterInputStream(in) {
            private boolean verified;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b < 0) {
                    checkIntegrity();
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) {
                    checkIntegrity();
                }
                return n;
            }

            private void checkIntegrity() throws IOException {
                // Repeated end-of-stream reads would otherwise call verify() again; the flag makes
                // the check run only once after it passes.
                if (verified) {
                    return;
                }
                try {
                    if (!encryptedData.verify()) {
                        throw new IOException("Encrypted data failed integrity check");
                    }
                } catch (PGPException e) {
                    throw new IOException("Encrypted data failed integrity check", e);
                }
                verified = true;
            }
        };
    }

    public static void decryptToLines(InputStream encryptedIn, String keyString, String publicKeyString, long keyId, List<String> lines) throws IOException, PGPException {
        InputStream decryptedIn = decrypt(encryptedIn, keyString, publicKeyString, keyId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(decryptedIn));
        String line;
        // Lines are appended to the caller's list, which is not cleared first. If the integrity
        // check fails at end of stream, the lines already added stay in the list.
        while((line= reader.readLine()) != null) {
            lines.add(line);
        }

    }

    /**
     * Decrypts <code>encryptedIn</code>, writing it to out.
     *
     * @param encryptedIn the stream to decrypt
     * @param keyString the key to use to decrypt <code>encryptedIn</code>
     * @param publicKeyString the string representation of the matching public key
     * @param keyId the id of the key needed to decrypt
     * @param out the OutputStream where the decrypted data will be written
     * @throws IOException  if the key string can not be read or the inputstream can not be read
     * @throws PGPException if the inputstream can not be decrypted
     */
    public static void decryptToStream(InputStream encryptedIn, String keyString, String publicKeyString, long keyId, OutputStream out) throws IOException, PGPException {
        InputStream decryptedIn = decrypt(encryptedIn, keyString, publicKeyString, keyId);
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        // Decrypted bytes reach out before the final integrity check. A failure surfaces as an
        // IOException after some output has already been written.
        while ((len = decryptedIn.read(buf)) > -1) {
            out.write(buf, 0, len);
        }

    }

}
