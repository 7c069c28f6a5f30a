/*
 * Drives MusicActivity's songs, artists, albums and playlists tabs on a fake media store holding
 * three songs. setUp grants storage permissions and binds MusicPlayerService to a real service's
 * binder. It also points AndroidUtils at a playlist database under OnyVid and clears the
 * AndroidUtils play state left by earlier tests. Helpers select tabs and pump the main looper
 * until a list shows an exact number of laid-out rows. They also tap views, pick popup items by id
 * and press dialog buttons. Playing is checked through AndroidUtils.lastPath, folderList and the
 * started service, and playlists through PlaylistDao and SongDao.
 */
package com.video.onyvid.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.video.onyvid.FakeMediaStore;
import com.video.onyvid.MusicActivity;
import com.video.onyvid.MusicPlayerService;
import com.video.onyvid.R;
import com.video.onyvid.WorkerFilter;
import com.video.onyvid.music.model.Playlist;
import com.video.onyvid.playlist.db.PlaylistDao;
import com.video.onyvid.playlist.db.SongDao;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The music screen's four tabs and playlists, driven through MusicActivity on a fake media store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MusicListsTest {
    private Application app;
    private MusicActivity activity;
    /**
     * The Music folder that holds every inserted song file.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install();
        // Makes bindService for MusicPlayerService hand back the binder of a Robolectric-built
        // service, so the activity gets a connection without a real bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
                Robolectric.buildService(MusicPlayerService.class).get().onBind(null));
        File root = Environment.getExternalStorageDirectory();
        dir = new File(root, "Music");
        dir.mkdirs();
        // The playlist database file set just below lives in this folder.
        new File(root, "OnyVid").mkdirs();
        // What SplashActivity prepares before the music screen opens.
        AndroidUtils.DATABASE_NAME = new File(root, "OnyVid/playlist_audio.db").getAbsolutePath();
        // These statics outlive a single test. Clearing them lets assertions such as
        // assertNull(lastPath) start from nothing played.
        AndroidUtils.folderItems = null;
        AndroidUtils.folderList = null;
        AndroidUtils.lastPath = null;
        // DATE_ADDED values 300, 200 and 100 make b, a, c the newest-first order. Ann has two
        // songs and Bob one, and there are three albums.
        song("b.mp3", "Bob", "Blue", 300);
        song("a.mp3", "Ann", "Red", 200);
        song("c.mp3", "Ann", "Green", 100);
        activity = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("file", "")).setup().get();
    }

    /**
     * Creates the file on disk before inserting its media-store row, so the row's path points at
     * an existing file.
     */
    private void song(String name, String artist, String album, long date) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, "1000");
        values.put(MediaStore.Audio.Media.DATE_ADDED, date);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private String path(String name) {
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Idles the looper 100 ms, then repeats up to 100 rounds of a 10 ms real sleep plus a 100 ms
     * idle. Work on other threads and posted main-thread work both get a chance before the final
     * assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fragments from tabs picked earlier stay in the manager, so the match is made by class, not
     * by position.
     */
    private <T extends Fragment> T tab(int index, Class<T> type) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the list shows count rows, laid out. */
    private static RecyclerView rows(View parent, int id, int count) throws InterruptedException {
        RecyclerView list = parent.findViewById(id);
        // Requires the adapter count, the child count and visibility all to agree. The list is
        // therefore both loaded and laid out, and every row has a view holder on the 1000dp-high
        // screen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.isShown() && list.getChildCount() == count);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out positions have holders; callers wait with rows first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the laid-out children by title, for lists whose order the test does not fix.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txt_title).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Opens the row's popup with its button, then calls the listener directly with the item found
     * by id. The tests use 0 to play and 1 to share on songs, and 0 to add songs, 1 to rename and
     * 2 to delete on playlists.
     */
    private static void menu(View row, int item) {
        tap(row.findViewById(R.id.btn_show_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void button(AlertDialog dialog, int which) {
        tap(dialog.getButton(which));
    }

    /**
     * assertSame requires the play queue to be the very list object passed in, not an equal copy.
     */
    private void assertPlays(String name, List<?> queue) {
        assertEquals(path(name), AndroidUtils.lastPath);
        assertSame(queue, AndroidUtils.folderList);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void songsTabShowsRowsPlaysAndShares() throws Exception {
        SongFragment2 songs = tab(0, SongFragment2.class);
        RecyclerView list = rows(songs.getView(), R.id.song_rv, 3);
        View first = row(list, 0);
        assertEquals("b.mp3", text(first, R.id.txt_title));
        assertEquals("Bob", text(first, R.id.txt_artist));
        assertEquals("Blue", text(first, R.id.txt_album));
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.image_view)).getDrawable());

        // Row 1 under the newest-first order is a.mp3, and the queue is the fragment's own songs
        // list.
        tap(row(list, 1));
        assertPlays("a.mp3", songs.songs);
        // Clears the recorded service start so later checks see only new starts.
        shadowOf(app).clearStartedServices();

        menu(row(list, 2), 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Writing 64 bytes into c.mp3 and reading them back through the shared URI shows the URI
        // opens that file.
        Files.write(new File(path("c.mp3")).toPath(), new byte[64]);
        assertEquals(64, app.getContentResolver().openInputStream(stream).available());
        menu(row(list, 2), 0);
        assertEquals(path("c.mp3"), AndroidUtils.lastPath);
    }

    @Test
    public void aFileTheRetrieverCannotReadIsLeftOutAndTheScanGoesOn() throws Exception {
        song("bad.mp3", "Bea", "Junk", 250);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path("bad.mp3")), new IllegalArgumentException());
        // A fresh activity rescans with bad.mp3 present. The scan still yields three songs, and
        // Bea never appears, so the artists tab has two rows.
        activity = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("file", "")).setup().get();
        RecyclerView list = rows(tab(0, SongFragment2.class).getView(), R.id.song_rv, 3);
        assertEquals("c.mp3", text(row(list, 2), R.id.txt_title));
        rows(tab(1, ArtistFragment.class).getView(), R.id.song_rv, 2);
    }

    @Test
    public void artistsTabGroupsSongsAndPlaysThem() throws Exception {
        ArtistFragment artists = tab(1, ArtistFragment.class);
        RecyclerView list = rows(artists.getView(), R.id.song_rv, 2);
        View ann = rowTitled(list, "Ann");
        assertEquals("2 song", text(ann, R.id.txt_album));
        assertEquals("1 song", text(rowTitled(list, "Bob"), R.id.txt_album));

        // Tapping an artist opens a dialog of their songs. Its positive button plays from the
        // first song with both queued.
        tap(ann);
        AlertDialog dialog = dialog();
        RecyclerView songs = rows(dialog.getWindow().getDecorView(), R.id.song_rv_dialog, 2);
        assertEquals("a.mp3", text(row(songs, 0), R.id.txt_title));
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(path("a.mp3"), AndroidUtils.lastPath);
        assertEquals(2, AndroidUtils.folderList.size());

        tap(rowTitled(list, "Ann"));
        // Tapping a song in the dialog plays that one and closes the dialog.
        tap(row(rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 2), 1));
        assertEquals(path("c.mp3"), AndroidUtils.lastPath);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void albumsTabOpensAnAlbumAndPlaysItsSong() throws Exception {
        // The albums tab is a SongFragment with one row per album, and Green holds only c.mp3.
        SongFragment albums = tab(2, SongFragment.class);
        RecyclerView list = rows(albums.getView(), R.id.song_rv, 3);
        tap(rowTitled(list, "Green"));
        RecyclerView songs = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 1);
        tap(row(songs, 0));
        assertEquals(path("c.mp3"), AndroidUtils.lastPath);
        assertEquals(1, AndroidUtils.folderList.size());
    }

    /**
     * The add dialog's view is the name field. rowsAfter is the row count expected afterwards,
     * which stays the same when the name is refused.
     */
    private RecyclerView createPlaylist(PlaylistFragment fragment, String name, int rowsAfter) throws Exception {
        tap(fragment.getView().findViewById(R.id.btn_add));
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        return rows(fragment.getView(), R.id.song_rv, rowsAfter);
    }

    /** Ticks the given rows of a playlist's add-song dialog and saves. */
    private static void addSongs(View playlistRow, int... ticked) throws Exception {
        // Item 0 opens a checklist of all three songs, and each ticked position is tapped once.
        menu(playlistRow, 0);
        RecyclerView checklist = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 3);
        for (int position : ticked) tap(row(checklist, position));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private List<Playlist> savedPlaylists() {
        return new PlaylistDao(app).getPlaylists();
    }

    @Test
    public void playlistIsOpenedPlayedEditedRenamedAndDeleted() throws Exception {
        // Loads the songs tab first and waits on its three rows before the playlist checklist is
        // opened.
        rows(tab(0, SongFragment2.class).getView(), R.id.song_rv, 3);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        RecyclerView list = createPlaylist(fragment, "Mix", 1);
        assertEquals("Mix", text(row(list, 0), R.id.txt_title));
        assertEquals("Created", text(row(list, 0), R.id.txt_artist));
        long id = savedPlaylists().get(0).id;

        menu(row(list, 0), 0);
        RecyclerView checklist = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 3);
        // Row 0 is ticked by its checkbox and row 1 by the row itself; both ways add the song,
        // giving two saved songs.
        tap(row(checklist, 0).findViewById(R.id.checkbox));
        tap(row(checklist, 1));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, new SongDao(app).getSongsByPlaylist(id).size());

        tap(row(list, 0));
        AlertDialog open = dialog();
        RecyclerView songs = rows(open.getWindow().getDecorView(), R.id.song_rv_dialog, 2);
        // The positive button plays the whole playlist, starting at the first song of the queue.
        button(open, DialogInterface.BUTTON_POSITIVE);
        List<?> queue = AndroidUtils.folderList;
        assertEquals(2, queue.size());
        assertEquals(((com.video.onyvid.music.model.Song) queue.get(0)).path, AndroidUtils.lastPath);

        tap(row(list, 0));
        songs = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 2);
        String removed = text(row(songs, 0), R.id.txt_title);
        // The remove button deletes the song from the database and the dialog, which then shows
        // one row.
        tap(row(songs, 0).findViewById(R.id.btn_remove));
        rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 1);
        List<String> left = new SongDao(app).getSongPathsByPlaylist(id);
        assertEquals(1, left.size());
        assertFalse(left.contains(path(removed)));
        tap(row(songs, 0));
        assertEquals(left.get(0), AndroidUtils.lastPath);

        // The rename dialog opens filled with the current name.
        menu(row(list, 0), 1);
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("Mix", name.getText().toString());
        name.setText("Chill");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Chill", text(row(list, 0), R.id.txt_title));
        assertEquals("Chill", savedPlaylists().get(0).name);

        // Deleting clears both the playlist row and its song links.
        menu(row(list, 0), 2);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        rows(fragment.getView(), R.id.song_rv, 0);
        assertTrue(savedPlaylists().isEmpty());
        assertTrue(new SongDao(app).getSongsByPlaylist(id).isEmpty());
    }

    @Test
    public void playlistNameMustBeNonEmptyAndNew() throws Exception {
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        createPlaylist(fragment, "Mix", 1);
        // An empty name and then a duplicate both toast "Failed". The reset in between keeps the
        // first toast from satisfying the second check.
        createPlaylist(fragment, "", 1);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        createPlaylist(fragment, "Mix", 1);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedPlaylists().size());
    }

    @Test
    public void checklistShowsPlaylistSongsAndUncheckRemoves() throws Exception {
        rows(tab(0, SongFragment2.class).getView(), R.id.song_rv, 3);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        RecyclerView list = createPlaylist(fragment, "Mix", 1);
        long id = savedPlaylists().get(0).id;
        // Position 2 is c.mp3 under the newest-first order.
        addSongs(row(list, 0), 2);
        assertEquals(path("c.mp3"), new SongDao(app).getSongPathsByPlaylist(id).get(0));
        // The same song in a second playlist stays there when Mix drops it.
        list = createPlaylist(fragment, "Pop", 2);
        // Pop gets c.mp3 too, so unticking it in Mix must leave Pop's copy.
        addSongs(rowTitled(list, "Pop"), 2);

        menu(rowTitled(list, "Mix"), 0);
        RecyclerView checklist = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 3);
        CheckBox box = row(checklist, 2).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        assertFalse(((CheckBox) row(checklist, 0).findViewById(R.id.checkbox)).isChecked());
        tap(box);
        assertTrue(new SongDao(app).getSongPathsByPlaylist(id).isEmpty());
        // The stored order of the two playlists is not fixed, so Pop is whichever one has an id
        // other than Mix's.
        long pop = savedPlaylists().get(savedPlaylists().get(0).id == id ? 1 : 0).id;
        assertEquals(List.of(path("c.mp3")), new SongDao(app).getSongPathsByPlaylist(pop));
    }

    @Test
    public void playlistRowOfADeletedFileShowsNothingAndDoesNothing() throws Exception {
        rows(tab(0, SongFragment2.class).getView(), R.id.song_rv, 3);
        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        RecyclerView list = createPlaylist(fragment, "Mix", 1);
        long id = savedPlaylists().get(0).id;
        // Positions 0 and 2 add b.mp3 and c.mp3, then c.mp3 is deleted from disk while its
        // playlist link stays.
        addSongs(row(list, 0), 0, 2);
        new File(path("c.mp3")).delete();

        tap(row(list, 0));
        RecyclerView songs = rows(dialog().getWindow().getDecorView(), R.id.song_rv_dialog, 2);
        // The holder that shows b.mp3 is bound to the deleted song, as when rows are recycled.
        RecyclerView.ViewHolder holder = songs.getChildViewHolder(rowTitled(songs, "b.mp3"));
        // With two rows, 1 minus the holder's position is the other position, so the holder shows
        // the deleted song. Its title stays empty, and tapping it or its remove button neither
        // plays anything nor drops a link.
        songs.getAdapter().bindViewHolder(holder, 1 - holder.getAdapterPosition());
        assertEquals("", text(holder.itemView, R.id.txt_title));
        tap(holder.itemView);
        tap(holder.itemView.findViewById(R.id.btn_remove));
        assertNull(AndroidUtils.lastPath);
        assertEquals(2, new SongDao(app).getSongPathsByPlaylist(id).size());
    }

    /**
     * Expands the toolbar's search action and submits the query.
     */
    private MenuItem search(String query) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
        return search;
    }

    /**
     * WorkerFilter makes filtering run as on Android instead of on the calling thread.
     */
    @Test
    @Config(shadows = WorkerFilter.class)
    public void toolbarSearchesSortsAndRefreshesTheSongsTab() throws Exception {
        SongFragment2 songs = tab(0, SongFragment2.class);
        RecyclerView list = rows(songs.getView(), R.id.song_rv, 3);
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        list = rows(songs.getView(), R.id.song_rv, 3);
        assertEquals("a.mp3", text(row(list, 0), R.id.txt_title));
        shadowOf(activity).clickMenuItem(R.id.action_sort_date);
        list = rows(songs.getView(), R.id.song_rv, 3);
        assertEquals("b.mp3", text(row(list, 0), R.id.txt_title));

        // The capitalised query still matches c.mp3 alone.
        MenuItem search = search("C.M");
        list = rows(songs.getView(), R.id.song_rv, 1);
        assertEquals("c.mp3", text(row(list, 0), R.id.txt_title));
        search.collapseActionView();
        // The full list comes back on the main thread, not from the filter's worker.
        Thread.sleep(100);
        // Without a looper idle the restore has not arrived yet, so the count is still 1 after the
        // sleep.
        assertEquals(1, list.getAdapter().getItemCount());
        rows(songs.getView(), R.id.song_rv, 3);

        // DATE_ADDED 400 is the newest, so after refresh d.mp3 comes first.
        song("d.mp3", "Dee", "Gold", 400);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        list = rows(songs.getView(), R.id.song_rv, 4);
        assertEquals("d.mp3", text(row(list, 0), R.id.txt_title));
    }

    @Test
    @Config(shadows = WorkerFilter.class)
    public void toolbarActsOnTheArtistsAndPlaylistsTabs() throws Exception {
        ArtistFragment artists = tab(1, ArtistFragment.class);
        rows(artists.getView(), R.id.song_rv, 2);
        search("bo");
        assertEquals("Bob", text(row(rows(artists.getView(), R.id.song_rv, 1), 0), R.id.txt_title));

        PlaylistFragment fragment = tab(3, PlaylistFragment.class);
        createPlaylist(fragment, "Rock", 1);
        createPlaylist(fragment, "Jazz", 2);
        // Sorting by name puts Jazz before Rock, and "RO" then matches only Rock.
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        assertEquals("Jazz", text(row(rows(fragment.getView(), R.id.song_rv, 2), 0), R.id.txt_title));
        MenuItem search = search("RO");
        RecyclerView list = rows(fragment.getView(), R.id.song_rv, 1);
        assertEquals("Rock", text(row(list, 0), R.id.txt_title));
        search.collapseActionView();
        Thread.sleep(100);
        assertEquals(1, list.getAdapter().getItemCount());
        rows(fragment.getView(), R.id.song_rv, 2);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        rows(fragment.getView(), R.id.song_rv, 2);
    }
}
