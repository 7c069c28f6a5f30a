package com.video.onyvid.subtitle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.video.onyvid.player.lib.AbstractPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import subtitleFile.Caption;
import subtitleFile.FormatASS;
import subtitleFile.FormatSCC;
import subtitleFile.FormatSRT;
import subtitleFile.FormatSTL;
import subtitleFile.FormatTTML;
import subtitleFile.Time;
import subtitleFile.TimedTextFileFormat;
import subtitleFile.TimedTextObject;

/**
 * Shows the subtitle of the playing video: reads a file or a link (srt, vtt, ass, ssa, ttml,
 * dfxp, scc, stl), then on a main-thread tick puts the cue whose start+delay &lt;= position &lt;
 * end+delay on the TextView. subtitleConvert parses every format but WebVTT, which is read here.
 * A file that can't be read shows nothing.
 */
public class SubtitleController {
    private static final String TAG = "SubtitleController";
    private static final long TICK_MS = 200;

    /** One cue: times in ms, text as simple HTML. */
    static final class Cue {
        final long start;
        final long end;
        final String text;

        Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    private final Context context;
    private final TextView target;
    private final AbstractPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Cue> cues = Collections.emptyList();
    private int delay;
    /** Counts loads and clears, so a link read after a newer load or a clear is dropped. */
    private int generation;
    private String shown;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            show(player.getCurrentPosition());
            handler.postDelayed(this, TICK_MS);
        }
    };

    public SubtitleController(Context context, TextView target, AbstractPlayer player) {
        this.context = context;
        this.target = target;
        this.player = player;
    }

    /**
     * Reads the subtitle (a local file at once, a link off the main thread) and shows it shifted
     * by delayMs. Loading the same path again applies a new delay.
     */
    public void load(final String path, int delayMs) {
        clear();
        delay = delayMs;
        final int current = generation;
        if (path.contains("://")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Cue> read = read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (current == generation) {
                                start(read);
                            }
                        }
                    });
                }
            }).start();
        } else {
            start(read(path));
        }
    }

    /** Stops showing the subtitle and blanks the text. */
    public void clear() {
        generation++;
        handler.removeCallbacks(tick);
        cues = Collections.emptyList();
        shown = null;
        target.setText("");
    }

    private void start(List<Cue> read) {
        cues = read;
        handler.post(tick);
    }

    /** Shows the cues that cover the position, or nothing. */
    void show(long position) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.start + delay <= position && position < cue.end + delay) {
                if (text.length() != 0) text.append("<br />");
                text.append(cue.text);
            }
        }
        String html = text.toString();
        if (!html.equals(shown)) {
            shown = html;
            target.setText(Html.fromHtml(html));
        }
    }

    private static List<Cue> read(String path) {
        try {
            InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            return parse(path, out.toByteArray());
        } catch (Exception e) {
            Log.w(TAG, "can't read subtitle " + path, e);
            return Collections.emptyList();
        }
    }

    /** Parses the bytes after the extension of the name (a link's query ignored). */
    static List<Cue> parse(String name, byte[] data) throws Exception {
        String clean = name.replaceAll("[?#].*$", "").toLowerCase(Locale.ROOT);
        String ext = clean.substring(clean.lastIndexOf('.') + 1);
        if (ext.equals("vtt")) {
            return parseVtt(new String(data, "UTF-8"));
        }
        TimedTextFileFormat format;
        InputStream in;
        switch (ext) {
            case "ass":
            case "ssa":
                format = new FormatASS();
                break;
            case "ttml":
            case "dfxp":
                format = new FormatTTML();
                break;
            case "scc":
                format = new FormatSCC();
                break;
            case "stl":
                format = new FormatSTL();
                break;
            default:
                format = new FormatSRT();
                break;
        }
        if (format instanceof FormatSTL || format instanceof FormatTTML) {
            // binary EBU STL, and XML that names its own encoding
            in = new ByteArrayInputStream(data);
        } else {
            // the parsers read text in the platform charset; SRT closes a cue on a blank line
            String text = new String(data, "UTF-8") + "\n\n";
            if (format instanceof FormatSCC) {
                // the parser reads hh:mm:ss:ff only; drop-frame time codes write hh:mm:ss;ff
                text = text.replaceAll("(\\d\\d:\\d\\d:\\d\\d);(\\d\\d)", "$1:$2");
            }
            in = new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
        }
        TimedTextObject subtitle = format.parseFile(name, in);
        List<Cue> list = new ArrayList<>();
        for (Caption caption : subtitle.captions.values()) {
            // SRT keeps a break after each line; the last one would lift the text
            String text = caption.content.replaceAll("(<br />)+$", "");
            list.add(new Cue(millis(caption.start), millis(caption.end), text));
        }
        return list;
    }

    private static long millis(Time time) throws ReflectiveOperationException {
        Field field = Time.class.getDeclaredField("mseconds");
        field.setAccessible(true);
        return field.getInt(time);
    }

    /** WebVTT: a "start --> end [settings]" line, then text lines up to a blank line. */
    static List<Cue> parseVtt(String text) {
        List<Cue> list = new ArrayList<>();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].contains("-->")) continue;
            String[] times = lines[i].trim().split("\\s+");
            if (times.length < 3) continue;
            long start, end;
            try {
                start = vttTime(times[0]);
                end = vttTime(times[2]);
            } catch (NumberFormatException e) {
                continue;
            }
            StringBuilder cue = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (cue.length() != 0) cue.append("<br />");
                cue.append(lines[++i]);
            }
            list.add(new Cue(start, end, cue.toString()));
        }
        return list;
    }

    /** [HH:]MM:SS.mmm to ms. */
    private static long vttTime(String time) {
        String[] parts = time.split(":");
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        long minutes = Long.parseLong(parts[parts.length - 2]);
        if (parts.length > 2) minutes += Long.parseLong(parts[parts.length - 3]) * 60;
        return minutes * 60000 + ms;
    }
}
