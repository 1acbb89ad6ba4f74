/*
 * Checks the settings list. Each of its 14 rows shows, in its last child view, a value taken from
 * the prefs preferences. Toggle rows flip between two labels when clicked, dialog rows store the
 * chosen item, and the action rows start an intent and finish the activity. Rows are clicked by
 * position, so these tests depend on the row order: image quality at 0, background service at 1,
 * keep after flicking at 2, display name at 3, update rate at 6, action rows 8 to 12, and about at
 * 13.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	//The value shown on the right of a row
	static String value(ListView list, int position) {
		// Builds a fresh row view from the adapter on each call, so it shows the value stored now.
		// The value text is the row's last child.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
	}
	
	static void click(ListView list, int position) {
		// The clicked position is passed as the id too, and no row view is needed.
		list.performItemClick(null, position, position);
	}
	
	@Test
	public void rowsShowStoredValuesAndTogglesFlip() {
		// imageQuality 2 reads High and keepAfterFlicking 1 reads Keep. backgroundService is
		// unset, so it reads Disabled.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
			.putString("displayName", "Bob").putInt("keepAfterFlicking", 1).putInt("imageQuality", 2).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = activity.getListView();
		
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("High", value(list, 0));
		assertEquals("Disabled", value(list, 1));
		assertEquals("Keep", value(list, 2));
		assertEquals("Bob", value(list, 3));
		// The rate row shows 15 minutes when nothing is stored for it.
		assertEquals("15 minutes", value(list, 6));
		
		// A click stores 1 for backgroundService and relabels the row. Clicking the keep row flips
		// it to Delete.
		click(list, 1);
		assertEquals(1, activity.getSharedPreferences("prefs", 0).getInt("backgroundService", 0));
		assertEquals("Enabled", value(list, 1));
		click(list, 2);
		assertEquals("Delete", value(list, 2));
	}
	
	@Test
	public void aboutRowOpensAbout() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(activity.getListView(), 13);
		
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		View about = Robolectric.buildActivity(AboutActivity.class, next).setup().get().findViewById(android.R.id.content);
		assertEquals(AboutActivity.class, about.getContext().getClass());
	}

	@Test
	public void dialogRowsStoreTheChoice() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = activity.getListView();

		click(list, 0);
		AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Image Quality", shadowOf(quality).getTitle().toString());
		// Choosing the dialog item at index 3 relabels the row Maximum.
		shadowOf(quality).clickOnItem(3);
		assertEquals("Maximum", value(list, 0));

		click(list, 6);
		// Item 6 stores 60 and reads 1 hour, so the stored rate is in minutes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		assertEquals(60, activity.getSharedPreferences("prefs", 0).getInt("ui.flickrWallpaperUpdateRate", 0));
		assertEquals("1 hour", value(list, 6));

		click(list, 3);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Carol");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled so any update posted by the dialog runs before the row is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Carol", value(list, 3));

		click(list, 5);
		assertEquals("Enabled", value(list, 5));
	}

	@Test
	public void actionRowsSendTheirIntents() {
		// The expected action for each of rows 8 to 12, indexed by position minus 8.
		String[] actions = { Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER };
		for (int position = 8; position <= 12; position++) {
			// A fresh activity is built for each row, because every action row finishes the
			// activity that was clicked.
			SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			click(activity.getListView(), position);
			assertEquals(actions[position - 8], shadowOf(activity).getNextStartedActivity().getAction());
			assertTrue(activity.isFinishing());
		}
	}
}
