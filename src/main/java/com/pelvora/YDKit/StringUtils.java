/*
 * Builds random strings of characters with codes 32 to 127, sixteen long by default, using a new
 * Random on each call.
 */
package com.pelvora.YDKit;

import java.util.Random;

//Non-java string value utilities
public class StringUtils {
    public static String random() {
        return random(16);
    }
    public static String random(int length) {
        Random random = new Random();
        StringBuilder val = new StringBuilder();
        for (int i=0; i<length; ++i) {
            // 32 plus nextInt(96) gives codes 32 through 127; a length of zero or less returns an
            // empty string.
            val.append(
                    (char) (32 + random.nextInt(128 - 32))
            );
        }

        return val.toString();
    }
}
