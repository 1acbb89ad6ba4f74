/*
 * Unit checks of FlickServer helpers: lenient parsing of JSON values of any type into numbers, the
 * sample size used to scale images down, and that object names cannot leave their own folder.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertEquals;

import com.pelvora.Flick.UI.FlickHost;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void numbersFromJsonOfAnyType() {
		FlickServer server = new FlickServer();
		assertEquals(12, server.parseInt("12"));
		assertEquals(12, server.parseInt(12));
		assertEquals(12, server.parseInt(12L));
		// Fractions are truncated, so 12.9 gives 12; null and non-numbers such as Boolean give 0.
		assertEquals(12, server.parseInt(12.9));
		assertEquals(12, server.parseInt(12.9f));
		assertEquals(0, server.parseInt(null));
		assertEquals(0, server.parseInt(true));
		assertEquals(0.5f, server.parseFloat("0.5"), 0);
		assertEquals(2f, server.parseFloat(2), 0);
		assertEquals(0.5f, server.parseFloat(0.5), 0);
		assertEquals(0f, server.parseFloat(null), 0);
	}

	@Test
	public void sampleSizeIsTheSmallerRoundedRatio() {
		assertEquals(1, FlickServer.calculateInSampleSize(400, 300, 512, 512));
		// 4000/1024 ≈ 3.9 rounds to 4 and 3000/1024 ≈ 2.9 rounds to 3, and the smaller gives 3; in
		// the third case 2048/512 is 4 and 600/512 ≈ 1.17 rounds to 1.
		assertEquals(3, FlickServer.calculateInSampleSize(4000, 3000, 1024, 1024));
		assertEquals(1, FlickServer.calculateInSampleSize(2048, 600, 512, 512));
	}

	@Test
	public void namesStayInsideTheirFolder() {
		FlickServer server = FlickHost.startService();
		// Pairs of input name and expected file name: slashes, backslashes and dot-only names are
		// replaced with underscores, so "../../evil.txt" becomes ".._.._evil.txt".
		String[][] names = { { "../../evil.txt", ".._.._evil.txt" }, { "a\\b.txt", "a_b.txt" }, { "..", "__" }, { ".", "_" } };
		for (String[] name : names) {
			FlickObject o = new FlickObject();
			o.server = server;
			o.name = name[0];
			File folder = o.getDataFile().getParentFile();
			// Each object's folder is named after its identifier.
			assertEquals(o.getIdentifier(), folder.getName());
			assertEquals(name[1], o.getDataFile().getName());
		}
	}
}
