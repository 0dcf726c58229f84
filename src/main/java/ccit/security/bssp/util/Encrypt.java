/*
 * Encrypts and decrypts bytes with the IDEA block cipher in ECB mode and seals a random IDEA key
 * in an RSA envelope. The byte-key encrypt and decrypt turn their key into a 16-byte IDEA key with
 * MD5. They then cut the data into 4096-byte chunks marked FIRST, MID, LAST or ONLY, padding only
 * the final one. Each chunk is length-checked, padded or unpadded, and run block by block through
 * cip with subkeys expanded from that key. Password methods derive their key by repeated
 * digesting, and EnvelopProc seals with a DER RSA public key or opens with a DER RSA private key.
 */
package ccit.security.bssp.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class Encrypt {

    /**
     * Modulus 2^16+1 of IDEA multiplication; inv finds inverses modulo this value.
     */
    private static int maxim = 65537;
    private static char ENC_MSG_LAST_ECB = 's';

    /**
     * Chunk positions passed as status; dec_message_da and enc_message_da switch on the same
     * literal values 1 to 4. FIRST and MID chunks must be exactly 4096 bytes and are not padded;
     * LAST and ONLY chunks hold at most 4096 bytes and carry the padding.
     */
    private static int FIRST = 1;
    private static int MID = 2;
    private static int LAST = 3;
    private static int ONLY = 4;

    /**
     * Twice this value (4096) is the chunk size, and a quarter of it (512) is the number of 8-byte
     * blocks in a full chunk.
     */
    private static int MAX_TEXT_LEN = 2048; //IDEA every 8 bytes cipher plaintext into 8 bytes ciphertext
    /**
     * Chunk size used by CSP_DAEncrypt and CSP_DADecrypt; equal to MAX_TEXT_LEN * 2.
     */
    private static int MAX_BLOCK_LEN = 4096;

    /**
     * Mode selectors for EnvelopProc: SEAL encrypts with a public key, OPEN decrypts with a
     * private key.
     */
    private static int OPEN = 1;
    private static int SEAL = 0;


    /**
     * Derives a key from the password with CreateKeyFromPassword and decrypts with it, so the same
     * password must have been used to encrypt.
     */
    public byte[] decrypt(String password, byte[] indata) {

        byte[] key = CreateKeyFromPassword(password);
        byte[] result = decrypt(key, indata);

        return result;
    }


    /**
     * Converts indata with the platform default charset before decrypting.
     */
    protected byte[] decrypt(String password, String indata) {
        byte[] result = decrypt(password, indata.getBytes());
        return result;
    }

    /**
     * Password form of encrypt; the derived key is hashed again with MD5 inside encrypt(byte[],
     * byte[]).
     */
    public byte[] encrypt(String password, byte[] indata) {

        byte[] key = CreateKeyFromPassword(password);
        byte[] result = encrypt(key, indata);
        return result;
    }

    /**
     * Converts indata with the platform default charset, so the decrypting side must use the same
     * charset to get the same text back.
     */
    protected byte[] encrypt(String password, String indata) {

        byte[] result = encrypt(password, indata.getBytes());
        return result;
    }

    /**
     *字节对转换为16位字
     */

    private char[] idea_uchar_to_ushort(byte[] indata) {

        // Packs each pair of bytes big-endian into one 16-bit char, e.g. 0x12, 0xAB becomes
        // 0x12AB; an odd last byte is dropped because j rounds down.
        int k = 0;
        int j = indata.length / 2;
        int t_temp = 0;

        char t_temp1 = 0;
        char t_temp2 = 0;
        char[] outdata = new char[j];

        for (int i = 0; i < j; i++) {
            t_temp1 = ((char) indata[k]);
            // Casting a negative byte sign-extends it, but shifting by 8 and casting to char
            // discards those extra high bits, leaving only the byte in the top half.
            t_temp1 = (char) (t_temp1 << 8);

            t_temp2 = ((char) indata[k + 1]);
            // Masking undoes the sign extension so the low half holds just the byte.
            t_temp2 &= 0xff;
            t_temp = t_temp1 + (int) t_temp2;

            outdata[i] = (char) t_temp;
            k += 2;
        }

        return outdata;
    }

    /**
     *16位字转换为字节对
     */

    private byte[] idea_ushort_to_uchar(char[] indata) {

        // Splits each char big-endian into two bytes, the inverse of idea_uchar_to_ushort.
        int k = 0;
        int j = indata.length;

        byte[] outdata = new byte[j * 2];

        for (int i = 0; i < j; i++) {
            outdata[k++] = (byte) (indata[i] / 256);
            outdata[k++] = (byte) (indata[i]);
        }

        return outdata;
    }


    /**
     *IDEA生成子密钥
     */


    private byte[] gen_i_enckey(byte[] inkey) {

        // Expands a 16-byte key into the IDEA encryption schedule; any other length returns null.
        // The first 8 words are the key itself, and each later group of 8 is the previous group
        // rotated left by 25 bits. This gives 56 words, of which cip uses the first 52, returned
        // as 112 bytes.
        char[] t_enckey = new char[56];
        char[] t_inkey;
        int i = 0, k = 0;

        if (inkey.length == 16) {
            t_inkey = idea_uchar_to_ushort(inkey);
        } else {
            return null;
        }

        for (i = 0; i < 8; i++) {
            t_enckey[k++] = t_inkey[i];
        }

        for (i = 0; i < 6; i++) {
            // Rotating 128 bits left by 25 is a one-word shift plus 9 bits. So word j of the new
            // group takes the low 7 bits of word j+1 shifted up by 9 and the top 9 bits of word
            // j+2; the cast to char discards bits above 16.
            t_enckey[k] = (char) (t_enckey[i * 8 + 1] << 9 | t_enckey[i * 8 + 2] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 2] << 9 | t_enckey[i * 8 + 3] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 3] << 9 | t_enckey[i * 8 + 4] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 4] << 9 | t_enckey[i * 8 + 5] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 5] << 9 | t_enckey[i * 8 + 6] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 6] << 9 | t_enckey[i * 8 + 7] >> 7);
            k++;

            // The last two words of the group wrap around to words 0 and 1.
            t_enckey[k] = (char) (t_enckey[i * 8 + 7] << 9 | t_enckey[i * 8 + 0] >> 7);
            k++;

            t_enckey[k] = (char) (t_enckey[i * 8 + 0] << 9 | t_enckey[i * 8 + 1] >> 7);
            k++;

        }

        return idea_ushort_to_uchar(t_enckey);
    }

    /**
     * Returns the inverse of xin modulo 65537 with the extended Euclidean algorithm; input 0
     * stands for 65536, which is its own inverse, so 0 maps to 0.
     */
    private char inv(char xin) {
        char result;

        if (xin == 0) {
            result = 0;
        } else {
            int x = maxim;
            int y = (int) xin;
            int t0 = 0;
            int t1 = 1;
            int q;

            do {

                // Example for xin = 2: the first step gives q = 32768, remainder 1 and t1 =
                // -32768. The next remainder is 0, so t1 becomes -32768 + 65537 = 32769, and 2 *
                // 32769 = 65538 is 1 modulo 65537.
                q = x / y;
                int z = x % y;

                if (z == 0) {
                    // t1 may end negative; adding the modulus brings it into range before the cast
                    // to char.
                    if (t1 < 0) {
                        t1 += maxim;
                    }
                    break;
                }

                x = y;
                y = z;
                z = t1;
                t1 = t0 - q * t1;
                t0 = z;

            }
            while (true);

            result = (char) t1;

        }
        return result;

    }

    /**
     *IDEA生成解密子密钥
     */

    private byte[] gen_i_deckey(byte[] enckey) {
        // Builds the 52-word decryption schedule by walking the encryption rounds backwards.
        // Multiplicative keys become inverses through inv, additive keys become their negatives
        // modulo 65536, and each round's two multiply-add keys come from the round before it. Only
        // words 0 to 51 of the input are read.
        char[] t_deckey;
        char pos = 0;
        char round;
        char[] t_enckey;

        pos = 1;

        t_deckey = new char[52];

        t_enckey = idea_uchar_to_ushort(enckey);

        t_deckey[0] = inv(t_enckey[48]);

        // Subtracting from 0 and casting to char gives the additive inverse modulo 65536, e.g. 1
        // becomes 0xFFFF.
        t_deckey[pos++] = (char) (0 - t_enckey[49]);
        t_deckey[pos++] = (char) (0 - t_enckey[50]);
        t_deckey[pos++] = inv(t_enckey[51]);
        // Keys 46 and 47 are the multiply-add keys of the last encryption round.
        t_deckey[pos++] = t_enckey[46];
        t_deckey[pos++] = t_enckey[47];

        round = 0;

        for (; round < 6; round++) {
            // Middle rounds swap the two additive keys (4 before 3) because cip swaps x2 and x3
            // between rounds; the first and last groups are not swapped because the output
            // transform undoes that swap. For round 0 the base is 40, so this reads keys 42, 44,
            // 43, 45, then 40 and 41.
            t_deckey[pos++] = inv(t_enckey[40 - round * 6 + 2]);
            t_deckey[pos++] = (char) (0 - t_enckey[40 - round * 6 + 4]);
            t_deckey[pos++] = (char) (0 - t_enckey[40 - round * 6 + 3]);
            t_deckey[pos++] = inv(t_enckey[40 - round * 6 + 5]);
            t_deckey[pos++] = t_enckey[40 - round * 6 + 0];
            t_deckey[pos++] = t_enckey[40 - round * 6 + 1];
        }

        // The last full decryption round uses the input keys of encryption round 1 and the
        // multiply-add keys of round 0; the final four words invert the first round's input keys.
        t_deckey[pos++] = inv(t_enckey[6]);
        t_deckey[pos++] = (char) (0 - t_enckey[8]);
        t_deckey[pos++] = (char) (0 - t_enckey[7]);
        t_deckey[pos++] = inv(t_enckey[9]);
        t_deckey[pos++] = t_enckey[4];
        t_deckey[pos++] = t_enckey[5];
        t_deckey[pos++] = inv(t_enckey[0]);
        t_deckey[pos++] = (char) (0 - t_enckey[1]);
        t_deckey[pos++] = (char) (0 - t_enckey[2]);
        t_deckey[pos++] = inv(t_enckey[3]);

        return idea_ushort_to_uchar(t_deckey);

    }

    /**
     * Returns the bytes from start to the end as a new array. A start of 0 or below returns indata
     * itself, and a start at or past the end returns null. In the ECB loops the last block's
     * subset returns null only after the final cip call, so the loop never reads it.
     */
    private byte[] subset(byte[] indata, int start) {
        if (start > 0 && start < indata.length) {
            byte[] outdata = new byte[indata.length - start];

            for (int i = start; i < indata.length; i++) {
                outdata[i - start] = indata[i];
            }
            indata = outdata;
            return indata;
        } else if (start > 0) {
            return null;
        }
        return indata;

    }

    /**
     * Char version with the same rules; cip uses it to step 6 subkeys per round, and
     * enc_message_da uses it to drop the two header words.
     */
    private char[] subset(char[] indata, int start) {

        if (start > 0 && start < indata.length) {

            char[] outdata = new char[indata.length - start];

            for (int i = start; i < indata.length; i++) {
                outdata[i - start] = indata[i];
            }

            indata = outdata;
            return indata;
        } else if (start > 0) {
            return null;
        }
        return indata;

    }

    /**
     * Copies length bytes from start; a range beyond indata throws ArrayIndexOutOfBoundsException.
     */
    protected byte[] subset(byte[] indata, int start, int length) {

        byte[] outdata = new byte[length];

        for (int i = start; i < start + length; i++) {
            outdata[i - start] = indata[i];
        }

        return outdata;
    }

    /**
     * Concatenates into a new array when both are non-null. If one is null the other is returned
     * as the same array, and two nulls give null, so callers can start accumulating from null.
     */
    private byte[] append(byte[] data1, byte[] data2) {

        if (data1 != null && data2 != null) {
            byte[] outdata = new byte[data1.length + data2.length];

            for (int i = 0; i < data1.length; i++) {
                outdata[i] = data1[i];
            }
            for (int i = 0; i < data2.length; i++) {

                outdata[data1.length + i] = data2[i];
            }

            data2 = outdata;

        } else {
            if (data1 != null) {
                data2 = data1;
            }
        }
        return data2;

    }

    /**
     * IDEA multiplication modulo 65537, with 0 standing for 65536. When an operand is 0 it acts as
     * -1, so the product is minus the other operand modulo 65537, which as a char is 1 - b (or 1 -
     * a).
     */
    private char mul(char a, char b) {

        int low;
        int t = 0;

        char result;

        if (a != 0)
        {
            if (b != 0)
            {
                // The product can exceed the int range and wrap, but its low 32 bits stay correct,
                // and those are all that low and high read.
                t = (int) a;
                t *= b;
                low = (char) t;       //其中t为int，a和b为unsigned short
                int high = (char) (t >> 16);
                result = (char) (low - high);          //a*b = (int32)a*(int32)b
                // Because 65536 is -1 modulo 65537, the product equals low - high. When that is
                // negative, wrapping adds 65536 rather than 65537, so 1 is added. Example: a =
                // 32768, b = 2 gives low 0, high 1, and result 0xFFFF + 1 = 0, which stands for
                // 65536.
                if (low < high) {
                    result += 1;
                }

            } else {
                result = (char) (1 - a);
            }
        } else {
            result = (char) (1 - b);
        }

        return result;

    }

    /**
     * Runs one IDEA block over the first 8 bytes of indata with the given schedule and returns 8
     * bytes. The same routine encrypts or decrypts depending on whether key holds the encryption
     * or decryption schedule; key must hold at least 52 words (104 bytes).
     */
    private byte[] cip(byte[] indata, byte[] key) {

        char x1;
        char x2;
        char x3;
        char x4;
        char t1, t2, x5;

        byte[] t_outdata;

        char[] t_indata;
        char[] t_key; //子密钥序列
        char[] p;

        t_indata = idea_uchar_to_ushort(subset(indata, 0, 8));

        t_key = idea_uchar_to_ushort(key);
        p = t_key;

        x1 = t_indata[0];
        x2 = t_indata[1];
        x3 = t_indata[2];
        x4 = t_indata[3];

        // Each of the 8 rounds uses 6 subkeys: it multiplies and adds the four words, mixes x1^x3
        // and x2^x4 through the multiply-add step, and leaves x2 and x3 swapped.
        for (char i = 0; i < 8; i++) {
            x1 = mul(x1, p[0]);
            x2 += p[1];
            x3 += p[2];
            x4 = mul(x4, p[3]);

            x5 = (char) (x1 ^ x3);
            t2 = mul(x5, p[4]);
            t1 = (char) (x2 ^ x4);
            t1 += t2;
            t1 = mul(t1, p[5]);
            t2 += t1;

            x1 ^= t1;
            x4 ^= t2;

            t2 ^= x2;
            x2 = (char) (x3 ^ t1);
            x3 = t2;

            // Advances to the next round's subkeys; after 8 rounds p starts at word 48 for the
            // output transform.
            p = subset(p, 6);
        }

        // The output transform adds p[1] to x3 and p[2] to x2 and outputs x3 before x2, undoing
        // the swap from the last round.
        x1 = mul(x1, p[0]);
        x3 += p[1];
        x2 += p[2];
        x4 = mul(x4, p[3]);

        char[] t_outdata1 = new char[4];
        t_outdata1[0] = x1;
        t_outdata1[1] = x3;
        t_outdata1[2] = x2;
        t_outdata1[3] = x4;

        t_outdata = idea_ushort_to_uchar(t_outdata1);

        return t_outdata;

    }

    /**
     * Decrypts indata_blk 8-byte blocks in order and concatenates the results; 0 blocks returns
     * null. key must be 16 bytes, since gen_i_enckey returns null otherwise.
     */
    private byte[] ecb_decry_proc(byte[] indata, int indata_blk, byte[] key) {

        int i;
        byte[] t_outp;
        byte[] t_enckey, t_deckey;
        byte[] outp = null;
        byte[] inp;

        t_enckey = gen_i_enckey(key);
        t_deckey = gen_i_deckey(t_enckey);

        inp = indata;

        for (i = 0; i < indata_blk; i++) {
            t_outp = cip(inp, t_deckey);
            inp = subset(inp, 8);
            outp = append(outp, t_outp);
        }

        return outp;

    }

    /**
     *IDEA解密中各种模式的封装函数
     */

    private byte[] Dec_Message_DA(int status, byte[] cipher, byte[] key) {

        // Returns null for cipher text that is not a whole number of 8-byte blocks, for FIRST or
        // MID chunks not exactly 4096 bytes, and for LAST or ONLY chunks over 4096 bytes. Any
        // other status falls through to dec_message_da, which returns null for it.
        if (cipher.length % 8 != 0) {
            return null;
        } else if (status == MID || status == FIRST) {
            if (cipher.length != MAX_TEXT_LEN * 2) {
                return null;
            }
        } else if (status == LAST || status == ONLY) {
            if (cipher.length > MAX_TEXT_LEN * 2) {
                return null;
            }
        }
        byte[] plain = dec_message_da(status, cipher, key);
        return plain;

    }


    /**
     * MD5 turns a key of any length into the 16 bytes IDEA needs, so the same key bytes must be
     * given to encrypt.
     */
    public byte[] decrypt(byte[] key, byte[] indata) {
        byte[] result = null;
        byte[] key1 = Digest.digestWithMD5(key);
        if (key1 == null) {
            return null;
        } else {
            result = CSP_DADecrypt(indata, key1);
        }
        return result;
    }

    /**
     * Same key derivation as decrypt, so data encrypted here with a key decrypts with decrypt(key,
     * data).
     */
    public byte[] encrypt(byte[] key, byte[] indata) {
        byte[] result = null;
        byte[] key1 = Digest.digestWithMD5(key);
        if (key1 == null) {
            return null;
        } else {
            result = CSP_DAEncrypt(indata, key1);
        }
        return result;
    }

    /**
     *          * PKCS#5生成设备密钥
     *
     */

    private byte[] Create_PKCS5_PasswordKey(int algorithm, String password, byte[] salt, int iteration) {
        // Appends the first 8 salt bytes to the password, keeping only the low 8 bits of each
        // char. It digests that with the given algorithm, then digests the result iteration - 1
        // more times, so iteration 3 means 3 digests in all. Returns null if the password is
        // longer than 1016 chars or any digest returns null; salt must hold at least 8 bytes.
        byte[] result = null;
        int pLen = 0;
        int i = 0;

        pLen = password.length() + 8;

        if (pLen > 1024) {
            return null;
        }
        byte[] p = new byte[pLen];

        for (i = 0; i < password.length(); i++) {
            p[i] = (byte) password.charAt(i);
        }

        for (int j = 0; j < 8; j++) {
            p[i + j] = salt[j];
        }

        p = Digest.digest(p, algorithm);
        if (p == null) {
            return null;
        }

        for (i = iteration - 1; i > 0; i--) {
            byte[] p2 = Digest.digest(p, algorithm);
            if (p2 == null) {
                return null;
            } else {
                p = p2;
            }

        }

        return p;

    }

    /**
     * The salt is the MD5 of the password itself, so no separate salt has to be stored; the result
     * goes through MD5 again in encrypt or decrypt.
     */
    protected byte[] CreateKeyFromPassword(String password) {
        byte[] salt = null;
        salt = Digest.digestWithMD5(password);
        if (salt == null) {
            return null;
        }
        byte[] result = Create_PKCS5_PasswordKey(2, password, salt, 3);

        return result;
    }


    /**
     * Reads the file with one read call into a buffer sized by File.length; any exception gives
     * null.
     */
    private byte[] readfile(String filename) {
        File keyfile = new File(filename);
        byte[] keybuff = new byte[(int) keyfile.length()];
        try {
            FileInputStream keyindata = new FileInputStream(keyfile);

            keyindata.read(keybuff);
            keyindata.close();
        } catch (Exception e) {
            keybuff = null;
        }
        return keybuff;
    }

    /**
     * Returns true only when the write and the close both complete without an exception.
     */
    private boolean writefile(String filename, byte[] data) {
        File keyfile = new File(filename);
        boolean written = false;
        try {
            FileOutputStream keyindata = new FileOutputStream(keyfile);

            keyindata.write(data);
            keyindata.close();

            written = true;
        } catch (Exception e) {
            written = false;
        }
        return written;
    }

    /**
     *IDEA加密过程
     */

    private byte[] ecb_encry_proc(byte[] indata, int indata_blk, byte[] key) {

        // Encrypts indata_blk 8-byte blocks with the schedule from a 16-byte key and concatenates
        // them; indata must hold at least indata_blk * 8 bytes.
        int i;
        byte[] t_outp;
        byte[] outp = null;
        byte[] inp;

        byte[] g_tempenkey = gen_i_enckey(key);

        inp = indata;

        for (i = 0; i < indata_blk; i++) {
            t_outp = cip(inp, g_tempenkey);
            outp = append(outp, t_outp);
            inp = subset(inp, 8);

        }

        return outp;
    }


    /**
     * Decrypts one chunk according to its status. FIRST and MID chunks are exactly 4096 bytes,
     * decrypted as 512 blocks with nothing removed; LAST and ONLY chunks are decrypted in full and
     * then stripped of padding. An unmatched length or status leaves outdata null.
     */
    protected byte[] dec_message_da(int status, byte[] cipher, byte[] key) {

        byte[] inbuf;
        byte[] outdata = null;
        int i, tail_posi;

        switch (status) {
            case 1:
                if (cipher.length == MAX_TEXT_LEN * 2) {
                    outdata = ecb_decry_proc(cipher, MAX_TEXT_LEN / 4, key);
                }
                break;
            case 2:
                if (cipher.length == MAX_TEXT_LEN * 2) {
                    outdata = ecb_decry_proc(cipher, MAX_TEXT_LEN / 4, key);

                }
                break;
            case 3:
                if (cipher.length <= MAX_TEXT_LEN * 2) {
                    //处理ECB模式的IDEA算法
                    inbuf = ecb_decry_proc(cipher, cipher.length / 8, key);

                    //去除PAD
                    i = 0;
                    // Padding is a byte 1 followed by zero bytes, so the scan goes back over at
                    // most the last 8 bytes looking for the 1. Example: plaintext 123 sealed as
                    // ONLY decrypts to 31 32 33 01 00 00 00 00, the 1 is found at index 3, and 3
                    // bytes are kept.
                    tail_posi = cipher.length - 1;
                    byte[] p = inbuf;
                    while (p[tail_posi] != 1) { //pad = 8
                        i++;
                        if (i >= 8) {
                            break;
                        }
                        tail_posi--;
                    }

                    // If no 1 turned up within the last 8 bytes, outdata stays null and the chunk
                    // yields null.
                    if (p[tail_posi] == 1) {
                        outdata = new byte[tail_posi];
                        for (i = 0; i < tail_posi; i++) {
                            outdata[i] = inbuf[i];
                        }

                    }
                }
                break;
            case 4:
                if (cipher.length <= MAX_TEXT_LEN * 2) {
                    //处理ECB模式的IDEA算法
                    inbuf = ecb_decry_proc(cipher, cipher.length / 8, key);
                    //去除PAD
                    i = 0;
                    // Same padding removal as the LAST case.
                    tail_posi = cipher.length - 1;
                    byte[] p = inbuf;
                    while (p[tail_posi] != 1) { //pad = 8
                        i++;
                        if (i >= 8) {
                            break;
                        }
                        tail_posi--;
                    }
                    if (p[tail_posi] == 1) {
                        outdata = new byte[tail_posi];
                        for (i = 0; i < tail_posi; i++) {
                            outdata[i] = inbuf[i];

                        }

                    }
                }
                break;
            default:

                break;

        }

        return outdata;
    }


    /**
     * Encrypts one chunk according to its status. FIRST and MID need exactly 4096 bytes and are
     * encrypted as 512 blocks with no padding; LAST and ONLY are padded to a multiple of 8 and
     * then encrypted. Other statuses or lengths return null.
     */
    protected byte[] enc_message_da(int status, byte[] plain, byte[] key) {

        byte[] last8bytes;
        byte[] result;

        char[] word_point;
        char[] inbuf;
        char[] t_inbuf;

        int i;
        int pad_bytes;
        int pad_zero_no;
        int cfb_block = 0;
        int tail_bytes;
        int first_sndword;
        int len;
        int plain_size = plain.length;


        switch (status) {
            case 1: //first
                if (plain_size != MAX_TEXT_LEN + MAX_TEXT_LEN) {
                    result = null;

                } else {
                    result = ecb_encry_proc(plain, MAX_TEXT_LEN / 4, key);
                }
                break;
            case 2: //mid
                if (plain_size != MAX_TEXT_LEN + MAX_TEXT_LEN) {
                    result = null;
                } else {
                    result = ecb_encry_proc(plain, MAX_TEXT_LEN / 4, key);
                }
                break;
            case 3: //last
            {
                if (plain_size > MAX_TEXT_LEN + MAX_TEXT_LEN) {
                    return null;
                }
                cfb_block = 8;
                // Padding is 1 to 8 bytes: a marker 1 followed by zeros. A length already a
                // multiple of 8 gets a full 8-byte pad block, so dec_message_da can always find a
                // marker.
                pad_bytes = cfb_block - (plain.length) % cfb_block;

                pad_zero_no = pad_bytes - 1;
                tail_bytes = plain.length;
                first_sndword = tail_bytes >> 1;
                len = first_sndword + 2;

                // inbuf holds two header words, the whole words of plain, then the padding words;
                // plain's odd last byte moves into the padding words together with the marker.
                inbuf = new char[len + ((pad_bytes + 1) >> 1)];

                // inbuf[0] is the padded word count plus 1, so (inbuf[0] - 1) / 4 below is the
                // number of 8-byte blocks. Example: 3 bytes of plain give pad 5, inbuf[0] = 8/2 +
                // 1 = 5, and 1 block.
                inbuf[0] = (char) (((tail_bytes + pad_bytes) >> 1) + 1);
                inbuf[1] = ENC_MSG_LAST_ECB;

                word_point = idea_uchar_to_ushort(plain);

                for (i = 0; i < first_sndword; i++) {
                    inbuf[i + 2] = word_point[i];
                }

                // With an odd length the last plain byte leads the padding bytes so the words stay
                // aligned. For 3 bytes the pad bytes are the third byte, 1, then four zeros, which
                // pack into 3 words.
                if (tail_bytes % 2 == 1) {
                    last8bytes = new byte[pad_zero_no + 2];
                    last8bytes[0] = plain[plain_size - 1];
                    last8bytes[1] = 1;
                    for (i = 0; i < pad_zero_no; i++) {
                        last8bytes[i + 2] = 0;
                    }
                } else {
                    // With an even length the padding is the marker followed by pad_zero_no zeros;
                    // for 8 bytes of plain that is 1 then seven zeros, making 2 blocks in all.
                    last8bytes = new byte[pad_zero_no + 1];
                    last8bytes[0] = 1;
                    for (i = 0; i < pad_zero_no; i++) {
                        last8bytes[i + 1] = 0;
                    }
                }

                word_point = idea_uchar_to_ushort(last8bytes);

                for (i = 0; i < ((pad_bytes + 1) >> 1); i++) {
                    inbuf[i + 2 + first_sndword] = word_point[i];
                }

                // Drops the two header words so that only data and padding are encrypted.
                t_inbuf = subset(inbuf, 2);

                result = ecb_encry_proc(idea_ushort_to_uchar(t_inbuf), (inbuf[0] - 1) / 4, key);
                break;
            }
            case 4: //own
            {
                // Same padding as LAST except the second header word is left 0; that word is
                // dropped before encryption.
                if (plain_size > MAX_TEXT_LEN + MAX_TEXT_LEN) {
                    return null;
                }
                cfb_block = 8;
                pad_bytes = cfb_block - (plain.length) % cfb_block;

                pad_zero_no = pad_bytes - 1;
                tail_bytes = plain.length;
                first_sndword = tail_bytes >> 1;
                len = first_sndword + 2;

                inbuf = new char[len + ((pad_bytes + 1) >> 1)];

                inbuf[0] = (char) (((tail_bytes + pad_bytes) >> 1) + 1);

                word_point = idea_uchar_to_ushort(plain);

                for (i = 0; i < first_sndword; i++) {
                    inbuf[i + 2] = word_point[i];
                }

                if (tail_bytes % 2 == 1) {
                    last8bytes = new byte[pad_zero_no + 2];
                    last8bytes[0] = plain[plain_size - 1];
                    last8bytes[1] = 1;
                    for (i = 0; i < pad_zero_no; i++) {
                        last8bytes[i + 2] = 0;
                    }
                } else {
                    last8bytes = new byte[pad_zero_no + 1];
                    last8bytes[0] = 1;
                    for (i = 0; i < pad_zero_no; i++) {
                        last8bytes[i + 1] = 0;
                    }
                }

                word_point = idea_uchar_to_ushort(last8bytes);

                for (i = 0; i < ((pad_bytes + 1) >> 1); i++) {
                    inbuf[i + 2 + first_sndword] = word_point[i];
                }

                t_inbuf = subset(inbuf, 2);

                result = ecb_encry_proc(idea_ushort_to_uchar(t_inbuf), (inbuf[0] - 1) / 4, key);
                break;
            }
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Checks the chunk length for its status before calling enc_message_da, which repeats the same
     * checks; a mismatch returns null.
     */
    private byte[] Enc_Message_DA(int status, byte[] plain, byte[] key) {
        byte[] result;
        if ((status == MID || status == FIRST) && (plain.length != MAX_TEXT_LEN * 2)) {
            return null;
        } else if (status == LAST || status == ONLY) {
            if (plain.length > MAX_TEXT_LEN * 2) {

                return null;
            }
        }
        result = enc_message_da(status, plain, key);
        return result;
    }

    /**
     * Input up to 4096 bytes is decrypted as one ONLY chunk. Longer input is read as a FIRST chunk
     * of 4096, MID chunks of 4096 while more than 4096 bytes remain, and a LAST chunk with the
     * rest, matching how CSP_DAEncrypt cut it. Any chunk returning null makes the whole result
     * null; for example, 12008 bytes split into 4096, 4096 and 3816.
     */
    private byte[] CSP_DADecrypt(byte[] input, byte[] key) {

        int bytesOver = 0;
        int bytesLeft = 0;
        byte[] t_input;
        byte[] t_output;
        byte[] output = null;
        byte[] result = null;

        if (input.length <= MAX_BLOCK_LEN) {
            result = Dec_Message_DA(ONLY, input, key);
        } else {
            bytesLeft = input.length;
            t_input = subset(input, bytesOver, MAX_BLOCK_LEN);
            output = null;
            t_output = Dec_Message_DA(FIRST, t_input, key);

            if (t_output != null) {
                bytesLeft -= MAX_BLOCK_LEN;
                bytesOver += MAX_BLOCK_LEN;

                output = append(output, t_output);

                // The loop stops with 1 to 4096 bytes left, so the LAST chunk is never empty.
                while (bytesLeft > MAX_BLOCK_LEN) {
                    t_input = subset(input, bytesOver, MAX_BLOCK_LEN);

                    t_output = Dec_Message_DA(MID, t_input, key);

                    if (t_output == null) {
                        return result;

                    } else {
                        bytesLeft -= MAX_BLOCK_LEN;

                        bytesOver += MAX_BLOCK_LEN;

                        output = append(output, t_output);
                    }
                }

                t_input = subset(input, bytesOver, bytesLeft);
                t_output = Dec_Message_DA(LAST, t_input, key);

                if (t_output != null) {
                    output = append(output, t_output);
                    result = output;
                }

            }
        }
        return result;

    }

    /**
     * Same chunking as CSP_DADecrypt, but a key that is not 16 bytes gives null. Example: 10000
     * bytes become FIRST 4096, MID 4096 and LAST 1808. The LAST chunk is a multiple of 8, so it
     * gains a full pad block and encrypts to 1816, giving 12008 bytes.
     */
    private byte[] CSP_DAEncrypt(byte[] input, byte[] key) {

        int bytesOver = 0;
        int bytesLeft = 0;
        byte[] t_input;
        byte[] t_output;
        byte[] output = null;

        byte[] result = null;
        if (key.length != 16) {
            return null;
        } else {
            if (input.length <= MAX_BLOCK_LEN) {
                result = Enc_Message_DA(ONLY, input, key);
            } else {
                bytesLeft = input.length;
                t_input = subset(input, bytesOver, MAX_BLOCK_LEN);
                t_output = Enc_Message_DA(FIRST, t_input, key);

                if (t_output != null) {
                    bytesLeft -= MAX_BLOCK_LEN;
                    bytesOver += MAX_BLOCK_LEN;

                    output = append(output, t_output);

                    while (bytesLeft > MAX_BLOCK_LEN) {
                        t_input = subset(input, bytesOver, MAX_BLOCK_LEN);
                        t_output = Enc_Message_DA(MID, t_input, key);

                        if (t_output == null) {
                            return result;

                        } else {
                            bytesLeft -= MAX_BLOCK_LEN;
                            bytesOver += MAX_BLOCK_LEN;
                            output = append(output, t_output);
                        }

                    }
                    t_input = subset(input, bytesOver, bytesLeft);
                    t_output = Enc_Message_DA(LAST, t_input, key);
                    if (t_output != null) {
                        output = append(output, t_output);
                        result = output;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The MD5 of 100 SecureRandom bytes gives a fresh 16-byte session key for EnvelopProc.
     */
    public byte[] creatRandomKey() {
        new Digest();
        byte[] randombytes = new byte[100];
        Random rad = new SecureRandom();
        rad.nextBytes(randombytes);
        return Digest.digestWithMD5(randombytes);
    }

    /**
     * SEAL reads keyder as a DER sequence of modulus and public exponent, wraps a fresh random key
     * with RSA and PKCS#1 padding, and encrypts indata with that key. It returns the DER bytes of
     * a sequence of version 1, a tagged label, the wrapped key and the encrypted data. OPEN reads
     * keyder as a PKCS#1 private key, unwraps the key from element 2 of indata and decrypts
     * element 3. An exception, or any other mode value, gives null.
     */
    protected byte[] EnvelopProc(byte[] keyder, int openORseal, byte[] indata) {

        ASN1EncodableVector asnseq = new ASN1EncodableVector();

        byte[] output = null;

        try {
            if (openORseal == SEAL) {
                BigInteger mod = null;
                BigInteger exp = null;
                ByteArrayInputStream bIn = new ByteArrayInputStream(keyder);
                DERObject dobj = new ASN1InputStream(bIn).readObject();
                ASN1Sequence ass = (ASN1Sequence) dobj;
                bIn.close();

                mod = DERInteger.getInstance(ass.getObjectAt(0)).getValue();
                exp = DERInteger.getInstance(ass.getObjectAt(1)).getValue();

                byte[] rankey = creatRandomKey();

                RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod, exp);

                AsymmetricBlockCipher eng = new RSAEngine();

                AsymmetricBlockCipher eng1 = new PKCS1Encoding(eng);

                eng1.init(true, pubParameters);

                byte[] enckey = eng1.processBlock(rankey, 0, rankey.length);

                // encrypt hashes rankey with MD5 again, and decrypt on the opening side does the
                // same, so both ends derive the same IDEA key.
                byte[] encdata = encrypt(rankey, indata);

                byte[] alg = new byte[8];
                alg[0] = 'I';
                alg[1] = 'D';
                alg[2] = 'E';
                alg[3] = 'A';
                alg[4] = '-';
                alg[5] = 'R';
                alg[6] = 'S';
                alg[7] = 'A';

                DERInteger verobj = new DERInteger(1);
                asnseq.add(verobj);

                DERUnknownTag algobj = new DERUnknownTag(7, alg);
                asnseq.add(algobj);

                DEROctetString asnkey = new DEROctetString(enckey);
                asnseq.add(asnkey);

                DEROctetString asndat = new DEROctetString(encdata);
                asnseq.add(asndat);

                DERSequence derseq = new DERSequence(asnseq);

                // The bit string built from the sequence carries the sequence's DER encoding,
                // which the OPEN branch parses back as a sequence.
                output = new DERBitString(derseq).getBytes();
            } else if (openORseal == OPEN) {
                BigInteger mod = null;
                BigInteger pubexp = null;
                BigInteger primeP = null;
                BigInteger primeQ = null;
                BigInteger priexp = null;
                BigInteger DP = null;
                BigInteger DQ = null;
                BigInteger QmodP = null;
                ByteArrayInputStream bIn = new ByteArrayInputStream(keyder);
                DERObject encdobj = new ASN1InputStream(bIn).readObject();
                ASN1Sequence encass = (ASN1Sequence) encdobj;
                // Element 0 is skipped. Elements 1 to 8 follow the PKCS#1 private key order:
                // modulus, public and private exponents, the two primes, the two prime exponents
                // and the coefficient.
                mod = DERInteger.getInstance(encass.getObjectAt(1)).getValue();
                pubexp = DERInteger.getInstance(encass.getObjectAt(2)).getValue();
                priexp = DERInteger.getInstance(encass.getObjectAt(3)).getValue();
                primeP = DERInteger.getInstance(encass.getObjectAt(4)).getValue();
                primeQ = DERInteger.getInstance(encass.getObjectAt(5)).getValue();
                DP = DERInteger.getInstance(encass.getObjectAt(6)).getValue();
                DQ = DERInteger.getInstance(encass.getObjectAt(7)).getValue();
                QmodP = DERInteger.getInstance(encass.getObjectAt(8)).getValue();
                bIn.close();

                ByteArrayInputStream bIn1 = new ByteArrayInputStream(indata);
                DERObject inobj = new ASN1InputStream(bIn1).readObject();
                ASN1Sequence inSquen = (ASN1Sequence) inobj;
                // Elements 0 and 1 (version and label) are not checked; only the wrapped key and
                // the data are read.
                byte[] enckey = ASN1OctetString.getInstance(inSquen.getObjectAt(2)).getOctets();
                byte[] encdata = ASN1OctetString.getInstance(inSquen.getObjectAt(3)).getOctets();

                BigInteger onepar = new BigInteger("1", 16);

                // The private exponent read from keyder is replaced by the inverse of the public
                // exponent modulo (p-1)(q-1).
                priexp = pubexp.modInverse((primeP.subtract(onepar)).multiply(primeQ.subtract(onepar)));
                RSAPrivateCrtKeyParameters parameters = new RSAPrivateCrtKeyParameters(mod, pubexp, priexp, primeP, primeQ, DP, DQ, QmodP);

                AsymmetricBlockCipher eng = new RSAEngine();

                AsymmetricBlockCipher eng1 = new PKCS1Encoding(eng);
                eng1.init(false, parameters);
                byte[] rankey1 = eng1.processBlock(enckey, 0, enckey.length);
                output = decrypt(rankey1, encdata);
            }
        } catch (Exception e) {
            // Failures in parsing, RSA or key recovery are printed and turned into null.
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    /**
     * Converts indata with the platform default charset.
     */
    protected byte[] EnvelopProc(byte[] keyder, int openORseal, String indata) {
        byte[] output = EnvelopProc(keyder, openORseal, indata.getBytes());
        return output;
    }


    /**
     * Reads a DER public key and a DER private key from fixed files. It seals the three bytes of
     * 123 with the public key, opens the envelope with the private key, and writes both results to
     * files; any exception has its message printed and ends the run.
     */
    public static void main(String args[]) {
        byte[] envodata;
        byte[] opendata;
        Encrypt test = new Encrypt();

        File envolop = new File("e:/envolop.der");
        File openenvolop = new File("e:/openenvo.txt");
        File pubkeyfile = new File("e:/zhengshu/sampleorgpubkey.der");
        File plainuserkey=new File("E:/zhengshu/sampleorg私钥.der");

        byte[] bs = new byte[(int) envolop.length()];
        byte[] plainkeydata = new byte[(int) plainuserkey.length()];
        byte[] pubkey=new byte[(int) pubkeyfile.length()];
        try {
            File				prikeyf1			= new File("E:\\envo.der");
            byte[] prikey1 = new byte[(int) prikeyf1.length()];
            FileInputStream prikeyfile1 = new FileInputStream(prikeyf1);
            prikeyfile1.read(prikey1);
            prikeyfile1.close();

             FileInputStream plainkeyfile=new FileInputStream(plainuserkey);
            plainkeyfile.read(plainkeydata);
            plainkeyfile.close();
            FileInputStream publickeyfile=new FileInputStream(pubkeyfile);
            publickeyfile.read(pubkey);
            publickeyfile.close();
            envodata = test.EnvelopProc(pubkey, SEAL, "123");
            opendata = test.EnvelopProc(plainkeydata, OPEN, envodata);
            FileOutputStream keyfile = new FileOutputStream(envolop);
            keyfile.write(envodata);
            keyfile.close();
            FileOutputStream openfile = new FileOutputStream(openenvolop);
            openfile.write(opendata);
            openfile.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }
}
