/*
 * Checks that importing through the client turns a large image into a smaller JPEG, while a small
 * image and a content URI arrive byte for byte. The Robolectric NATIVE graphics mode makes Bitmap
 * encoding and decoding work on real pixels, so the output's dimensions and JPEG header can be
 * checked. Imports complete asynchronously, so the test waits on the Recorder's "ready" events
 * before reading any file.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.UI.FlickHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
	/**
	 * Writes a solid red PNG of exactly width by height pixels into dir and returns it, so each
	 * input has known dimensions.
	 */
	static File image(File dir, String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(dir, name);
		FileOutputStream fos = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return file;
	}

	@After
	public void stopService() {
		// Stops the service after each test, so the next test starts with a fresh one.
		FlickHost.stopService();
	}

	@Test
	public void largeImagesAreScaledToJpegOthersArriveAsTheyAre() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FlickHost.startService();
		Flick flick = new Flick(app);
		Recorder r = new Recorder();
		flick.addListener(r);
		// 1200x800 is the input expected to be scaled down; 40x30 is expected to be kept as it is.
		File big = image(app.getCacheDir(), "big.png", 1200, 800);
		File small = image(app.getCacheDir(), "small.png", 40, 30);
		Uri shared = Uri.parse("content://com.example.files/docs/readme.md");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(shared, () -> new ByteArrayInputStream("# Read me".getBytes()));

		flick.importUri(Uri.fromFile(big));
		flick.importUri(Uri.fromFile(small));
		flick.importUri(shared);
		// The large PNG is awaited under a .jpg name, which shows the import renames it; all three
		// are awaited because they may finish in any order.
		r.await("ready big.jpg");
		r.await("ready small.png");
		r.await("ready readme.md");

		FlickRemoteObject scaled = r.objects.get("big.jpg");
		byte[] jpeg = Files.readAllBytes(scaled.getDataFile().toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so this checks the encoding itself, not
		// just the name.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds fills in outWidth and outHeight without decoding the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(scaled.getDataFile().getPath(), options);
		// 1200x800 is expected at half size, 600x400; the ratio is height over width, 800/1200 ≈
		// 0.667, and halving does not change it.
		assertEquals(600, options.outWidth);
		assertEquals(400, options.outHeight);
		assertEquals(800f / 1200f, scaled.getRatio(), 0.001);

		// The small PNG must be the same bytes as the source file, so it was not re-encoded.
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(r.objects.get("small.png").getDataFile().toPath()));
		assertEquals("# Read me", new String(Files.readAllBytes(r.objects.get("readme.md").getDataFile().toPath())));
	}
}
