/*
 * Shows a fixed list of settings and actions, and turns taps on its rows into edits of the private
 * "prefs" SharedPreferences file. SettingsListAdapter draws each row from that same file. For that
 * reason every write goes through setSetting, which commits the value and then calls
 * notifyDataSetChanged so the rows are redrawn with the new value. The row positions in
 * onListItemClick must match the ones the adapter draws. Positions 0 to 3, 5 and 6 are settings, 4
 * and 7 are separators with no click branch, and 8 to 13 hand off to Utils helpers or
 * AboutActivity and close this screen.
 */
package com.pelvora.Flick.UI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Shared.Utils;

public class SettingsActivity extends ListActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter keeps no state of its own and reads the preferences each time it draws a
		// row.
		setListAdapter(new SettingsListAdapter());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//Google Analytics
		FlickApplication.tracker.setScreenName("Settings");
		// Sends a screen view under the name set just above. This runs each time the activity
		// becomes visible, not only when it is created.
		FlickApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Positions are the adapter's row indices, so keep both in step when adding or moving a
		// row. Positions 1, 2 and 5 flip an int flag: any nonzero stored value becomes 0, and 0
		// becomes 1.
		if(position == 0){
			SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			
			//Create a dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Image Quality");
			// The stored index is used directly as the checked item, so imageQuality 0 to 3 maps
			// to Low through Maximum. Picking an item saves it at once and dismisses the dialog,
			// with no confirm button.
			builder.setSingleChoiceItems(new String[]{"Low", "Medium", "High", "Maximum"}, prefs.getInt("imageQuality", 0), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setSetting("imageQuality", which);
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if(position == 1)
			setSetting("backgroundService", this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("backgroundService", 0) != 0 ? 0 : 1);
		else if(position == 2)
			setSetting("keepAfterFlicking", this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("keepAfterFlicking", 0) != 0 ? 0 : 1);
		else if(position == 3){
			final SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Declared final so the Save listener can read its text when the dialog closes. Cancel
			// has a null listener, so it only closes the dialog and nothing is written.
			final EditText editText = new EditText(this);
			editText.setMaxLines(1);
			editText.setText(prefs.getString("displayName", "Android Device"));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Display Name");
			builder.setView(editText);
			builder.setNeutralButton("Cancel", null);
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saves the text exactly as typed; no length check is made on this path.
					setSetting("displayName", editText.getText().toString());
				}
			});
			builder.show();
		}
		else if(position == 5)
			setSetting("ui.flickrWallpaper", this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("ui.flickrWallpaper", 0) != 0 ? 0 : 1);
		else if(position == 6){
			int selected = 0;
			
			// The stored value is in minutes, with -1 for Once, and the lookup below turns it back
			// into a list index; the default 15 gives index 4. A value outside the seven listed
			// leaves selected at 0, so Once is checked.
			int currentUpdateRate = this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("ui.flickrWallpaperUpdateRate", 15);
			if(currentUpdateRate == -1)
				selected = 0;
			else if(currentUpdateRate == 1)
				selected = 1;
			else if(currentUpdateRate == 2)
				selected = 2;
			else if(currentUpdateRate == 5)
				selected = 3;
			else if(currentUpdateRate == 15)
				selected = 4;
			else if(currentUpdateRate == 30)
				selected = 5;
			else if(currentUpdateRate == 60)
				selected = 6;
			
			//Create a dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Flickr Update Rate");
			builder.setSingleChoiceItems(new String[]{"Once", "1 minute", "2 minutes", "5 minutes", "15 minutes", "30 minutes", "1 hour"}, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The inverse of the lookup above. For example, which 3 becomes 5 minutes and
					// which 0 becomes -1.
					int update = 5;
					if(which == 0)
						update = -1;
					else if(which == 1)
						update = 1;
					else if(which == 2)
						update = 2;
					else if(which == 3)
						update = 5;
					else if(which == 4)
						update = 15;
					else if(which == 5)
						update = 30;
					else if(which == 6)
						update = 60;
					else
						update = -1;
					setSetting("ui.flickrWallpaperUpdateRate", update);
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if(position == 8){
			Utils.sendFeedback(this);
			// Each action row closes the settings screen after handing off to its helper.
			this.finish();
		}else if(position == 9){
			Utils.tellAFriend(this, "Simple file sharing", "Check out Flick - Easily share files by flicking between Android, iOS, Mac, PC and Linux! Visit http://fileshare.example");
			this.finish();
		}else if(position == 10){
			Utils.rate(this);
			this.finish();
		}else if(position == 11){
			Utils.followOnTwitter(this, "example_account");
			this.finish();
		}else if(position == 12){
			Utils.share(this, "Check out Flick", "http://fileshare.example");
			this.finish();
		}else if(position == 13){
			// This screen is finished and About is started in its place, so Back from About does
			// not land here.
			this.finish();
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before notifyDataSetChanged makes the
	 * adapter's getView read it again.
	 */
	void setSetting(String setting, int value){
		//Get prefs
		SharedPreferences.Editor editor = this.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putInt(setting, value);
		editor.commit();
		
		//Update UI
		((SettingsListAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * String counterpart of the int overload, used for displayName, with the same
	 * commit-then-redraw order.
	 */
	void setSetting(String setting, String value){
		//Get prefs
		SharedPreferences.Editor editor = this.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putString(setting, value);
		editor.commit();
		
		//Update UI
		((SettingsListAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
