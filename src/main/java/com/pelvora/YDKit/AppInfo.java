/*
 * Gives each install its own identifier: the first call stores a string from StringUtils.random in
 * private preferences, and every later call returns that stored value.
 */
package com.pelvora.YDKit;

import android.content.Context;
import android.content.SharedPreferences;

public class AppInfo {
	public static String getInstallIdentifier(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("appinfo.db", Context.MODE_PRIVATE);
		
		if (sp.contains("installIdentifier"))
			return sp.getString("installIdentifier", null);
		
		String ret = StringUtils.random();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("installIdentifier", ret);
		editor.commit();
		return ret;
	}
}
