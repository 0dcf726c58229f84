/*
 * Encrypts and decrypts byte data with a pure-Java IDEA block cipher in ECB mode, either under a
 * password or inside an RSA envelope. A password becomes a key through an iterated digest. Both
 * byte-key paths then hash that key with Digest.digestWithMD5 and use the result as the IDEA key.
 * Data is cut into 4096-byte chunks marked FIRST, MID, LAST or ONLY, and only LAST and ONLY chunks
 * get padding. Every 8-byte block passes through cip, with subkeys from gen_i_enckey or
 * gen_i_deckey. Instances hold no state; all shared values are static constants.
 */
package ccit.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import ccit.security.bssp.util.Digest;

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

public	class Encrypt{
	/**
	 * Modulus 2^16+1 of IDEA's multiplicative group; inv lifts a negative coefficient into range
	 * by adding it.
	 */
	private static int maxim=0x10001;
	/**
	 * Header word written into inbuf[1] for LAST chunks; the header is stripped before encryption.
	 */
	private static char ENC_MSG_LAST_ECB=0x73;
	/**
	 * Chunk positions passed as status; the values 1 to 4 are the case labels in enc_message_da
	 * and dec_message_da, so the two must stay in step.
	 */
	private static int FIRST=1;
	private static int MID=2;
	private static int LAST=3;
	private static int ONLY=4;
	/**
	 * Doubled, this gives 4096: the exact size of FIRST and MID chunks and the ceiling for LAST
	 * and ONLY. Divided by 4 it gives 512, the block count of a full chunk.
	 */
	private static int MAX_TEXT_LEN=2048;
	/**
	 * Chunk size used by CSP_DAEncrypt and CSP_DADecrypt; it equals MAX_TEXT_LEN*2, which the
	 * per-chunk length checks assume.
	 */
	private static int MAX_BLOCK_LEN=4096;
	/**
	 * Mode selectors for EnvelopProc.
	 */
	private static int OPEN=1;
	private static int SEAL=0;
	/**
	 * Derives the key exactly as encrypt does, so only the same password recovers the data.
	 */
	public byte[] decrypt(String password, byte[] indata){
		byte[] key = this.CreateKeyFromPassword(password);
		return decrypt(key,indata);
	}

		
	/**
	 * getBytes uses the platform default charset before taking the byte path.
	 */
	protected byte[] decrypt(String password,String indata){
			return this.decrypt(password,indata.getBytes());
	}

	/**
	 * Returns null if key derivation fails or any chunk is rejected.
	 */
	public byte[] encrypt(String password, byte[] indata){
		byte[] key = CreateKeyFromPassword(password);
		return encrypt(key,indata);
	}
	protected byte[] encrypt(String password,String indata){
		return this.encrypt(password,indata.getBytes());		
	}

	// packs big-endian byte pairs into 16-bit words
	private char[] idea_uchar_to_ushort(byte[] indata){
		char[] t_1 = new char[2];		
		int j, i, k=0;
		char t1,t2;
		// j rounds down, so an odd trailing byte is dropped; enc_message_da copies that byte into
		// the padding buffer instead.
		j = indata.length / 2;
		char[] outdata=new char[j];
		for (i = 0; i < j; i++){
			// Casting a negative byte to char sign-extends it; the shift and char cast drop the
			// extra high bits, and the mask clears them for the low byte. For example, bytes 0x12,
			// 0xAB give 0x12AB.
			t_1[0] = (char)indata[k];
			t_1[1] = (char)indata[k + 1];
			t1 = (char)(t_1[0] << 8);
			t2 = (char)(t_1[1]&0xff);
			outdata[i] = (char)(t1 + t2);
			k=k+2;
		}
		return outdata;
	}
	
	
	/**
	 * Reverses the packing, high byte first: 0x12AB becomes 0x12, 0xAB. The output is always twice
	 * the word count.
	 */
	private byte[] idea_ushort_to_uchar(char[] indata){
		int j, i;
		j = indata.length;
		byte[] outdata=new byte[2*j];
		int k=0;
		for (i = 0; i < j; i++){
			outdata[k++] = (byte)(indata[i] / 256);
			outdata[k++] = (byte)(indata[i]);
		}
		return outdata;
	}

	// IDEA key schedule: expands a 16-byte key into the encryption subkeys
	private byte[] gen_i_enckey(byte[] inkey){
		
		int k=0;	
		int i;		
		char[] t_inkey;
		// Seven groups of eight words are built, although cip reads only the first 52.
		char[] t_enckey = new char[56];
		// Any key that is not exactly 16 bytes gets null.
		if (inkey.length != 16)	return null;
		t_inkey = idea_uchar_to_ushort(inkey);
		for (i = 0; i < 8; i++){		
			t_enckey[k++] = t_inkey[i];
		}
		// Each new group is the previous 128-bit group rotated left by 25 bits. Word j takes the
		// low 7 bits of word j+1 shifted up by 9, plus the top 9 bits of word j+2, with indices
		// wrapping inside the group. The char cast keeps 16 bits.
		for (i = 0; i < 6; i++){
			t_enckey[k++] = (char)((t_enckey[i * 8 + 1] << 9) | (t_enckey[i * 8 + 2] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 2] << 9) | (t_enckey[i * 8 + 3] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 3] << 9) | (t_enckey[i * 8 + 4] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 4] << 9) | (t_enckey[i * 8 + 5] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 5] << 9) | (t_enckey[i * 8 + 6] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 6] << 9) | (t_enckey[i * 8 + 7] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 7] << 9) | (t_enckey[i * 8 + 0] >> 7));
			t_enckey[k++] = (char)((t_enckey[i * 8 + 0] << 9) | (t_enckey[i * 8 + 1] >> 7));
		}
		return idea_ushort_to_uchar(t_enckey);
	}
	
	
	// multiplicative inverse modulo 65537 (extended Euclid)
	private char inv(char xin){
		int  q, r, b1, b2, t;
		// Zero stands for 65536, which is its own inverse, so it maps back to 0.
		if (xin == 0)	b2 = 0;
		else
		{
			b1 = 0;
			b2 = 1;
			int n1=Encrypt.maxim;
			int n2=(int)xin;
			// Trace for xin=2: the first pass gives r=1 and q=32768, so b2 becomes -32768. The
			// second pass gives r=0, so b2 is lifted to 32769, and 2*32769=65538, which is 1 mod
			// 65537.
			do{
				r = n1 % n2;
				q = n1 / n2;
				// When the remainder reaches zero, b2 holds the inverse, and a positive b2 is
				// returned unchanged; inv(1) returns 1 on the first pass.
				if (r == 0){
					if (b2 < 0){
						b2 = b2 + Encrypt.maxim;
						break;
					}
				}else
				{
					n1 = n2;
					n2 = r;
					t = b2;
					b2 = b1 - q * b2;
					b1 = t;
				}
			}while(r != 0);
		}
		return (char)(b2);
	}


	// derives the IDEA decryption subkeys from the encryption subkeys
	private byte[] gen_i_deckey(byte[] enckey){
		char i = 0, k = 1;
		char[] t_enckey;
		// Builds 52 decryption subkeys by walking the encryption rounds backwards. Multiplicative
		// subkeys become inverses through inv, additive ones become negations mod 2^16 through the
		// char cast, and each round takes its two multiply-add subkeys from the round before.
		char[] t_deckey=new char[52];
		t_enckey = idea_uchar_to_ushort(enckey);
		// The first four undo the output transformation (encryption words 48 to 51); words 46 and
		// 47 are the multiply-add pair of round 8.
		t_deckey[0] = inv(t_enckey[48]);
		t_deckey[k++] = (char)(0 - t_enckey[49]);
		t_deckey[k++] = (char)(0 - t_enckey[50]);
		t_deckey[k++] = inv(t_enckey[51]);
		t_deckey[k++] = t_enckey[46];
		t_deckey[k++] = t_enckey[47];
		// For i=0 this reads words 42 to 45 as round 8's input keys and 40 and 41 as round 7's
		// multiply-add pair. The two additive keys are swapped because cip swaps x2 and x3 in
		// every round.
		for (i = 0; i < 6; i++){
			t_deckey[k++] = inv(t_enckey[40 - 6 * i + 2]);
			t_deckey[k++] = (char)(0 - t_enckey[40 - 6 * i + 4]);
			t_deckey[k++] = (char)(0 - t_enckey[40 - 6 * i + 3]);
			t_deckey[k++] = inv(t_enckey[40 - 6 * i + 5]);
			t_deckey[k++] = t_enckey[40 - 6 * i + 0];
			t_deckey[k++] = t_enckey[40 - 6 * i + 1];
		}
		// Round 2's input keys are swapped the same way and round 1's pair follows. The final four
		// undo round 1's input keys without a swap, which brings k to 52.
		t_deckey[k++] = inv(t_enckey[6]);
		t_deckey[k++] = (char)(0 - t_enckey[8]);
		t_deckey[k++] = (char)(0 - t_enckey[7]);
		t_deckey[k++] = inv(t_enckey[9]);
		t_deckey[k++] = t_enckey[4];
		t_deckey[k++] = t_enckey[5];
		
		t_deckey[k++] = inv(t_enckey[0]);
		t_deckey[k++] = (char)(0 - t_enckey[1]);
		t_deckey[k++] = (char)(0 - t_enckey[2]);
		t_deckey[k++] = inv(t_enckey[3]);
		
		return idea_ushort_to_uchar(t_deckey);
	}
	
	/**
	 * Returns the tail from start onward. When start is 0 or less it returns the same array, when
	 * start lies inside it returns a new copy, and when start reaches the end it returns null; the
	 * ECB loops reach the null only after their last block.
	 */
	private byte[] subset(byte[] indata,int start){
			byte[] outdata=null;			
			if ( start>0 ) {
				if ( start<indata.length ) {
					outdata=new byte[indata.length-start];
					for (int i=start;i<indata.length;i++) outdata[i-start]=indata[i];
					indata=outdata;
				}else indata=null;
			}
			return indata;
	}

	/**
	 * Same rules for char arrays: cip uses it to step six subkeys per round, and enc_message_da
	 * uses it to drop the two header words.
	 */
	private char[] subset(char[] indata,int start){
			char[] outdata=null;
			if ( start>0 ) {
				if ( start<indata.length ) {
					outdata=new char[indata.length-start];
					for (int i=start;i<indata.length;i++) outdata[i-start]=indata[i];
					indata=outdata;
				}else indata=null;
			}
			return indata;
	}
	/**
	 * Copies exactly length bytes from start; a range past the end throws
	 * ArrayIndexOutOfBoundsException instead of shortening the copy.
	 */
	protected byte[] subset(byte[] indata,int start,int length){
			byte[] outdata=new byte[length];
			for (int i=start;i<start+length;i++) outdata[i-start]=indata[i];
			return outdata;
	}

	/**
	 * Concatenation that tolerates null. If data1 is null it returns data2 as is, possibly null;
	 * if data2 is null it returns data1; a new array is allocated only when both exist. The block
	 * and chunk loops start from null and grow through this method.
	 */
	private byte[] append(byte[] data1,byte[] data2){
			byte[] outdata=null;
			if (data1!=null){
				if (data2!=null) {
					outdata=new byte[data1.length+data2.length];
					int i;
					for ( i=0;i<data1.length;i++)	outdata[i]=data1[i];
					for ( i=0;i<data2.length;i++)	outdata[data1.length+i]=data2[i];
					data2=outdata;
				}else data2=data1;
			}
			return data2;
	}

	// multiplication modulo 65537, with 0 standing for 65536
	private char mul(char a,char b){
      char c=0;
      long	lx;
      int	low,high;
			// A zero operand stands for 65536, which is -1 mod 65537, so the product is 1 minus
			// the other operand mod 2^16; for example, mul(3,0) gives 65534.
			if (a!=0 ) {
				if (b!=0) {
					lx=a;
					lx=lx*b;
					// Since 2^16 is -1 mod 65537, a*b equals low minus high, and a borrow adds one
					// back. For 256*256=0x10000, low is 0 and high is 1, so 0-1 wraps to 65535 and
					// the increment wraps to 0, which stands for 65536.
					low=(int)(lx&0xffff);
					high=(int)(lx>>16);
					c=(char) (low-high);
					if ( low< high)	c++;
				}else c=(char)(1-a);
			}else c=(char)(1-b);
			return c;
	}
	// processes one 8-byte IDEA block with the given subkeys
	private byte[] cip(byte[] indata,byte[] key){
    char temp;
		char[] t_outdata = new char[4];
		byte[] t_1;
		char t2,x4,x5,t1,x1,x2,x3;
		// Only the first eight bytes of indata are read. The key needs at least 52 words, so both
		// the 56-word encryption schedule and the 52-word decryption schedule work here.
		t_1 = subset(indata, 0, 8);
		char[] t_indata = idea_uchar_to_ushort(t_1);
		char[] t_key = idea_uchar_to_ushort(key);
		char[] p = t_key;
		x1 = t_indata[0];	x2 = t_indata[1];
		x3 = t_indata[2];  x4 = t_indata[3];
		// Each of the eight rounds uses six subkeys. It first multiplies or adds into the four
		// words, then runs the multiply-add structure on x1^x3 and x2^x4 and mixes its outputs
		// back in. The last two assignments leave x2 and x3 swapped.
		for ( char i = 0; i < 8; i++){			
			x1 = mul(x1,p[0]);		    
		temp= (char)(p[1]);
		// char addition wraps at 65536, which gives addition mod 2^16.
		x2 = (char)(temp+x2);
		temp=(char)(p[2]);
		x3 = (char)(temp+x3);
		x4 = mul(x4,p[3]);
			x5 = (char)(x1^x3);   
		t2 = mul(x5,p[4]);
			temp=(char)(x2^x4);
		t1 = (char)(temp+t2);
		  t1=mul(t1,p[5]);
			t2=(char)(t1+t2);
		  x1=(char)(x1^t1);
			x4=(char)(x4^t2);
			t2=(char)(t2^x2);
		 x2=(char)(x3^t1);
			x3=t2;
			// Advancing by six keeps p[0] on the current round's first subkey.
			p = subset(p, 6);
		}
			// Output transformation with the last four subkeys; putting x3 into slot 1 and x2 into
			// slot 2 undoes the final round's swap.
			t_outdata[0] = mul( x1,p[0]);
		temp=(char)(p[1]);
		t_outdata[1] = (char)(temp+x3);
		temp=(char)(p[2]);
		t_outdata[2] = (char)(temp+x2);
		t_outdata[3] = mul(x4,p[3]);
		return idea_ushort_to_uchar(t_outdata);
	}


	/**
	 * On every call this rebuilds the encryption schedule from the raw 16-byte key and inverts it.
	 * It then decrypts indata_blk blocks one by one, so indata must hold at least 8*indata_blk
	 * bytes.
	 */
	private byte[] ecb_decry_proc(byte[] indata, int indata_blk, byte[] key){		
			byte[]	t_deckey,t_outp,t_enckey,inp,outp;
			outp = null;
			t_enckey = gen_i_enckey(key);
			t_deckey = gen_i_deckey(t_enckey);
			inp = indata;
			for (int i = 0; i < indata_blk; i++){
				t_outp = cip(inp, t_deckey);
				inp = subset(inp, 8);
				outp = append(outp, t_outp);
			}
			return outp;
	}
	
	/**
	 * Checks a ciphertext chunk before decryption. Its length must be a multiple of 8, FIRST and
	 * MID chunks must be exactly 4096 bytes, and LAST and ONLY chunks at most 4096. A chunk that
	 * fails any check gets null.
	 */
	private byte[] Dec_Message_DA(int status,byte[] cipher,byte[] key){
      byte[] outdata=null;
			if ( (cipher.length % 8) == 0 ){
			if ( ( status != MID && status != FIRST ) || cipher.length == MAX_TEXT_LEN * 2) {
			if (! ( ( status == LAST || status == ONLY ) 
				&& ( cipher.length > MAX_TEXT_LEN*2 ))) {
				outdata=dec_message_da(status,cipher,key);
			}}}
				return outdata;
	}
	
	/**
	 * The raw key is hashed with Digest.digestWithMD5 and the digest becomes the IDEA key, so a
	 * key of any length is accepted; encrypt hashes the same way.
	 */
	protected byte[] decrypt(byte[] key,byte[] indata){
			byte[] outdata=null;	
			byte[] t_key=Digest.digestWithMD5(key);
			if ( t_key!=null ) {
				outdata=CSP_DADecrypt(indata,t_key);
			}
			return outdata;
	}	
	
	
/**
 * Uses the same hashing as decrypt; CSP_DAEncrypt then rejects any digest that is not 16 bytes
 * long.
 */
protected byte[] encrypt(byte[] key,byte[] indata){
			byte[] outdata=null;
			byte[] t_key=Digest.digestWithMD5(key);
			if (t_key!=null) {				
				outdata=CSP_DAEncrypt(indata,t_key);
			} 
			return outdata;
	}
	
	/**
	 * Each password char is cut to its low 8 bits and followed by the first eight salt bytes. That
	 * buffer is hashed with Digest.digest under the given algorithm code, and the result is hashed
	 * again until iteration digests have been taken, e.g. three for iteration 3. It returns null
	 * if the password is longer than 1016 chars or if any digest step gives null.
	 */
	private byte[] Create_PKCS5_PasswordKey(int algorithm,String password,byte[] salt,int iteration){
		int pLen,i,j;
		byte[] result=null;
		pLen=password.length()+8;
		if (pLen<=1024){
			byte[] p=new byte[pLen];
			for ( i=0;i<password.length();i++){
				p[i]=(byte) password.charAt(i);
	   	}
			for ( j=0;j<8;j++) p[i+j]=salt[j];
			result=Digest.digest(p,algorithm) ;
			if ( result==null) return result;
			p=result;
			for ( int k=iteration-1;k>0;k--){
				result=Digest.digest(p,algorithm);
				if ( result==null) return result;
				p=result;
			}
			result=p;
		}
		return result;
	}
	
	/**
	 * The salt is a digest of the password itself, so a given password always yields the same key.
	 * Algorithm code 2 and three iterations are fixed here, and both encrypt and decrypt call this
	 * method.
	 */
	protected byte[] CreateKeyFromPassword(String password){
		byte[] t_salt=null,result=null;	
		t_salt=Digest.digestWithMD5(password);
		if ( t_salt!=null) result=Create_PKCS5_PasswordKey(2,password,t_salt,3);
		return result;
	}
	
	/**
	 * Sizes the buffer from the file length and fills it with a single read call; any exception,
	 * such as a missing file, gives null.
	 */
	private byte[] readfile(String filename){
	     File keyfile=new File(filename);
	     byte[] keybuff=new byte[(int)keyfile.length()];
	    try{  
				FileInputStream keyindata=new FileInputStream(keyfile);
				keyindata.read(keybuff);
				keyindata.close();	    
			}catch (Exception e){
				keybuff=null;    
				}
		return keybuff;
	}
		
	/**
	 * Returns true only if the stream opens, writes and closes without an exception; any exception
	 * becomes false.
	 */
	private boolean writefile(String filename,byte[] data){
		File keyfile=new File(filename);
		boolean	result= false;
		try{
				FileOutputStream keyindata=new FileOutputStream(keyfile);
				keyindata.write(data);
				keyindata.close();
				result=true;
		   }catch (Exception e){}
		return result;
	}

	/**
	 * Expands the key once and encrypts indata_blk consecutive blocks independently, joining the
	 * results; with zero blocks the result is null.
	 */
	private byte[] ecb_encry_proc(byte[] indata,int indata_blk,byte[] key){
		byte[]	t_outp,inp,outp;
		outp=null;
		byte[] g_tempenkey=gen_i_enckey(key);
		inp = indata;
		for (int i = 0; i < indata_blk; i++){
			t_outp = cip(inp, g_tempenkey);
			outp = append(outp, t_outp);
			inp = subset(inp, 8);
		}
		return outp;
	}

	/**
	 * Cases 1 and 2 (FIRST and MID) decrypt exactly 512 blocks with no padding. Cases 3 and 4
	 * (LAST and ONLY) decrypt every block and then strip the padding. Any other status gives null.
	 */
	protected byte[] dec_message_da(int status,byte[] cipher,byte[] key){
		byte[] tail;
		byte[] outdata=null;
		byte[] inbuf;
		int i;
		int tail_posi;
		switch (status){
		case 1:
			if ( cipher.length == MAX_TEXT_LEN * 2 ) {
				outdata=ecb_decry_proc (cipher, MAX_TEXT_LEN/4,key);
			}
			break;
		case 2:
			if ( cipher.length == MAX_TEXT_LEN * 2 ) {
				outdata=ecb_decry_proc (cipher, MAX_TEXT_LEN/4,key);
			}		
			break;
		case 3:
			if ( cipher.length <= MAX_TEXT_LEN * 2 ) {
					inbuf = ecb_decry_proc (cipher, cipher.length/8,key);
				i=0;
				tail_posi=cipher.length-1;
				tail=inbuf;
				// search the last 8 bytes backwards for the 0x01 padding marker
				while( tail[tail_posi] !=1) {
					i++;
					if ( i>=8)	break;
					tail_posi--;
				}
				// For a 5-byte message the block decrypts to p0..p4,1,0,0. Positions 7 and 6 hold
				// 0 and position 5 holds 1, so five bytes are kept. If no 0x01 appears in the last
				// eight bytes, null is returned.
				if ( tail[tail_posi] ==1) {
					outdata=new byte[tail_posi];
					for ( i=0;i<tail_posi;i++) outdata[i]=inbuf[i];
				}
			}
			break;
		case 4:
			if ( cipher.length <= MAX_TEXT_LEN * 2 ) {
				inbuf = ecb_decry_proc (cipher, cipher.length/8,key);
				i=0;
				tail_posi=cipher.length-1;
				tail=inbuf;
				// ONLY is handled exactly as LAST.
				while( tail[tail_posi] !=1) {
					i++;
					if ( i>=8)	break;
					tail_posi--;
				}
				if ( tail[tail_posi] ==1) {
					outdata=new byte[tail_posi];
					for ( i=0;i<tail_posi;i++) outdata[i]=inbuf[i];
				}
			}
			break;
		default:
			break;
		}
		return outdata;
	}

	/**
	 * Cases 1 and 2 encrypt a full 4096-byte chunk as 512 blocks, while cases 3 and 4 pad the data
	 * first. Any other status, or a chunk of the wrong size, gives null.
	 */
	protected byte[] enc_message_da(int status,byte[] plain,byte[]key) {
		char[]	t_inbuf;
		byte[] outdata;
		char t; 
		int	plain_size;
		plain_size = plain.length/1;

		switch (status){
		case 1:
			if( plain_size != MAX_TEXT_LEN + MAX_TEXT_LEN ) {
				outdata=null;
			}	else {
				outdata=ecb_encry_proc ( plain, MAX_TEXT_LEN/4,key);
			}
			break;
		case 2:
			if ( plain_size != MAX_TEXT_LEN + MAX_TEXT_LEN ) {
				outdata=null;
			}	else {
				outdata=ecb_encry_proc ( plain, MAX_TEXT_LEN/4,key);
			}
			break;
		case 3:
			if ( plain_size > MAX_TEXT_LEN + MAX_TEXT_LEN )	outdata=null;
				else{
					int cfb_block=8,pad_bytes,pad_zero_no,tail_bytes,
					first_sndword,len,i;
					byte	last8bytes[];
					char 	inbuf[],word_point[];
					// pad_bytes runs from 1 to 8. A length already on a block boundary still gets
					// a whole block of padding, so the 0x01 marker always exists.
					pad_bytes	=	cfb_block - plain.length % cfb_block ;
					pad_zero_no	=	pad_bytes-1;	
					tail_bytes	=	plain.length ;
					first_sndword	=	( tail_bytes ) >> 1;
					len = first_sndword + 2;
					inbuf = new char[len+( pad_bytes+1 >>1)];
					// This word is the padded word count plus one, so (inbuf[0]-1)/4 below is the
					// block count. A 5-byte message gives (8>>1)+1=5, which is one block; an
					// 8-byte message gives 9, which is two blocks.
					inbuf[0] = (char) ( ((tail_bytes+pad_bytes)>>1)+1 );
					inbuf[1] = ENC_MSG_LAST_ECB;
				word_point	=	idea_uchar_to_ushort ( plain );
					for (  i = 0; i < first_sndword; i++ ) 	
					inbuf[i+2] = word_point[i];
					   
					// pad with a 0x01 marker followed by zeros up to a block boundary
					if (tail_bytes %2 == 1){
						// An odd length leaves its last byte out of the word copy, so that byte
						// leads the padding buffer; for 5 bytes the buffer is p4,1,0,0. Both
						// branches yield exactly (pad_bytes+1)>>1 words.
						last8bytes = new byte[pad_zero_no+2];
						last8bytes[0] =	plain[plain_size-1];
						last8bytes[1] =	1;
						for ( i=0; i<pad_zero_no;i++) 	last8bytes[i+2] =	(char)0;
					} else{
						last8bytes = new byte[pad_zero_no+1];
						last8bytes[0] =	1;
						for ( i=0; i<pad_zero_no;i++) 	last8bytes[i+1] =(char)0;
					}
				word_point	=	idea_uchar_to_ushort ( last8bytes );
					for ( i=0; i< (pad_bytes+1>>1); i++)
					inbuf[i + 2 + first_sndword]= word_point[i];
			// Dropping the two header words means only message bytes and padding are encrypted.
			t_inbuf=subset(inbuf,2);
			t=(char) ((inbuf[0]-1)/4);
			outdata=ecb_encry_proc(idea_ushort_to_uchar(t_inbuf), t,key);
	  	}
			break;		
		case 4:
			if ( plain_size > MAX_TEXT_LEN + MAX_TEXT_LEN )	outdata=null;
				else{
					int cfb_block=8,pad_bytes,pad_zero_no,tail_bytes,
					first_sndword,len,i;
					byte	last8bytes[];
					char 	inbuf[],word_point[];
					// The layout matches case 3, except header word 1 stays zero; it is dropped
					// before encryption either way.
					pad_bytes	=	cfb_block - plain.length % cfb_block ;
					pad_zero_no	=	pad_bytes-1;	
					tail_bytes	=	plain.length ;
					first_sndword	=	( tail_bytes ) >> 1;
					len = first_sndword + 2;
					inbuf = new char[len+( pad_bytes+1 >>1)];
					inbuf[0] = (char) ( ((tail_bytes+pad_bytes)>>1)+1 );
				word_point	=	idea_uchar_to_ushort ( plain );
					for ( i = 0; i < first_sndword; i++ ) inbuf[i+2] = word_point[i];
			if (tail_bytes %2 == 1){
				last8bytes = new byte[pad_zero_no+2];
				last8bytes[0] =	plain[plain_size-1];
				last8bytes[1] =	1;
				for ( i=0; i<pad_zero_no;i++) last8bytes[i+2] =(char) 0;
			}
			else
			{
				last8bytes = new byte[pad_zero_no+1];
				last8bytes[0] =	1;
				for ( i=0; i<pad_zero_no;i++) last8bytes[i+1] =(char) 0;
			}
			   
				word_point	=	idea_uchar_to_ushort ( last8bytes );
					for ( i=0; i< (pad_bytes+1>>1); i++) 
					inbuf[i + 2 + first_sndword]= word_point[i];
			t_inbuf=subset(inbuf,2);
			t=(char) ((inbuf[0]-1)/4);
			outdata=ecb_encry_proc(idea_ushort_to_uchar(t_inbuf), t,key);
	  	}
			break;		
		default:
			outdata=null;
			break;
		}
		return outdata;
	}

	/**
	 * Applies the same length rules as Dec_Message_DA, without the multiple-of-8 rule because the
	 * last chunk is padded here.
	 */
	private byte[] Enc_Message_DA(int status,byte[] plain,byte[] key){
    byte[] outdata=null;
			if  ( ( status != MID && status != FIRST ) || plain.length == MAX_TEXT_LEN * 2 )
			if ( !  ( (status == LAST || status == ONLY) && ( plain.length > MAX_TEXT_LEN*2 )) ) 
				outdata=enc_message_da(status,plain,key);
			return outdata;
	}
	/**
	 * Input of up to 4096 bytes is decrypted as one ONLY chunk. Longer input is split into a
	 * 4096-byte FIRST chunk, more 4096-byte MID chunks while over 4096 bytes remain, and a LAST
	 * chunk with the rest; 9000 bytes split as 4096, 4096 and 808. If any chunk fails, null is
	 * returned and earlier output is discarded.
	 */
	private byte[] CSP_DADecrypt(byte[] input,byte[] key){
			int bytesLeft,bytesOver;
      byte[] t_input,t_output,output;
      byte[] outdata=null;
			if  ( input.length <= MAX_BLOCK_LEN )
				outdata=Dec_Message_DA(ONLY,input,key);
				else {
		    	bytesLeft = input.length;
					bytesOver = 0;
					t_input	= subset(input,bytesOver,MAX_BLOCK_LEN );
					output = null;
					t_output = Dec_Message_DA(FIRST, t_input, key );
			if (t_output != null ) {
				bytesLeft	-= MAX_BLOCK_LEN;
					bytesOver	+= MAX_BLOCK_LEN;
					output		=	append ( output,t_output );
			while (bytesLeft > MAX_BLOCK_LEN ) {
				t_input		= subset(input, bytesOver, MAX_BLOCK_LEN );
							t_output = Dec_Message_DA(MID, t_input,key );
			if (t_output == null ) return outdata;
							bytesLeft	-= MAX_BLOCK_LEN;		
								bytesOver	+= MAX_BLOCK_LEN;		
								output		= append ( output,t_output );
						}
				t_input	= subset( input, bytesOver, bytesLeft );
				t_output		= Dec_Message_DA ( LAST, t_input, key );
			if (t_output == null ) return outdata;
				output		=	append ( output,t_output );
				outdata = output;
			}
			}
			return outdata;
	}							

	/**
	 * Splits the input the same way as CSP_DADecrypt, but only for a 16-byte key. A 9000-byte
	 * input yields chunks of 4096, 4096 and 808, and the last is padded to 816.
	 */
	private byte[] CSP_DAEncrypt(byte[] input,byte[] key){
			int bytesLeft, bytesOver;
			byte[] t_input,t_output,output;
      byte[] outdata=null;
			if ( key.length == 16 ){
			if ( input.length <= MAX_BLOCK_LEN ) 
				outdata = Enc_Message_DA(ONLY,input, key);
			else{
			   bytesLeft = input.length;
					bytesOver = 0;
					t_input	= subset(input,bytesOver,MAX_BLOCK_LEN );
					output 		= null;
					t_output = Enc_Message_DA(FIRST, t_input, key );
			if (t_output == null ) return outdata;
					
					bytesLeft	-= MAX_BLOCK_LEN;
					bytesOver	+= MAX_BLOCK_LEN;
					output		= append ( output,t_output );
			while (bytesLeft > MAX_BLOCK_LEN ) {
						t_input = subset( input, bytesOver, MAX_BLOCK_LEN );
			t_output = Enc_Message_DA(MID, t_input,key );
					if (t_output == null ) return outdata;
						
						bytesLeft	-= MAX_BLOCK_LEN;
						bytesOver	+= MAX_BLOCK_LEN;
						output		=	append(output,t_output );
					}
				t_input	= subset(input,bytesOver,bytesLeft );
				t_output	=	Enc_Message_DA(LAST, t_input, key );
				if (t_output == null ) return outdata;
	
				output		= append(output,t_output );
				outdata		= output;			
			}
			}
			return outdata;
	}
	
	/**
	 * Draws a fresh session key for each seal by hashing 100 bytes from SecureRandom.
	 */
	private byte[] creatRandomKey(){
		byte[]	randombytes=new byte[100];
		Digest tes1=new Digest();
		SecureRandom rad=new SecureRandom();
		rad.nextBytes(randombytes);
		return tes1.digestWithMD5(randombytes);
	}
	
	/**
	 * SEAL reads modulus and public exponent as the first two integers of keyder. OPEN reads a
	 * nine-integer RSA private key sequence, with the modulus at index 1 through the CRT
	 * coefficient at index 8. Any exception, or a mode other than OPEN or SEAL, gives null.
	 */
	protected byte[] EnvelopProc(byte[] keyder,int openORseal,byte[] indata){
		byte[] nullbyte=null;
		byte[] envodata,encdata,opendata,enckey;
		byte[] rankey;
		ASN1EncodableVector asnseq=new ASN1EncodableVector();
		try{
			if ( openORseal==SEAL) {
				ByteArrayInputStream bIn = new ByteArrayInputStream( keyder);
				DERObject dobj = (new ASN1InputStream(bIn)).readObject();
				ASN1Sequence ass=(ASN1Sequence)dobj;
				bIn.close();
				BigInteger mod=DERInteger.getInstance(ass.getObjectAt(0) ).getValue();
				BigInteger exp=DERInteger.getInstance(ass.getObjectAt(1) ).getValue();
				// The session key is RSA-encrypted with PKCS#1 v1.5 padding through PKCS1Encoding
				// over RSAEngine.
				rankey=creatRandomKey();
				RSAKeyParameters pubParameters=new RSAKeyParameters(false,mod,exp);
				AsymmetricBlockCipher eng = new RSAEngine();
				AsymmetricBlockCipher eng1 = new PKCS1Encoding(eng);
				eng1.init(true, pubParameters);
				enckey=eng1.processBlock(rankey, 0, rankey.length);
				
				// The data is encrypted through the byte-key path, which hashes the session key
				// again before IDEA uses it.
				encdata=encrypt(rankey,indata);
				// algorithm identifier "IDEA-RSA"
				byte[] alg=new byte[8];
				alg[0]=0x49;
				alg[1]=0x44;
				alg[2]=0x45;
				alg[3]=0x41;
				alg[4]=0x2d;
				alg[5]=0x52;
				alg[6]=0x53;
				alg[7]=0x41;

			// The envelope holds, in order: version 1, tag 7 carrying the algorithm bytes, the
			// RSA-encrypted key, and the IDEA ciphertext. OPEN reads only the last two, at indexes
			// 2 and 3.
			DERInteger verobj=new DERInteger(1);
			asnseq.add(verobj);

			DERUnknownTag algobj=new DERUnknownTag(7,alg);
			asnseq.add(algobj);
			
			DEROctetString asnkey=new DEROctetString(enckey);
			asnseq.add(asnkey);
			
			DEROctetString asndat=new DEROctetString(encdata);			
			asnseq.add(asndat);
			
			DERSequence derseq=new DERSequence(asnseq);
			// The DERBitString encodes the sequence to DER and getBytes returns those octets, so
			// the result is the sequence encoding that OPEN parses back.
			DERBitString derbit=new DERBitString(derseq);
			envodata=derbit.getBytes();
			return envodata;
			}else if ( openORseal==OPEN ){
				ByteArrayInputStream bIn = new ByteArrayInputStream( keyder);
				DERObject encdobj = (new ASN1InputStream(bIn) ).readObject();
				ASN1Sequence encass=(ASN1Sequence)encdobj;
				BigInteger mod=DERInteger.getInstance(encass.getObjectAt(1) ).getValue();
				BigInteger pubexp=DERInteger.getInstance(encass.getObjectAt(2) ).getValue();
				BigInteger priexp=DERInteger.getInstance(encass.getObjectAt(3) ).getValue();
				BigInteger primeP=DERInteger.getInstance(encass.getObjectAt(4) ).getValue();
				BigInteger primeQ=DERInteger.getInstance(encass.getObjectAt(5) ).getValue();
				BigInteger DP=DERInteger.getInstance(encass.getObjectAt(6) ).getValue();
				BigInteger DQ=DERInteger.getInstance(encass.getObjectAt(7) ).getValue();
				BigInteger QmodP=DERInteger.getInstance(encass.getObjectAt(8) ).getValue();
				bIn.close();
				ByteArrayInputStream bIn1=new ByteArrayInputStream(indata);
				DERObject inobj=(new ASN1InputStream(bIn1) ).readObject();
				ASN1Sequence inSquen=(ASN1Sequence)inobj;
				enckey=ASN1OctetString.getInstance(inSquen.getObjectAt(2) ).getOctets();
				encdata=ASN1OctetString.getInstance(inSquen.getObjectAt(3) ).getOctets();
				BigInteger onepar=new BigInteger("1",16);
				// private exponent is recomputed from e and (p-1)(q-1)
				priexp=pubexp.modInverse( (primeP.subtract(onepar)).multiply(primeQ.subtract(onepar) ) );
				// Apart from the recomputed private exponent, the CRT values are used as read from
				// the key.
				RSAPrivateCrtKeyParameters parameters=
					new RSAPrivateCrtKeyParameters(mod,pubexp,priexp,primeP,primeQ,DP,DQ,QmodP);
				AsymmetricBlockCipher eng = new RSAEngine();
				AsymmetricBlockCipher eng1 = new PKCS1Encoding(eng);
				eng1.init(false, parameters);
				// Recovers the session key, which decrypt then hashes exactly as encrypt did
				// during SEAL.
				byte[] rankey1=eng1.processBlock(enckey, 0, enckey.length);
				opendata=decrypt(rankey1,encdata);
				return opendata;
			}
		}catch (Exception e){
			// Prints the stack trace and returns null for any parse, RSA or cast failure.
			e.printStackTrace();
			return nullbyte;
		}
		return nullbyte;
	}

	/**
	 * getBytes uses the platform default charset.
	 */
	protected byte[] EnvelopProc(byte[] keyder,int openORseal,String indata){

		return EnvelopProc(keyder,openORseal,indata.getBytes());
	}

		/**
		 * Demonstration run: reads key files from fixed paths, seals the text 123 with the public
		 * key, and opens it with the private key. It then writes the envelope and the recovered
		 * text to files, printing only an exception's message on failure.
		 */
		public	static	void	main(String[]args){
    File envolop=new File("e:/envolop.der");
		File openenvolop=new File("e:/openenvo.txt");
		File pubkeyfile=new File("e:/zhengshu/sampleorgpubkey.der");
		File plainuserkey=new File("E:/zhengshu/sampleorg私钥.der");

    
		byte[] bs=new byte[(int)envolop.length()];
		byte[] plainkeydata=new byte[(int)plainuserkey.length()];
		byte[] pubkey=new byte[(int)pubkeyfile.length()];
		Encrypt test=new Encrypt();
		try{
			File prikeyf1=new File("E:\\envo.der");
			byte[] prikey1=new byte[(int)prikeyf1.length()];
			FileInputStream prikeyfile1=new FileInputStream(prikeyf1);
			prikeyfile1.read(prikey1);
			prikeyfile1.close();

			FileInputStream plainkeyfile=new FileInputStream(plainuserkey);
			plainkeyfile.read(plainkeydata);
			plainkeyfile.close();

			FileInputStream publickeyfile=new FileInputStream(pubkeyfile);
			publickeyfile.read(pubkey);
			publickeyfile.close();
			
			// SEAL and OPEN are static, so accessing them through test reads the class constants.
			byte[] envodata=test.EnvelopProc(pubkey,test.SEAL,"123");
			byte[] opendata=test.EnvelopProc(plainkeydata,test.OPEN,envodata);
			
			FileOutputStream keyfile=new FileOutputStream(envolop);
			keyfile.write(envodata);
			keyfile.close();
			FileOutputStream openfile=new FileOutputStream(openenvolop);
			openfile.write(opendata);
			openfile.close();
		}catch (Exception e){
				System.out.println(e.getMessage());	
			}
	}
	
	
}
