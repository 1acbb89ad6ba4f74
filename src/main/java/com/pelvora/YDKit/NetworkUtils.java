/*
 * Fetches URLs with caching turned off. downloadFile streams a response body into a file and
 * returns true or false. stringWithContentsOfURL reads a body as text, stops near
 * MAX_STRING_LENGTH characters, and returns null on any exception.
 */
package com.pelvora.YDKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class NetworkUtils {
	static final int MAX_STRING_LENGTH = 1024 * 1024 * 4;
	
	public static boolean downloadFile(String u, File dest) {
		try {
			URL url = new URL(u);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			
			InputStream in = connection.getInputStream();
			FileOutputStream fos = new FileOutputStream(dest);
			byte[] buffer = new byte[32768];
			int read;
			while ((read = in.read(buffer)) > 0)
				fos.write(buffer, 0, read);
			in.close();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes the partly written file so a failed download leaves nothing at dest.
			dest.delete();
		}
		return false;
	}
	
	public static String stringWithContentsOfURL(String u) {
		try {
			URL url = new URL(u);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			InputStreamReader in = new InputStreamReader(connection.getInputStream());
			StringBuffer out = new StringBuffer();
			char[] buffer = new char[8192];
			int read;
			long total = 0;
			while ((read = in.read(buffer)) > 0) {
				out.append(buffer, 0, read);
				total += read;
				// The cap is checked after appending, so the text can run past it by up to 8191
				// characters when reads come back short; with full 8192-character reads it stops
				// at exactly 4194304.
				if (total >= MAX_STRING_LENGTH)
					break;
			}
			in.close();
			return out.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
