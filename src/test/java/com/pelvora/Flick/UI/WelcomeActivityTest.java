/*
 * Checks the first-run name screen. Pressing Done on a filled name field stores the text as
 * displayName in the prefs preferences and finishes the activity. An empty field instead opens an
 * Invalid Name dialog, stores nothing and keeps the screen open.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Test
	public void enteredNameIsStoredAndScreenCloses() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		activity.nameEditor.setText("Alice's Phone");
		// Calling onEditorAction with IME_ACTION_DONE stands in for the keyboard's Done key.
		activity.nameEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		
		assertEquals("Alice's Phone", activity.getSharedPreferences("prefs", 0).getString("displayName", null));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void emptyNameShowsInvalidNameDialog() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		activity.nameEditor.setText("");
		activity.nameEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The shadow is extracted directly to read the dialog's title.
		assertEquals("Invalid Name", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
		assertFalse(activity.getSharedPreferences("prefs", 0).contains("displayName"));
		assertFalse(activity.isFinishing());
	}
}
