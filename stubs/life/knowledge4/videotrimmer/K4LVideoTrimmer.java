/*
 * Unlike the library's view, which picks the range on one two-thumb bar over a strip of frame
 * thumbnails, this stub uses two plain seek bars with a text line for each end, and the range is
 * kept by keepRange rather than by the bar.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.video.onyvid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.a.a_2;
import life.knowledge4.videotrimmer.a.d;

/**
 * Stand-in for the video trimmer view, which no registry here serves. Shows the video, its length
 * and size, a start and an end (at most the maximum duration apart) and Save and Cancel. Save cuts
 * that range of the source MP4 with isoparser into a new file in the destination folder, off the
 * main thread, and hands its Uri to the trim listener; Cancel calls its h(); a source it can't read
 * or cut calls its i().
 */
public class K4LVideoTrimmer extends FrameLayout {
    private static volatile Thread running;

    private final VideoView videoView;
    private final TextView infoText;
    private final TextView startText;
    private final TextView endText;
    private final SeekBar startBar;
    private final SeekBar endBar;

    private Uri source;
    private String destinationPath;
    private int maxDurationMs = 120 * 1000;
    private int durationMs = 0;
    private boolean adjusting = false;
    private d trimListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trim_video);
        infoText = findViewById(R.id.trim_info);
        startText = findViewById(R.id.trim_start_text);
        endText = findViewById(R.id.trim_end_text);
        startBar = findViewById(R.id.trim_start);
        endBar = findViewById(R.id.trim_end);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!adjusting) {
                    keepRange(seekBar == startBar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.seekTo(startBar.getProgress());
            }
        });
        ((Button) findViewById(R.id.trim_save)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        ((Button) findViewById(R.id.trim_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trimListener != null) {
                    trimListener.h();
                }
            }
        });
    }

    /** The longest range that can be saved, in seconds. */
    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000;
        resetRange();
    }

    public void setOnTrimVideoListener(d listener) {
        trimListener = listener;
    }

    /** The video listener declares no callbacks, so nothing is kept. */
    public void setOnK4LVideoListener(a_2 listener) {
    }

    /** The folder saved files go to, ending with a slash. */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    /** Shows this video; a file that isn't a readable MP4 goes to the trim listener's i(). */
    public void setVideoURI(Uri uri) {
        source = uri;
        File file = new File(uri.getPath());
        try {
            if (!hasMovieBox(file)) {
                throw new IOException("not an MP4: " + file);
            }
            IsoFile isoFile = new IsoFile(file.getAbsolutePath());
            try {
                MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
                durationMs = (int) (header.getDuration() * 1000 / header.getTimescale());
            } finally {
                isoFile.close();
            }
        } catch (Exception e) {
            durationMs = 0;
        }
        if (durationMs <= 0) {
            if (trimListener != null) {
                trimListener.i();
            }
            return;
        }
        infoText.setText(getContext().getString(R.string.trim_info, time(durationMs),
                Formatter.formatShortFileSize(getContext(), file.length())));
        videoView.setVideoURI(uri);
        resetRange();
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Cancels a running trim: its file is dropped and no listener hears of it. */
    public static void a() {
        Thread thread = running;
        running = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void resetRange() {
        adjusting = true;
        startBar.setMax(durationMs);
        endBar.setMax(durationMs);
        startBar.setProgress(0);
        endBar.setProgress(Math.min(durationMs, maxDurationMs));
        adjusting = false;
        showRange();
    }

    /** Keeps start before end and the two at most the maximum duration apart. */
    private void keepRange(boolean startMoved) {
        adjusting = true;
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        if (startMoved && (end <= start || end - start > maxDurationMs)) {
            endBar.setProgress(Math.min(durationMs, start + maxDurationMs));
            if (endBar.getProgress() <= start) {
                startBar.setProgress(Math.max(0, endBar.getProgress() - 1000));
            }
        } else if (!startMoved && (end <= start || end - start > maxDurationMs)) {
            startBar.setProgress(Math.max(0, end - maxDurationMs));
            if (startBar.getProgress() >= end) {
                endBar.setProgress(Math.min(durationMs, startBar.getProgress() + 1000));
            }
        }
        adjusting = false;
        if (startMoved) {
            videoView.seekTo(startBar.getProgress());
        }
        showRange();
    }

    private void showRange() {
        startText.setText(getContext().getString(R.string.trim_start, time(startBar.getProgress())));
        endText.setText(getContext().getString(R.string.trim_end, time(endBar.getProgress())));
    }

    private static String time(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void save() {
        if (source == null || durationMs <= 0) {
            return;
        }
        final d listener = trimListener;
        final double start = startBar.getProgress() / 1000.0;
        final double end = endBar.getProgress() / 1000.0;
        final File in = new File(source.getPath());
        // With no destination path set, destinationPath is null and File(String, String) treats
        // the name alone as a relative path; the library's view falls back to the external storage
        // folder instead.
        final File out = new File(destinationPath, "MP4_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        if (listener != null) {
            listener.g();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cut(in, out, start, end);
                } catch (Exception e) {
                    out.delete();
                    if (running == Thread.currentThread() && listener != null) {
                        running = null;
                        listener.i();
                    }
                    return;
                }
                if (running != Thread.currentThread()) {
                    out.delete();
                    return;
                }
                running = null;
                if (listener != null) {
                    listener.a(Uri.fromFile(out));
                }
            }
        });
        running = thread;
        thread.start();
    }

    /**
     * Whether the file's top-level boxes follow each other exactly to its end and include a movie
     * box; isoparser itself runs away on files that aren't MP4.
     */
    private static boolean hasMovieBox(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long length = in.length();
            long offset = 0;
            boolean movie = false;
            while (offset + 8 <= length) {
                in.seek(offset);
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                for (byte b : type) {
                    if (b < 0x20 || b > 0x7E) {
                        return false;
                    }
                }
                if (size == 1 && offset + 16 <= length) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = length - offset;
                }
                if (size < 8 || offset + size > length) {
                    return false;
                }
                movie |= "moov".equals(new String(type, "US-ASCII"));
                offset += size;
            }
            return movie && offset == length;
        } finally {
            in.close();
        }
    }

    /** Writes the samples of every track from start to end (in seconds) into out. */
    private static void cut(File in, File out, double start, double end) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(in);
        try {
            Movie movie = MovieCreator.build(dataSource);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());
            // A video track can only start at a sync sample: start from the one before.
            for (Track track : tracks) {
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    start = syncTime(track, sync, start);
                    break;
                }
            }
            for (Track track : tracks) {
                long timescale = track.getTrackMetaData().getTimescale();
                long from = 0;
                long to = 0;
                // Times are compared in the track's timescale units, which add up exactly.
                long time = 0;
                long[] durations = track.getSampleDurations();
                for (int i = 0; i < durations.length; i++) {
                    if (time <= start * timescale) {
                        from = i;
                    }
                    if (time < end * timescale) {
                        to = i + 1;
                    }
                    time += durations[i];
                }
                movie.addTrack(new CroppedTrack(track, from, to));
            }
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream stream = new FileOutputStream(out);
            try {
                container.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
        } finally {
            dataSource.close();
        }
    }

    /** The time of the last sync sample (numbered from 1) at or before the given time. */
    private static double syncTime(Track track, long[] sync, double time) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        double result = 0;
        long sampleTime = 0;
        int next = 0;
        for (int i = 0; i < durations.length && next < sync.length; i++) {
            if (sync[next] == i + 1) {
                if (sampleTime > time * timescale) {
                    break;
                }
                result = (double) sampleTime / timescale;
                next++;
            }
            sampleTime += durations[i];
        }
        return result;
    }
}
