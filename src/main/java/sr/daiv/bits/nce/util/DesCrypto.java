/*
 * Decrypts hex-encoded DES/CBC/PKCS5 ciphertext to a UTF-8 string, using the key's first eight
 * characters as both key and IV.
 */
package sr.daiv.bits.nce.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

//DES解密
public class DesCrypto {

	public static String decrypt(String text, String key) {
		String value = "";
		byte[] byteMi = null;
		byte[] byteMing = null;
		try {
			byteMi = hexToBytes(text);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKey = new DESKeySpec(key.substring(0, 8).getBytes());
			SecretKeyFactory secretKeyFactory = SecretKeyFactory
					.getInstance("DES");
			SecretKey thisKey = secretKeyFactory.generateSecret(desKey);
			IvParameterSpec iv = new IvParameterSpec(key.substring(0, 8)
					.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, thisKey, iv);
			byteMing = cipher.doFinal(byteMi);
			value = new String(byteMing, "UTF-8");
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, such as non-hex text, a key shorter than eight characters or bad padding,
		// is printed and yields an empty string.
		return "";
	}

	/**
	 * 十六进制字符串 -> byte [ ] 数组
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] hexToBytes(String hexString) {

		// Two characters per byte, and an odd trailing character is ignored. Example: "0aff" gives
		// 0x0A, then 255 cast to (byte) -1.
		byte[] bytes = new byte[hexString.length() / 2];

		for (int i = 0; i < bytes.length; i++) {

			bytes[i] = (byte) Integer.parseInt(
					hexString.substring(2 * i, 2 * i + 2), 16);

		}

		return bytes;
	}
}
