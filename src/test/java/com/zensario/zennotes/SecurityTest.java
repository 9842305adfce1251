/*
 * Checks Security's two-way encoding of text and files. Text must decode back exactly, encode the
 * same way each time, hide its plain words and any single quote, and differ under another
 * constructor string. Files are rewritten in place and restored by decodeFile; a missing file is
 * not created.
 */
package com.zensario.zennotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * One instance serves every test; the constructor string is what the output depends on.
     */
    final Security sec = new Security("5b1c0e7f2a9d4c38");

    @Test
    public void textRoundTripsIsNotPlainHoldsNoQuoteAndDependsOnTheDevice() {
        // A newline, Cyrillic, Japanese, a dash and quotes cover multi-byte characters and the
        // quote.
        String text = "Line one\nвторая строка — 日本語 'quoted'";
        String stored = sec.encode(text);
        assertEquals(text, sec.decode(stored));
        // Encoding is deterministic for the same text and constructor string.
        assertEquals(stored, sec.encode(text));
        assertFalse(stored.contains("Line") || stored.contains("'"));
        assertNotEquals(stored, new Security("another-device").encode(text));
    }

    @Test
    public void emptyTextIsStoredEmpty() {
        // Empty input gives empty output both ways.
        assertEquals("", sec.encode(""));
        assertEquals("", sec.decode(""));
    }

    @Test
    public void fileIsTurnedInPlaceAndBackAndAMissingOneStaysMissing() throws Exception {
        byte[] clip = new byte[3000];
        for (int i = 0; i < clip.length; i++) {
            // The cast wraps i*7 modulo 256, and since 7 is odd, every 256 consecutive bytes hold
            // all 256 values.
            clip[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("clip", ".3gpp");
        Files.write(file.toPath(), clip);
        sec.encodeFile(file);
        assertFalse(Arrays.equals(clip, Files.readAllBytes(file.toPath())));
        sec.decodeFile(file);
        assertArrayEquals(clip, Files.readAllBytes(file.toPath()));

        File missing = new File(file.getParentFile(), "no-such-clip.3gpp");
        sec.encodeFile(missing);
        // Encoding a file that does not exist must not create it.
        assertFalse(missing.exists());
    }
}
