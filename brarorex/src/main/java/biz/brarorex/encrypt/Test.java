/*
 * Manual checks run from main methods. main derives a key from two strings, encrypts and then
 * decrypts the last two of four values, and prints the original, encrypted and decrypted vectors
 * side by side. main2 round-trips a mixed-script string through UTF-8 and through Base64, and
 * prints whether each trip gives back the input.
 */
package biz.brarorex.encrypt;

import java.util.Vector;

class Test {

    public static void main(String[] args) throws Exception {
        
        Vector argsIn = new Vector();
        argsIn.add("Abc123");
        argsIn.add("12345");
        argsIn.add("jdoe");
        argsIn.add("password");
        
        byte[] key = ExtDeviceEncryptionV1.generateKey((String) argsIn.get(0), (String) argsIn.get(1));
        System.out.println("Key (base64): " + new String(Base64.encode(key)));
        
        // Working on copies leaves argsIn unchanged, so the three printed vectors line up element
        // by element. Decryption reads from enc, not from dec.
        Vector enc = new Vector(argsIn);
        enc.set(2, ExtDeviceEncryptionV1.encrypt(key, (String) enc.get(2)));
        enc.set(3, ExtDeviceEncryptionV1.encrypt(key, (String) enc.get(3)));
        
        Vector dec = new Vector(enc);
        dec.set(2, ExtDeviceEncryptionV1.decrypt(key, (String) enc.get(2)));
        dec.set(3, ExtDeviceEncryptionV1.decrypt(key, (String) enc.get(3)));
        
        
        System.out.println(argsIn);
        System.out.println(enc);
        
        System.out.println(dec);
        
    }
    

	public static void main2(String[] args) throws Exception {
		
		// ASCII mixed with non-Latin characters makes the UTF-8 conversion handle multi-byte
		// sequences.
		String in = "The squick brownd foxP\u0753\u0901\u1067\u9294 jumps over the lazy dog\u3053\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u4e0a\u306e\u5370\u5237\u306e\u5b9f\u884c\u304c\u8981\u6c42\u3055\u308c\u3066\u3044\u308b\u305f\u3081\u3001\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u9589\u3058\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3002";
		
		byte[] utf8 = EncryptionUtils.convertToUTF8(in);

		String out = EncryptionUtils.convertFromUTF8(utf8);
		
		System.out.println(out);
		
		System.out.println(out.equals(in) ? "SUCCESS" : "FAIL!");
		
		String b64enc = new String(Base64.encode(utf8));
		
		byte[] b64dec = Base64.decode(b64enc.toCharArray());
		
		System.out.println(b64enc);
		// Compares the decoded bytes with the UTF-8 bytes that were encoded, so true means Base64
		// lost nothing.
		System.out.println(arrayEquals(b64dec, utf8));
		
	}
	
	
    /**
     * Compares all bytes of two arrays.
     */
    public static boolean arrayEquals(byte[] first, byte[] second) {
        
        // The same reference, including two nulls, counts as equal; a single null does not.
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        
        int length = first.length;
        if (second.length != length) {
            return false;
        }
        
        for (int i = 0; i < length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }
    
    
	
}
