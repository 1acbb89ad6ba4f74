/*
 * Draws the settings list row by row, building each row's views in code on every getView call and
 * reading current values straight from the private "prefs" SharedPreferences. The fixed count of
 * 14 rows and the position numbers here must match the branches in
 * SettingsActivity.onListItemClick, which writes the same keys and then asks this adapter to
 * redraw. Setting rows put a grey label on the left and a blue value on the right. Action rows
 * show only a label, and positions 4 and 7 are thin blue separators. convertView is never reused,
 * so each redraw allocates new views.
 */
package com.pelvora.Flick.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingsListAdapter extends BaseAdapter{
	@Override
	public int getCount() {
		// Fixed row count. Each position from 0 to 13 has a branch in getView, and any change here
		// needs a matching branch both there and in SettingsActivity.onListItemClick.
		return 14;
	}

	@Override
	public Object getItem(int position) {
		// Rows are not backed by item objects; callers work from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which is the id value onListItemClick receives.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read on every call, so a redraw after SettingsActivity commits a change shows the new
		// value.
		SharedPreferences prefs = parent.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Scale factor from density-independent units to pixels. The 44-unit minimum height below
		// becomes, for example, 88 pixels at density 2.0, while the padding values of 10 are
		// passed as raw pixels and do not scale.
		float density = parent.getContext().getResources().getDisplayMetrics().density;
		
		RelativeLayout view = new RelativeLayout(parent.getContext());
		view.setMinimumHeight((int)(44 * density));
		
		// Each setting branch repeats the same layout: the label aligned to the parent's left, the
		// value aligned right, and both centered vertically in the RelativeLayout.
		if(position == 0){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Image Quality");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			String quality = "Low";
			// Each of the three checks reads the key again. A stored 0, or any value other than 1,
			// 2 or 3, falls through to Low.
			if(prefs.getInt("imageQuality", 0) == 1)
				quality = "Medium";
			if(prefs.getInt("imageQuality", 0) == 2)
				quality = "High";
			if(prefs.getInt("imageQuality", 0) == 3)
				quality = "Maximum";
			TextView statusField = new TextView(parent.getContext());
			statusField.setText(quality);
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 1){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Background Service");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			String status = "Disabled";
			// Any nonzero value shows Enabled, which matches the SettingsActivity toggle that
			// writes 1 or 0.
			if(prefs.getInt("backgroundService", 0) == 0)
				status = "Disabled";
			else
				status = "Enabled";
			TextView statusField = new TextView(parent.getContext());
			statusField.setText(status);
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 2){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("After flicking items");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			String value = "Delete";
			// Only exactly 1 shows Keep; 0 and every other value show Delete.
			if(prefs.getInt("keepAfterFlicking", 0) == 1)
				value = "Keep";
			TextView statusField = new TextView(parent.getContext());
			statusField.setText(value);
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 3){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Name");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			TextView statusField = new TextView(parent.getContext());
			// Uses the same default as the Display Name dialog and WelcomeActivity, so an unset
			// name reads Android Device in all three places.
			statusField.setText(prefs.getString("displayName", "Android Device"));
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 4){
			//Draw a separator
			view.setMinimumHeight(2);
			view.setBackgroundResource(android.R.color.holo_blue_light);
		}else if(position == 5){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Flickr Wallpaper");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			String status = "Disabled";
			// Same rule as the background service row: nonzero means Enabled, this time for the
			// ui.flickrWallpaper flag.
			if(prefs.getInt("ui.flickrWallpaper", 0) == 0)
				status = "Disabled";
			else
				status = "Enabled";
			TextView statusField = new TextView(parent.getContext());
			statusField.setText(status);
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 6){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Update Rate");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
			
			//Draw the value
			String status = "Enabled";
			// Maps the stored minutes back to text, so the default 15 shows 15 minutes and -1
			// shows Once. A value outside the seven listed keeps the initial label Enabled.
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == -1)
				status = "Once";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 1)
				status = "1 minute";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 2)
				status = "2 minutes";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 5)
				status = "5 minutes";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 15)
				status = "15 minutes";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 30)
				status = "30 minutes";
			if(prefs.getInt("ui.flickrWallpaperUpdateRate", 15) == 60)
				status = "1 hour";
			TextView statusField = new TextView(parent.getContext());
			statusField.setText(status);
			statusField.setTextColor(parent.getContext().getResources().getColor(android.R.color.holo_blue_light));
			statusField.setPadding(0, 0, 10, 0);
			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(statusField, statusParams);
		}else if(position == 7){
			//Draw a separator
			view.setMinimumHeight(2);
			// Second separator, placed between the wallpaper settings and the action rows.
			view.setBackgroundResource(android.R.color.holo_blue_light);
		}else if(position == 8){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			// From here to the last row, each row shows only a label; the action itself runs in
			// SettingsActivity.onListItemClick.
			nameField.setText("Feedback & Suggestions");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}else if(position == 9){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Tell a Friend");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}else if(position == 10){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Rate");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}else if(position == 11){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Follow us on Twitter");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}else if(position == 12){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("Share Flick");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}else if(position == 13){
			//Draw the name
			TextView nameField = new TextView(parent.getContext());
			nameField.setText("About");
			nameField.setTextColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
			nameField.setPadding(10, 0, 0, 0);
			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(nameField, nameParams);
		}
		// The same freshly built layout is returned whichever branch ran, and nothing is cached
		// between calls.
		return view;
	}
}
