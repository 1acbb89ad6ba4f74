package com.pelvora.Flick.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (bin/start): starts the app with Robolectric as its host, shares the files
 * listed in the file that flick.start.args names ("SECONDS", then each FILE, each ended by a NUL
 * character, so that a name may hold any other character), runs for SECONDS, then prints the
 * screen and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String list = System.getProperty("flick.start.args", "");
		String[] args = list.isEmpty() ? new String[] { "5" } : new String(Files.readAllBytes(Paths.get(list)), StandardCharsets.UTF_8).split("\0");
		int seconds = Integer.parseInt(args[0]);
		
		FlickHost.startService();
		ActivityController<MainActivity> controller = FlickHost.startMain();
		for (int i = 1; i < args.length; i++)
			controller.newIntent(FlickHost.share(new File(args[i]).getAbsoluteFile()));
		FlickHost.run(seconds * 1000L);
		
		MainActivity activity = controller.get();
		StringBuilder out = new StringBuilder("Screen of " + activity.getTitle() + "\nObjects on the blackboard:\n");
		for (FlickObjectView v : activity.objects) {
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
			out.append("  " + v.flickObject.getName() + " (" + v.getClass().getSimpleName() + ") at " + p.x + "," + p.y
					+ " size " + p.width + "x" + p.height + "\n");
		}
		out.append("Peers:\n");
		for (FlickPeerView p : activity.peers)
			out.append("  " + p.flickPeer.getName() + ": " + p.stateLbl.getText() + (p == activity.currentPeer ? " (current)" : "") + "\n");
		System.out.print(out);
		
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			FileOutputStream fos = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			System.out.println("Screen written to " + png.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("No PNG: native graphics unavailable (" + e + ")");
		}
	}
}
