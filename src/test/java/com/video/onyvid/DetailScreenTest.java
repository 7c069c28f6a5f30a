package com.video.onyvid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail screen (job 10), opened from a list's Detail through MainActivity's listener. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

    private String text(VideoDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExtrasItIsGivenPlaysAndCloses() throws Exception {
        FakeMediaStore.install();
        String clip = SplashStartTest.file("Movies/clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.idle(500);
        ((com.video.onyvid.videolist.VideoListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).callback
                .showDetail(clip, clip, "0:01:01", "640x360", "Movies", 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());

        VideoDetailActivity screen = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        assertEquals("clip.mp4", screen.getSupportActionBar().getTitle().toString());
        assertEquals(clip, text(screen, R.id.txt_path));
        assertEquals("clip.mp4", text(screen, R.id.txt_filename));
        assertEquals("2 KiB", text(screen, R.id.txt_size));
        assertEquals("640x360", text(screen, R.id.txt_resolution));
        assertEquals("Movies", text(screen, R.id.txt_folder));
        assertFalse(text(screen, R.id.txt_modified).isEmpty());

        ((FloatingActionButton) screen.findViewById(R.id.fab)).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip, play.getStringExtra("file"));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        VideoDetailActivity again = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
