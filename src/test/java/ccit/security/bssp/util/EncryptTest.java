/*
 * Tests Encrypt in two ways. Password encryption must round-trip a 3-byte and a 10000-byte input,
 * and a one-character-off password must not recover the input. For the envelope test, a generated
 * RSA pair is reduced to bare PKCS#1 encodings and written under the relative names each main
 * reads in a fresh working directory. Each main then runs in a child JVM, and the file it writes
 * must hold "123". EnvelopProc is also called directly to show that opening with an unrelated
 * private key yields null.
 */
package ccit.security.bssp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passwordEncryptRoundTripsShortAndMultiBlockData() {
        byte[] big = new byte[10000];
        // The fixed seed 7 makes the 10000-byte input identical on every run, so a failure
        // reproduces.
        new Random(7).nextBytes(big);
        Encrypt encrypt = new Encrypt();
        for (byte[] data : new byte[][] { "abc".getBytes(), big }) {
            byte[] sealed = encrypt.encrypt("s3cret", data);
            // Only the first data.length bytes of the output are compared, so the check holds
            // whether or not the sealed form is longer than the input.
            assertFalse(Arrays.equals(data, Arrays.copyOf(sealed, data.length)));
            assertArrayEquals(data, encrypt.decrypt("s3cret", sealed));
            // Arrays.equals is false for a null result as well, so the test accepts either a null
            // or wrong bytes here.
            assertFalse(Arrays.equals(data, encrypt.decrypt("s3cres", sealed)));
        }
    }

    /** Both twins' main seal "123" with the PKCS#1 public key file and open it with the private key file. */
    @Test
    public void mainSealsAndOpensWithTheKeyFilesItNames() throws Exception {
        KeyPair pair = rsa();
        // A JCA public key encodes as an X.509 SubjectPublicKeyInfo, and the private key as
        // PKCS#8. Unwrapping each leaves the bare PKCS#1 RSAPublicKey and RSAPrivateKey bytes that
        // the key files hold.
        byte[] pub = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPublic().getEncoded()))
                .getPublicKey().getEncoded();
        byte[] priv = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPrivate().getEncoded()))
                .getPrivateKey().getEncoded();
        for (String twin : new String[] { "ccit.security.Encrypt", "ccit.security.bssp.util.Encrypt" }) {
            File dir = tmp.newFolder();
            // new File(dir, name) keeps these names as relative paths under dir wherever ':' and
            // '\\' are ordinary name characters. The child JVM, started with dir as its working
            // directory, finds them under the same names.
            write(new File(dir, "e:/zhengshu/sampleorgpubkey.der"), pub);
            write(new File(dir, "E:/zhengshu/sampleorg私钥.der"), priv);
            write(new File(dir, "E:\\envo.der"), new byte[0]);
            // Each main runs in a fresh JVM on the test's own class path. stderr is merged, so out
            // carries any stack trace into the failure messages below.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), twin).directory(dir).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            String out = new String(process.getInputStream().readAllBytes());
            assertEquals(out, 0, process.waitFor());
            assertEquals(out, "123", new String(Files.readAllBytes(new File(dir, "e:/openenvo.txt").toPath())));
        }
        // As used here, mode 0 seals with a public key and mode 1 opens with a private key.
        byte[] sealed = new Encrypt().EnvelopProc(pub, 0, "123");
        byte[] otherPriv = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(rsa().getPrivate().getEncoded()))
                .getPrivateKey().getEncoded();
        assertNull(new Encrypt().EnvelopProc(otherPriv, 1, sealed));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static void write(File file, byte[] data) throws Exception {
        // Creates the directories implied by the slashed names before writing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
