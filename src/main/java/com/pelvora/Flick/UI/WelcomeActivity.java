/*
 * Asks for a display name on a single screen built in code: a logo, a prompt and a text field
 * prefilled with the stored displayName. An editor action on the field calls setName. setName
 * rejects an empty name with a dialog; otherwise it commits the name to the private "prefs"
 * SharedPreferences, sets RESULT_OK and finishes.
 */
package com.pelvora.Flick.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Flick.R;

public class WelcomeActivity extends Activity{
	/**
	 * Created in onCreate and read by onResume and the editor listener, so it is null until
	 * onCreate has run.
	 */
	EditText nameEditor = null;
	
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
		imageView.setImageResource(R.drawable.flick_welcome);
		linearLayout.addView(imageView);
		
		//Create the prompt
		TextView textView = new TextView(this);
		textView.setText("Please enter a display name and press Enter:");
		linearLayout.addView(textView);
		
		//Create the editor
		nameEditor = new EditText(this);
		nameEditor.setText(this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("displayName", "Android Device"));
		// Capitalises each word and allows autocorrect; without the multi-line flag the field
		// stays single-line text.
		nameEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter arrives as both a key down and a key up. Acting only on the
				// down event, or on a soft-keyboard action with no event, saves once per press.
				// Returning true marks every editor action as handled.
				if((event != null && event.getAction() == KeyEvent.ACTION_DOWN) || event == null)
					setName(nameEditor.getText().toString());
				return true;
			}
		});
		linearLayout.addView(nameEditor);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//Google Analytics
		FlickApplication.tracker.setScreenName("Welcome");
		FlickApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Selecting all the text lets the first keystroke replace the prefilled name.
		nameEditor.selectAll();
	}
	
	/**
	 * Returns at once if the activity is already finishing, so a repeated Enter after a successful
	 * save does nothing. Only length is checked, so an empty string shows a dialog and keeps the
	 * screen open, while a name made only of spaces is saved.
	 */
	void setName(String name){
		//First make sure the activity is still sane
		if(this.isFinishing())
			return;
		
		//Make sure the name is valid
		if(name.length() == 0){
			new AlertDialog.Builder(this).setTitle("Invalid Name").setMessage("Please enter a longer name!").setNegativeButton("Dismiss", null).show();
			return;
		}
		
		//Set this as the display name
		SharedPreferences.Editor editor = this.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putString("displayName", name);
		editor.commit();
		
		//Finish the activity
		this.setResult(Activity.RESULT_OK);
		// RESULT_OK was set just before this, so a caller that started this screen for a result
		// can tell a saved name from a Back press, which leaves the default cancelled result.
		this.finish();
	}
}
