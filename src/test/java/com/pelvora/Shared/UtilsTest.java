/*
 * Checks the intents built by the shared Utils helpers, plus its size formatter. Each intent is
 * read from the test activity's queue of started activities. Feedback and tell-a-friend wrap an
 * email intent in a chooser, rate and follow open a data URI, and share wraps plain text in a
 * chooser. formatSize uses the largest unit that keeps the value at least 1 and drops the
 * fraction.
 */
package com.pelvora.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	// The settings screen is the caller
	Activity app = Robolectric.buildActivity(Activity.class).setup().get();

	Intent started() {
		// Each call takes the next started intent off the queue, so calls must follow the order in
		// which the helpers ran.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void feedbackMailCarriesTheDeviceDetails() {
		Utils.sendFeedback(app);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Flick - Feedback & Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Only the labels are checked, not the values after them, because device and storage
		// figures differ between machines.
		for (String line : new String[] { " - Device: ", " - OS: Android ", " - App: Flick 1.0\n", " - External Storage: ", " - Internal Storage: ", " - Memory: " })
			assertTrue(line + " in " + text, text.contains(line));
	}

	@Test
	public void friendRateFollowAndShareIntents() {
		Utils.tellAFriend(app, "Try it", "Have a look");
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Flick - Try it", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the message after two leading newlines.
		assertEquals("\n\nHave a look", mail.getStringExtra(Intent.EXTRA_TEXT));

		Utils.rate(app);
		assertEquals("market://details?id=com.pelvora.Flick", started().getDataString());
		Utils.followOnTwitter(app, "someone");
		assertEquals("http://www.twitter.com/someone", started().getDataString());

		Utils.share(app, "Subject", "Message");
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Message", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sizesInEachUnit() {
		assertEquals("1023 B", Utils.formatSize(1023));
		// 1536 bytes is 1.5 KB and shows as 1 KB, because the fraction is dropped rather than
		// rounded.
		assertEquals("1 KB", Utils.formatSize(1536));
		assertEquals("5 MB", Utils.formatSize(5L * 1024 * 1024 + 1));
		assertEquals("3 GB", Utils.formatSize(3L << 30));
		assertEquals("2 TB", Utils.formatSize(2L << 40));
	}
}
