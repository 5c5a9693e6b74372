/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding, Base64-encodes the ciphertext with the
 * URL-safe alphabet, and then hex-encodes that Base64 text, so the results travel as uppercase
 * hex. decrypt runs the same chain backwards. Both public entry points take the key and IV bytes
 * from the one class constant, so decrypt can only read what encrypt wrote under that constant.
 * Failures are caught and printed, and each method then returns an empty result instead of
 * throwing.
 */
package com.alvelix.plugin.utility;

import android.util.Base64;

import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	private static final String  PASSWORD_ENC_SECRET = "REPLACE_WITH_KEY";

	 /**
	  * Turns each byte into two uppercase hex digits with no separator. For example, {10, -1}
	  * gives "0AFF": -1 masked with 0xFF is 255, which is "ff", and 10 is "a", padded to "0a".
	  */
	 public static String bytes2HexString(byte[] b) {
	        String ret = "";
	        String hex = "";
	        for (int i = 0; i < b.length; i++) {
	            hex = Integer.toHexString(b[i] & 0xFF);
	            if (hex.length() == 1) {
	                hex = '0' + hex;
	            }
	            ret += hex.toUpperCase();
	        }
	        return ret;
	    }
	 
	    private static byte charToByte(char c) {
	        return (byte) "0123456789ABCDEF".indexOf(c);
	    }

	
	/**
	 * Null, empty or odd-length hex makes hexString2Bytes return null. The helper then throws,
	 * result stays empty, and an empty string comes back.
	 */
	public static String decrypt(String sSrc) {
		
		byte[] data=hexString2Bytes(sSrc);
		byte[] result = new byte[0];
		try {
			result = decryptBase64EncodeData(data, PASSWORD_ENC_SECRET.getBytes(), PASSWORD_ENC_SECRET.getBytes(), "AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String( result);
	}

	/**
	 * The data bytes are Base64 text, as hex-decoding encrypt's output produces. Key and IV each
	 * need at least 16 bytes, or InvalidParameterException is thrown before any cipher work
	 * starts.
	 */
	private static byte[] decryptBase64EncodeData(byte[] hexEncodedDataBytes, byte[] aesKeyBytes, byte[] ivBytes, String transformation) throws Exception {
		if (hexEncodedDataBytes == null || hexEncodedDataBytes.length == 0 || aesKeyBytes == null
				|| aesKeyBytes.length < 16 || ivBytes == null || ivBytes.length < 16 ||
				transformation == null || transformation.length() == 0) {
			throw new InvalidParameterException();
		}
		// URL_SAFE must match the flag used when encoding, because that alphabet uses '-' and '_'
		// in place of '+' and '/'.
		byte[] encryptedBinaryData = Base64.decode(hexEncodedDataBytes, Base64.URL_SAFE);
		IvParameterSpec ivParamSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec secretKey = new SecretKeySpec(aesKeyBytes, "AES");
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
		byte[] binaryData = cipher.doFinal(encryptedBinaryData);
		return binaryData;
	}

	/**
	 * Null or empty input, or any cipher failure, leaves result as an empty array, which
	 * bytes2HexString turns into an empty string.
	 */
	public static String encrypt(String sSrc) {
		byte[] result = new byte[0];
		try {
			result = encryptAndBase64Encode(sSrc.getBytes(), PASSWORD_ENC_SECRET.getBytes(), PASSWORD_ENC_SECRET.getBytes(), "AES/CBC/PKCS5Padding");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes2HexString(result);
	}

	private static byte[] encryptAndBase64Encode(byte[] dataBytes, byte[] aesKeyBytes, byte[] ivBytes, String transformation) throws Exception {
		if (dataBytes == null || dataBytes.length == 0 || aesKeyBytes == null || aesKeyBytes.length == 0 || ivBytes
				== null || ivBytes.length == 0 || transformation == null || transformation.length() == 0) {
			throw new InvalidParameterException();
		}
		IvParameterSpec ivParamSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec secretKey = new SecretKeySpec(aesKeyBytes, "AES");
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);
		byte[] binaryData = cipher.doFinal(dataBytes);
		// Without NO_WRAP, Android's encoder also inserts line breaks. They get hex-encoded along
		// with the rest, and the decoder skips them again.
		return Base64.encode(binaryData, Base64.URL_SAFE);
	}
	
	
	/**
	 * Each pair of characters becomes one byte, high digit first. For example, "4A" gives 4<<4 |
	 * 10 = 74.
	 */
	public static byte[] hexString2Bytes(String hexString) {
        //hexString的长度对2取整，作为bytes的长度
        if(hexString==null||hexString.equals("")){
            return null;
        }
        if (hexString.length() % 2 != 0) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hexString.toCharArray();
        //将hexString每两个字节变成一个byte
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

	
}
