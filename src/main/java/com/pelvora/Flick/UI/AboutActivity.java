package com.pelvora.Flick.UI;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvora.Flick.R;

/**
 * About screen, opened from the settings list. It shows the app's icon, name and version.
 */
public class AboutActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScrollView view = new ScrollView(this);
		setContentView(view);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		view.addView(linearLayout);
		
		//Create the logo
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.ic_launcher);
		linearLayout.addView(imageView);
		
		//Create the name and version
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.app_name) + " " + version);
		linearLayout.addView(textView);
	}
}
