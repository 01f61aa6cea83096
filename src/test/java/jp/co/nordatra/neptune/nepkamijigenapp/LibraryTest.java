/*
 * Checks the game's helper library against a running activity and checks the scramble streams. The
 * first test starts the app through Host on a 360 dp by 640 dp xhdpi screen and compares KrLib's
 * screen sizes, text and byte conversions, URL parsing, rectangle hits, seeded random numbers and
 * browser launch with fixed expected values. The second test writes a known 1000-byte pattern
 * through ScrambleWriter and reads it back through ScrambleReader, with the same seed and with
 * another one. It also writes and reads through streams that give at most seven bytes a call.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;

import com.welrovo.scramble.ScrambleDataInfo;
import com.welrovo.scramble.ScrambleReader;
import com.welrovo.scramble.ScrambleWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** KrLib for the game, and the scramble streams. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void krLibAnswersFromTheRunningActivity() {
        AppActivity app = Host.start();
        // KrLib keeps the context it is given, so this must come before any call that reads
        // resources or the display.
        KrLib.setContext(app);
        assertEquals(app.getString(R.string.app_name), KrLib.getStringFromXml(R.string.app_name));
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // 360 dp at xhdpi density 2 gives 360 × 2 = 720 pixels.
        assertEquals(720, KrLib.getDisplayWidth());
        assertEquals(dm.heightPixels, KrLib.getDisplayHeight());
        assertEquals(dm.scaledDensity, KrLib.getScaledDensity(), 0);
        // At density 2, 99 px is 49.5 dp; the expected 50 shows the result is rounded up here
        // rather than truncated to 49.
        assertEquals(50, KrLib.px2dip(99));
        assertTrue(KrLib.getStatusBarHeight() >= 0);

        // Reseeding with the same value must give back the same 20 draws, so a game seed replays a
        // sequence exactly.
        KrLib.setRandomSeed(7);
        int[] first = new int[20];
        for (int i = 0; i < first.length; i++) {
            first[i] = KrLib.getRandom(1, 6);
            assertTrue(first[i] >= 1 && first[i] <= 6);
        }
        KrLib.setRandomSeed(7);
        for (int value : first) {
            assertEquals(value, KrLib.getRandom(1, 6));
        }

        // Both counts equal the number of separators: two in the first string, three in the
        // second. Text after the last separator adds nothing.
        assertEquals(2, KrLib.getLineCount("a\r\nb\r\nc"));
        assertEquals(3, KrLib.getLineCount("a\nb\n\n", "\n"));
        assertEquals("voice/a.ogg", KrLib.changeExtension("voice/a.bin", "bin", "ogg"));
        // The extension is replaced only when the name ends in the given one, so ".binx" is left
        // as it is.
        assertEquals("a.binx", KrLib.changeExtension("a.binx", "bin", "ogg"));
        byte[] text = "神次元".getBytes(StandardCharsets.UTF_8);
        assertEquals("神次元", KrLib.convertToString(text));
        // Each of these kanji takes three bytes in UTF-8, so offset 3 with length 3 picks out the
        // second character.
        assertEquals("次", KrLib.convertToString(text, 3, 3));
        assertEquals("神", KrLib.convertToString("神".getBytes(java.nio.charset.Charset.forName("Shift_JIS")), 0, 2, "Shift_JIS"));
        // An unknown charset name gives null, not an exception.
        assertNull(KrLib.convertToString(text, 0, 3, "no-such-charset"));
        assertEquals("https://example.com", KrLib.getBaseUrl("https://example.com/a/b?c=1"));
        assertNull(KrLib.getBaseUrl("not a url"));
        // Both corners, (10, 20) and (10 + 5, 20 + 5), count as inside, so the edges are
        // inclusive; 15.1 lies just past the right edge.
        assertTrue(KrLib.pointInRect(10, 20, 10, 20, 5, 5));
        assertTrue(KrLib.pointInRect(15, 25, 10, 20, 5, 5));
        assertFalse(KrLib.pointInRect(15.1f, 25, 10, 20, 5, 5));

        // 0 means the browse call succeeded; the activity it starts must be a view intent for the
        // same URL.
        assertEquals(0, KrLib.browseUrl(app, "https://example.com/news"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news", opened.getDataString());
    }

    @Test
    public void scrambledHeaderAndDataReadBackWithTheSameSeed() throws Exception {
        // The values 0 to 6 repeat, so the plain bytes are easy to tell apart from scrambled ones.
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 7);
        }
        ScrambleDataInfo info = new ScrambleDataInfo();
        info.dataSize = data.length;
        ByteArrayOutputStream scrambled = new ByteArrayOutputStream();
        ScrambleWriter writer = new ScrambleWriter(scrambled, 12345);
        writer.writeInfo(info);
        writer.writeDataFromStream(new ByteArrayInputStream(data), new byte[64]);
        byte[] file = scrambled.toByteArray();
        // The file is a 10-byte header followed by exactly as many bytes as the data, so
        // scrambling does not change the length.
        assertEquals(10 + data.length, file.length);
        assertFalse(new String(file, 10, 7, StandardCharsets.ISO_8859_1).equals(new String(data, 0, 7, StandardCharsets.ISO_8859_1)));

        ScrambleReader reader = new ScrambleReader(new ByteArrayInputStream(file), 12345);
        ScrambleDataInfo read = reader.readInfo();
        assertEquals(ScrambleDataInfo.FORMAT_VERSION, read.formatVersion);
        assertEquals(1000, read.dataSize);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A 100-byte buffer is smaller than the 1000 bytes of data, so the reader must loop over
        // several chunks.
        reader.readDataToStream(plain, new byte[100], read.dataSize);
        assertArrayEquals(data, plain.toByteArray());

        // Streams that hand over a few bytes at a time write and read the same file.
        ByteArrayOutputStream trickled = new ByteArrayOutputStream();
        ScrambleWriter slowWriter = new ScrambleWriter(trickled, 12345);
        slowWriter.writeInfo(info);
        slowWriter.writeDataFromStream(trickle(data), new byte[64]);
        // The same bytes come out when the source gives seven bytes at a time, so the scrambling
        // does not depend on how reads are split.
        assertArrayEquals(file, trickled.toByteArray());
        ScrambleReader slowReader = new ScrambleReader(trickle(file), 12345);
        assertEquals(1000, slowReader.readInfo().dataSize);
        plain.reset();
        slowReader.readDataToStream(plain, new byte[100], 1000);
        assertArrayEquals(data, plain.toByteArray());

        // Another seed reads something else.
        ScrambleReader wrong = new ScrambleReader(new ByteArrayInputStream(file), 54321);
        assertFalse(wrong.readInfo().dataSize == 1000);

        // The buffer forms.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScrambleWriter w = new ScrambleWriter(out, 99);
        w.writeDataFromBuffer("hello".getBytes(StandardCharsets.UTF_8));
        byte[] back = "[.....]".getBytes(StandardCharsets.UTF_8);
        // The buffer forms write and read no header; reading into offset 1 with length 5 fills
        // only the dots and leaves the brackets.
        new ScrambleReader(new ByteArrayInputStream(out.toByteArray()), 99).readDataToBuffer(back, 1, 5);
        assertEquals("[hello]", new String(back, StandardCharsets.UTF_8));
    }

    /** A stream that hands over at most seven bytes a read, as a network stream may. */
    private static InputStream trickle(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping the length at 7 makes each read return at most seven bytes, so a caller
                // that expects full reads would fail here.
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }
}
