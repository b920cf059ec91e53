/*
 * Round-trip and failure tests for PgpUtils, all sharing one ElGamal key pair built once before
 * any test. The encrypt helper writes plaintext to a temporary file and runs PgpUtils.encryptFile
 * into memory; decryptToBytes feeds the result to PgpUtils.decryptToStream. The tests check four
 * things: byte-exact round trips, armored input, appending to a caller's list, and the exception
 * type raised for each kind of bad input.
 */
package com.nordedex.pgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PgpUtilsTest {
    /**
     * Set once in makeKeys and read by every test, so all ciphertext in a run is addressed to this
     * one key.
     */
    private static PGPKeyPair keyPair;
    private static String keyString;
    private static String publicKeyString;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", new BouncyCastleProvider());
        generator.initialize(2048);
        keyPair = new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, generator.generateKeyPair(), new Date());
        keyString = Base64.toBase64String(keyPair.getPrivateKey().getPrivateKeyDataPacket().getEncoded());
        publicKeyString = Base64.toBase64String(keyPair.getPublicKey().getPublicKeyPacket().getEncoded());
    }

    private byte[] encrypt(byte[] plain) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PgpUtils.encryptFile(file, publicKeyString, out);
        return out.toByteArray();
    }

    /**
     * The key ID is a parameter so a test can pass one that matches no recipient.
     */
    private byte[] decryptToBytes(byte[] encrypted, long keyId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PgpUtils.decryptToStream(new ByteArrayInputStream(encrypted), keyString, publicKeyString, keyId, out);
        return out.toByteArray();
    }

    @Test
    public void encryptFileThenDecryptToStreamGivesBackTheBytes() throws Exception {
        byte[] plain = new byte[200000];
        // A seeded generator gives the same 200000 bytes on every run, so a failure can be
        // reproduced.
        new Random(1).nextBytes(plain);
        assertArrayEquals(plain, decryptToBytes(encrypt(plain), keyPair.getKeyID()));

        // An output that fails once BZIP2 emits its first block, while the file is still read.
        File file = folder.newFile();
        // One MiB of random bytes, so the compressed output passes the 4096-byte limit long before
        // the whole file has been read.
        byte[] large = new byte[1 << 20];
        new Random(2).nextBytes(large);
        Files.write(file.toPath(), large);
        try {
            PgpUtils.encryptFile(file, publicKeyString, new OutputStream() {
                private int count;

                @Override
                public void write(int b) throws IOException {
                    if (++count > 4096) {
                        throw new IOException("disk full");
                    }
                }
            });
            fail("a failing output was not reported");
        } catch (IOException expected) {
        }
        // Lists the process's open descriptors (this works only where /proc exists) and asserts
        // none still points at the input file, so encryptFile must have closed it after the write
        // failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalFile(), fd.getCanonicalFile());
        }
    }

    @Test
    public void decryptToLinesAppendsToTheCallersList() throws Exception {
        // The list starts with an entry, so the assertion shows that existing items stay first and
        // each decrypted line is added after them. The trailing newline produces no empty final
        // entry.
        List<String> lines = new ArrayList<String>(Arrays.asList("kept"));
        byte[] encrypted = encrypt("first\nsecond\n".getBytes("UTF-8"));
        PgpUtils.decryptToLines(new ByteArrayInputStream(encrypted), keyString, publicKeyString, keyPair.getKeyID(), lines);
        assertEquals(Arrays.asList("kept", "first", "second"), lines);
    }

    @Test
    public void decryptReadsArmoredInput() throws Exception {
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        ArmoredOutputStream armorOut = new ArmoredOutputStream(armored);
        armorOut.write(encrypt("armored text".getBytes("UTF-8")));
        // Closing writes the armor footer; without it the armored text would be incomplete when
        // read back.
        armorOut.close();
        InputStream in = PgpUtils.decrypt(new ByteArrayInputStream(armored.toByteArray()), keyString, publicKeyString, keyPair.getKeyID());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Reads the returned stream byte by byte until read returns -1.
        for (int b; (b = in.read()) >= 0; ) {
            plain.write(b);
        }
        assertEquals("armored text", plain.toString("UTF-8"));
    }

    @Test
    public void decryptRefusesWrongKeyMissingDataAndUnprotectedData() throws Exception {
        try {
            // Adding one gives an ID that differs from the only recipient's, even when it wraps at
            // Long.MAX_VALUE, so decryption must throw IllegalArgumentException.
            decryptToBytes(encrypt(new byte[10]), keyPair.getKeyID() + 1);
            fail("a key id that matches no recipient was accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty input contains no encrypted data packet; the expected failure is
            // IOException.
            decryptToBytes(new byte[0], keyPair.getKeyID());
            fail("input without encrypted data was accepted");
        } catch (IOException expected) {
        }
        BcPGPDataEncryptorBuilder builder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_128);
        // Builds AES-128 data for the same key but with no integrity packet, which decryption must
        // refuse with PGPException.
        builder.setWithIntegrityPacket(false);
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(builder);
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(keyPair.getPublicKey()));
        ByteArrayOutputStream unprotected = new ByteArrayOutputStream();
        // Passing a 1024-byte buffer makes the generator write the data as partial-length packets.
        OutputStream encryptOut = generator.open(unprotected, new byte[1 << 10]);
        encryptOut.write(new byte[10]);
        encryptOut.close();
        try {
            decryptToBytes(unprotected.toByteArray(), keyPair.getKeyID());
            fail("data without an integrity packet was accepted");
        } catch (PGPException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void decryptFailsAtTheEndWhenTheIntegrityPacketIsChanged() throws Exception {
        byte[] encrypted = encrypt("some text".getBytes("UTF-8"));
        // Flipping the low bit of the fifth byte from the end changes the ciphertext of the
        // trailing integrity packet. The test expects the IOException only once decryption reaches
        // the end of the data.
        encrypted[encrypted.length - 5] ^= 1;
        decryptToBytes(encrypted, keyPair.getKeyID());
    }
}
