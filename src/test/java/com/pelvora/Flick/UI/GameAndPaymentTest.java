package com.pelvora.Flick.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.paypal.standin.PayPalStandIn;
import com.pelvora.Flick.Network.WirePeer;
import com.pelvora.Flick.R;
import com.pelvora.YDKit.PayPalUtils;

import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameAndPaymentTest extends AppStarted {
	/**
	 * Taps the centre of a cell on a 3x3 grid numbered row by row from 0. On a 300-pixel-wide view
	 * dim is 100, so cell 5 is column 2, row 1, and the tap lands at (250, 150). Both DOWN and UP
	 * are sent so the view sees a whole tap.
	 */
	static void tapCell(FlickXOGameObjectView game, int cell) {
		int dim = game.getWidth() / 3;
		float x = (cell % 3) * dim + dim / 2, y = (cell / 3) * dim + dim / 2;
		long t = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Returns the game's saved state straight from the object's data file, one byte per cell, so
	 * assertions see what was written rather than what the view holds.
	 */
	static byte[] cells(FlickObjectView game) throws Exception {
		return Files.readAllBytes(game.flickObject.getDataFile().toPath());
	}

	@Test
	public void ticTacToeMarksUndoSavesAndDrawsTheWinningLine() throws Exception {
		// Nine zero bytes make an empty board. The first assertion shows that 0 is an empty cell
		// and 1 is the mark this device places on its own game.
		FlickXOGameObjectView ours = (FlickXOGameObjectView) add("game.xo", "\0\0\0\0\0\0\0\0\0");
		tapCell(ours, 4);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0 }, cells(ours));
		// Tapping a different cell while this device's mark stands leaves the data unchanged.
		tapCell(ours, 0);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0 }, cells(ours));
		// Tapping the marked cell again takes the mark back, so the tap on cell 2 then places it
		// there and cell 4 is empty again.
		tapCell(ours, 4);
		tapCell(ours, 2);
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, 0, 0, 0, 0 }, cells(ours));

		// A game from another device: X is ours to place there
		WirePeer peer = WirePeer.connect(server, "peer-A", "Alice");
		// The nine data bytes follow the metadata and match its dl of 9. Cells 3 and 4 already
		// hold 2, and the next assertion shows this device places 2 here, so a tap on cell 5
		// completes the middle row.
		peer.send(new JSONObject().put("id", "game-2").put("n", "theirs.xo").put("cr", "peer-A").put("ra", 1).put("w", 256).put("dl", 9),
				new byte[] { 1, 1, 0, 2, 2, 0, 1, 0, 0 });
		// Polls the host until the incoming game is the second board object and reports state 2,
		// so the tap below acts on a fully received object.
		FlickHost.runUntil("their game", () -> activity.objects.size() == 2 && activity.objects.get(1).flickObject.getState() == 2);
		FlickXOGameObjectView theirs = (FlickXOGameObjectView) activity.objects.get(1);
		tapCell(theirs, 5);
		assertArrayEquals(new byte[] { 1, 1, 0, 2, 2, 2, 1, 0, 0 }, cells(theirs));

		// The middle row is X's: the red line goes through it
		final List<float[]> red = new ArrayList<float[]>();
		// A canvas that records only lines drawn in opaque red 0xFFFF4444, so the winning line is
		// checked by its end points instead of by pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				if (paint.getColor() == 0xFFFF4444) red.add(new float[] { x0, y0, x1, y1 });
			}
		};
		// The expected line joins the centres of cells 3 and 5 on a 300-pixel board: (50, 150) to
		// (250, 150).
		theirs.onDraw(canvas);
		assertEquals(1, red.size());
		assertArrayEquals(new float[] { 50, 150, 250, 150 }, red.get(0), 0);
	}

	@Test
	public void paymentIsShownAcceptedPaidAndRemoved() throws Exception {
		// The callback writes either the key or a failure note into a one-slot array, so the
		// polling lambda below can read it.
		PayPalStandIn paypal = FlickHost.paypal;
		final String[] key = new String[1];
		PayPalUtils.createPreapproval(20, false, "USD", new PayPalUtils.PreapprovalCallback() {
			public void onComplete(String preapprovalKey, String url) { key[0] = preapprovalKey; }
			public void onFail(String errorMessage) { key[0] = "failed: " + errorMessage; }
		});
		FlickHost.runUntil("preapproval", () -> key[0] != null);
		paypal.approve(key[0], "buyer@example.com");

		// A provider other than PayPal gets a warning icon, a hidden amount and no accept button,
		// and its menu offers only board actions.
		FlickObjectView warning = add("other.payment", "{\"provider\":\"Bank\",\"preapprovalKey\":\"k\",\"currency\":\"USD\",\"amount\":1,\"amountTotal\":1}");
		FlickPaymentObjectView bad = (FlickPaymentObjectView) warning;
		assertEquals(R.drawable.ic_warning, shadowOf(bad.logo.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, bad.receiveBtn.getVisibility());
		assertEquals(View.GONE, bad.amountLbl.getVisibility());
		assertEquals(List.of("Broadcast", "Autodestruct", "Lock", "Delete", "Delete All"), BoardTest.tapForMenu(bad));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		FlickPaymentObjectView pay = (FlickPaymentObjectView) add("lunch.payment",
				new JSONObject().put("provider", "PayPal").put("preapprovalKey", key[0]).put("currency", "USD").put("amount", 10).put("amountTotal", 10.5).toString());
		// The label is compared with the default locale's USD currency format rather than a fixed
		// string, so the test holds in any locale.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(Currency.getInstance("USD"));
		assertEquals(R.drawable.logo_paypal, shadowOf(pay.logo.getDrawable()).getCreatedFromResId());
		assertEquals(nf.format(10), pay.amountLbl.getText().toString());
		assertEquals("Tap to Accept", pay.receiveBtn.getText().toString());
		assertEquals(View.VISIBLE, pay.receiveBtn.getVisibility());

		pay.receiveBtn.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("seller@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Success is seen through the toast text, and the object then leaves the board.
		FlickHost.runUntil("paid", () -> ("Payment complete, sent " + nf.format(10) + " to seller@example.com").equals(ShadowToast.getTextOfLatestToast()));
		FlickHost.runUntil("removed", () -> pay.getParent() == null);
		assertEquals("seller@example.com", activity.getSharedPreferences("input-fields", 0).getString("lastPaypalEmail", null));
		// Two payments are recorded: 10 to the entered receiver, then the 0.5 left of the 10.5
		// total.
		assertEquals(2, paypal.payments.size());
		assertEquals("seller@example.com", paypal.payments.get(0).receiver);
		assertEquals(10, paypal.payments.get(0).amount, 0.001);
		assertEquals(0.5, paypal.payments.get(1).amount, 0.001);

		// The key is spent up to its maximum: the next payment fails and the object stays
		FlickPaymentObjectView again = (FlickPaymentObjectView) add("again.payment",
				new JSONObject().put("provider", "PayPal").put("preapprovalKey", key[0]).put("currency", "USD").put("amount", 10).put("amountTotal", 10).toString());
		// With 10.5 already drawn against a preapproval created for 20, another 10 goes past the
		// limit.
		again.receiveBtn.performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// The email field is prefilled from the value stored by the previous payment.
		assertEquals("seller@example.com", ((EditText) shadowOf(ask).getView()).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FlickHost.runUntil("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Payment Error: The payment exceeds"));
		// A failed payment leaves the object on the board.
		assertEquals(activity.board, again.getParent());
	}
}
