/*
 * Returns a file's MD5 digest as a 32-character lowercase hex string, reading the file in 32 KB
 * chunks; it returns null if the file can't be read.
 */
package com.pelvora.YDKit;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class SecurityUtils {
	public static String md5(File f) {
		try {
			FileInputStream fis = new FileInputStream(f);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[32768];
			int read;
			while ((read = fis.read(buf)) > 0) {
				md.update(buf, 0, read);
			}
			fis.close();
			
			StringBuilder sb = new StringBuilder();
			byte[] bytes = md.digest();
			for (int i = 0; i < bytes.length; i++) {
				// & 0xFF stops negative bytes from becoming "ffffff.."; toHexString drops leading
				// zeros, so 0x0A gives "a" and is padded to "0a".
				String val = Integer.toHexString(bytes[i] & 0xFF);
				if (val.length() == 1) {
					sb.append("0");
					sb.append(val);
				} else
					sb.append(val);
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
