/*
 * Generates a 2048-bit ElGamal OpenPGP key pair and encrypts the file named by the first argument
 * to it with PgpUtils.encryptFile, writing NAME.pgp beside it. It then decrypts that file with
 * PgpUtils.decryptToLines and prints each recovered line.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.encoders.Base64;

import com.nordedex.pgp.PgpUtils;

/** Encrypts the file named on the command line to FILE.pgp for a new ElGamal key, then decrypts it and prints its lines. */
public class EncryptDecrypt {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", new BouncyCastleProvider());
        generator.initialize(2048);
        // A version 4 key packet tagged for ElGamal encryption, with the current time as its
        // creation time, which also feeds into the key ID.
        PGPKeyPair keyPair = new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, generator.generateKeyPair(), new Date());
        // Both keys are passed to PgpUtils as Base64 text of their raw packet encodings, not as
        // armored key rings.
        String keyString = Base64.toBase64String(keyPair.getPrivateKey().getPrivateKeyDataPacket().getEncoded());
        String publicKeyString = Base64.toBase64String(keyPair.getPublicKey().getPublicKeyPacket().getEncoded());
        long keyId = keyPair.getKeyID();

        // The first argument is required; running with none throws ArrayIndexOutOfBoundsException
        // here.
        File file = new File(args[0]);
        File encrypted = new File(args[0] + ".pgp");
        OutputStream out = new FileOutputStream(encrypted);
        PgpUtils.encryptFile(file, publicKeyString, out);
        // Closing flushes every encrypted byte to disk before the same file is opened for reading.
        out.close();

        List<String> lines = new ArrayList<String>();
        InputStream in = new FileInputStream(encrypted);
        // The key ID tells decryption which recipient's session key to unlock with the private
        // key.
        PgpUtils.decryptToLines(in, keyString, publicKeyString, keyId, lines);
        in.close();
        for (String line : lines) {
            System.out.println(line);
        }
    }
}
