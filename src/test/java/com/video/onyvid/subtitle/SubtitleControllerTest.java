/*
 * Feeds subtitle files in several formats to SubtitleController and checks the text it writes into
 * a TextView. Each file is written under external storage and loaded with a delay, and `assertCue`
 * then asks for the text at times just inside and outside the cue. Every format holds a single cue
 * from 1 s to 3 s, so one table of sample times serves them all. The last test covers a missing
 * file and clearing.
 */
package com.video.onyvid.subtitle;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;

import com.video.onyvid.player.engine.DefaultPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Each subtitle format the chooser offers: a cue from 1 s to 3 s, shown shifted by the delay. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleControllerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh TextView and
     * controller.
     */
    private final TextView text = new TextView(RuntimeEnvironment.getApplication());
    private final SubtitleController controller =
            new SubtitleController(RuntimeEnvironment.getApplication(), text, new DefaultPlayer());

    private String file(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates the storage directory in case it does not exist yet in the test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /** The cue shows from 1000+delay up to, not at, 3000+delay. */
    private void assertCue(String name, byte[] data, int delay, String cue) throws Exception {
        controller.load(file(name, data), delay);
        // The sample times sit on both edges of the cue, so they check that its start is included
        // and its end excluded.
        long[] at = {999, 1000, 2999, 3000};
        String[] expected = {"", cue, cue, ""};
        for (int i = 0; i < at.length; i++) {
            // The delay is added to each sample time; with delay -1500, show(-501) is blank and
            // show(-500) shows the cue.
            controller.show(at[i] + delay);
            assertEquals(name + " at " + at[i], expected[i], text.getText().toString());
        }
    }

    @Test
    public void textFormatsShowTheirCueShiftedByTheDelay() throws Exception {
        // The first timestamp has no hours, an identifier line comes before the timing line, and a
        // cue setting follows it; the two text lines must come back joined by a newline.
        assertCue("a.vtt", "WEBVTT\n\nintro\n00:01.000 --> 00:00:03.000 align:middle\nHello\nthere\n\n".getBytes("UTF-8"),
                -1500, "Hello\nthere");
        // The italic override tag must be removed and the \N line break turned into a newline.
        assertCue("a.ssa", ("[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Name,"
                + " MarginL, MarginR, MarginV, Effect, Text\nDialogue: 0,0:00:01.00,0:00:03.00,Default,,0,0,0,,"
                + "{\\i1}Hello\\Nthere\n").getBytes("UTF-8"), 2000, "Hello\nthere");
        assertCue("a.dfxp", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tt xmlns=\"http://www.w3.org/ns/ttml\">"
                + "<body><div><p begin=\"00:00:01.000\" end=\"00:00:03.000\">Hello</p></div></body></tt>")
                .getBytes("UTF-8"), 250, "Hello");
        // drop-frame time codes
        assertCue("a.scc", ("Scenarist_SCC V1.0\n\n00:00:01;00\t9420 9420 94ae 94ae 9452 9452 97a1 97a1 c8e5 ecec"
                + " ef80 942f 942f\n\n00:00:03;00\t942c 942c\n").getBytes("UTF-8"), 1000, "Hello");
    }

    @Test
    public void ebuStlShowsItsCue() throws Exception {
        // One 1024-byte header block followed by one 128-byte text block.
        byte[] stl = new byte[1024 + 128];
        Arrays.fill(stl, 0, 1024, (byte) ' ');
        System.arraycopy("850STL25.01".getBytes(), 0, stl, 0, 11);
        System.arraycopy("00".getBytes(), 0, stl, 12, 2);
        System.arraycopy("0000100001".getBytes(), 0, stl, 238, 10);
        byte[] tti = {0, 1, 0, (byte) 0xFF, 0, 0, 0, 1, 0, 0, 0, 3, 0, 22, 2, 0};
        System.arraycopy(tti, 0, stl, 1024, 16);
        Arrays.fill(stl, 1040, stl.length, (byte) 0x8F);
        System.arraycopy("Hello".getBytes(), 0, stl, 1040, 5);
        // The delay of 700 shifts the shown window to 1700 up to 3700.
        assertCue("a.stl", stl, 700, "Hello");
    }

    @Test
    public void missingFileShowsNothingAndClearBlanks() throws Exception {
        // A missing file leaves the controller with nothing to show rather than failing the load.
        controller.load("/nowhere/gone.srt", 0);
        controller.show(2000);
        assertEquals("", text.getText().toString());
        controller.load(file("c.srt", "1\n00:00:01,000 --> 00:00:03,000\nHi\n".getBytes()), 0);
        controller.show(2000);
        assertEquals("Hi", text.getText().toString());
        // Clear blanks the view and also drops the loaded cues, so a later show at a time inside
        // the cue stays blank.
        controller.clear();
        assertEquals("", text.getText().toString());
        controller.show(2000);
        assertEquals("", text.getText().toString());
    }
}
