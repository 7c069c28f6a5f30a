/*
 * Hosts the music browser: four tab fragments in a ViewPager, a sliding-up player panel, and a
 * toolbar with search, sort and refresh. Each fragment reports a chosen file through a listener
 * attached in onAttachFragment, and every listener ends in playFile. playFile stores the path in
 * AndroidUtils.lastPath and then either starts and binds MusicPlayerService or broadcasts
 * onyvid.PlayNewAudio to the running service. The player views sit in public static fields
 * assigned in onCreate. currentTab, which the tab listener updates, routes search, sort and
 * refresh to the visible fragment.
 */
package com.video.onyvid;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.video.onyvid.music.ArtistFragment;
import com.video.onyvid.music.DateComparator;
import com.video.onyvid.music.NameComparator;
import com.video.onyvid.music.PlaylistFragment;
import com.video.onyvid.music.ReverseOrderComparator;
import com.video.onyvid.music.SongFragment;
import com.video.onyvid.music.SongFragment2;
import com.video.onyvid.music.TitleComparator;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicActivity extends AppCompatActivity {

    /**
     * Together with the other static views, this is reassigned on every onCreate;
     * setControlsVisible reads these fields, so they must be set before it runs.
     */
    public static ImageButton btnEq;

    /**
     * Request code passed along when opening the system equalizer panel.
     */
    private static int EQ_REQUEST_CODE = 21;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Index of the selected tab. It matches the order of the addFragment calls in onCreate: 0
     * songs, 1 artists, 2 albums, 3 playlists.
     */
    private int currentTab = 0;
    private SongFragment2 songsFragment;
    private ArtistFragment artistsFragment;
    private SongFragment albumsFragment;
    private PlaylistFragment playlistFragment;
    private SlidingUpPanelLayout slidingLayout;
    public static AppCompatImageButton btnPause;
    public static AppCompatImageButton btnPlay;
    public static AppCompatImageButton btnNext;
    public static AppCompatImageButton btnPrev;
    public static AppCompatImageButton btnShuffleOff;
    public static AppCompatImageButton btnShuffleOn;
    public static AppCompatImageButton btnRepeatOff;
    public static AppCompatImageButton btnRepeatOn;
    public static TextView txtTitle;
    public static TextView txtDesc;
    public static TextView txtCurrentTime;
    public static TextView txtTotalTime;
    public static ImageView imageSong;
    public static SeekBar seekBar;
    public static ImageButton btnPlayPause;
    public static ImageButton btnExit;
    /**
     * Assigned only once the binding connects in onServiceConnected.
     */
    private MusicPlayerService musicService;
    private Intent serviceIntent;
    private MusicPlayerService.LocalBinder serviceBinder;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Guards stopService and unbindService in onBackPressed and onDestroy. It is also saved under
     * "serviceStatus" and restored from there.
     */
    boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service returns its in-process LocalBinder.
            serviceBinder = (MusicPlayerService.LocalBinder) service;
            musicService = serviceBinder.service;
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private SongFragment2.SongSelectListener songListener = new SongFragment2.SongSelectListener() {

        @Override
        public void onSongSelected(String file) {
            playFile(file);
        }

        // Shares the file as a FileProvider content URI under the authority package name +
        // ".fileprovider". The read-permission flag lets the chosen app open it, and the chooser
        // is always shown.
        @Override
        public void onSongShared(String filePath) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MusicActivity.this, getPackageName() + ".fileprovider", new File(filePath)));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("audio/*");
            startActivity(Intent.createChooser(shareIntent, "Share audio"));
        }
    };

    private ArtistFragment.ArtistSelectListener artistListener = new ArtistFragment.ArtistSelectListener() {

        @Override
        public void onArtistSelected(String file) {
            playFile(file);
        }
    };

    private SongFragment.SongSelectListener albumListener = new SongFragment.SongSelectListener() {

        @Override
        public void onSongSelected(String file) {
            playFile(file);
        }
    };

    private PlaylistFragment.PlaylistSelectListener playlistListener = new PlaylistFragment.PlaylistSelectListener() {

        @Override
        public void onSongSelected(String file) {
            playFile(file);
        }
    };

    /**
     * The path reaches the service only through AndroidUtils.lastPath; neither the start intent
     * nor the broadcast carries it, so it must be set before startPlayback. The panel is then
     * expanded to show the full controls.
     */
    private void playFile(String file) {
        AndroidUtils.lastPath = file;
        startPlayback();
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        MusicActivity.setControlsVisible(true);
    }

    /**
     * Switches between the two panel headers: an expanded panel shows the exit and equalizer
     * buttons and hides play/pause, and a collapsed panel does the reverse.
     */
    public static void setControlsVisible(boolean visible) {
        if (visible) {
            btnPlayPause.setVisibility(View.GONE);
            btnExit.setVisibility(View.VISIBLE);
            btnEq.setVisibility(View.VISIBLE);
        } else {
            btnPlayPause.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.GONE);
            btnEq.setVisibility(View.GONE);
        }
    }

    private void startPlayback() {
        // On the first playback the service is started, so it keeps running apart from the
        // binding, and is also bound to obtain musicService. Later selections only send the
        // broadcast.
        if (!AndroidUtils.isServiceRunning(this, MusicPlayerService.class)) {
            serviceIntent = new Intent(this, MusicPlayerService.class);
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            //Service is active
            //Send a broadcast to the service
            sendBroadcast(new Intent("onyvid.PlayNewAudio"));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for each fragment as it attaches, including fragments the FragmentManager
        // recreates. Listeners are therefore set on the instances actually shown, not only on
        // those built in onCreate.
        if (fragment instanceof SongFragment2) {
            ((SongFragment2) fragment).listener = songListener;
        } else if (fragment instanceof ArtistFragment) {
            ((ArtistFragment) fragment).artistSelectListener = artistListener;
        } else if (fragment instanceof SongFragment) {
            ((SongFragment) fragment).songSelectListener = albumListener;
        } else if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment) fragment).listener = playlistListener;
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling works in order: first collapse an open or anchored panel, then close an
        // open search field, and only then ask before leaving.
        if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.message_close_music);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming stops and unbinds the service only if it is bound; the activity
                    // finishes in either case.
                    if (serviceBound) {
                        stopService(serviceIntent);
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    finish();
                }
            });
            builder.setNegativeButton(getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_music));
        songsFragment = new SongFragment2();
        artistsFragment = new ArtistFragment();
        albumsFragment = new SongFragment();
        playlistFragment = new PlaylistFragment();
        btnShuffleOff = findViewById(R.id.btn_shuffle_off);
        btnShuffleOn = findViewById(R.id.btn_shuffle_on);
        btnRepeatOff = findViewById(R.id.btn_repeat_off);
        btnRepeatOn = findViewById(R.id.btn_repeat_on);
        btnEq = findViewById(R.id.btn_eq);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);
        btnNext = findViewById(R.id.btn_next);
        btnPrev = findViewById(R.id.btn_prev);
        txtTitle = findViewById(R.id.txt_title);
        txtDesc = findViewById(R.id.txt_desc);
        txtCurrentTime = findViewById(R.id.txt_current_time);
        txtTotalTime = findViewById(R.id.txt_total_time);
        imageSong = findViewById(R.id.image_song);
        seekBar = findViewById(R.id.seek_bar);
        viewPager = findViewById(R.id.view_pager);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnExit = findViewById(R.id.btn_exit);
        slidingLayout = findViewById(R.id.sliding_layout);
        // Keeps the header buttons in line with the panel state. Only EXPANDED and COLLAPSED
        // change them; other states leave them as they are.
        SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState state) {
                if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    MusicActivity.setControlsVisible(true);
                } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    MusicActivity.setControlsVisible(false);
                }
            }
        };
        slidingLayout.addPanelSlideListener(panelListener);
        // Tapping the faded area outside the panel collapses it.
        slidingLayout.setFadeOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The exit button hides the full controls and collapses the panel without stopping
        // playback.
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MusicActivity.setControlsVisible(false);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The order of addFragment calls fixes the tab indices that currentTab is compared against
        // throughout this class.
        MusicPagerAdapter adapter = new MusicPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(songsFragment, getString(R.string.tab_music_songs));
        adapter.addFragment(artistsFragment, getString(R.string.tab_music_artist));
        adapter.addFragment(albumsFragment, getString(R.string.tab_music_album));
        adapter.addFragment(playlistFragment, getString(R.string.tab_music_playlist));
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The panel stays hidden until playFile expands it for the first song.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        btnEq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks do nothing while audioSessionId is -1. The panel opens only if some
                // activity can handle the equalizer intent; otherwise a toast is shown.
                if (AndroidUtils.audioSessionId != -1) {
                    Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    eqIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                    eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, AndroidUtils.audioSessionId);
                    if (eqIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(eqIntent, EQ_REQUEST_CODE);
                    } else {
                        Toast.makeText(MusicActivity.this, "Not supported", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A launch intent with a non-empty "file" extra starts playback right away.
        if (!AndroidUtils.isNullOrEmpty(getIntent().getStringExtra("file"))) {
            playFile(getIntent().getStringExtra("file"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_music, menu);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Associate searchable configuration with the SearchView
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

        // Integer.MAX_VALUE lets the expanded search field take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Enter search...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only the fragment on the current tab is filtered, using that fragment's own
                // filter method.
                if (currentTab == 0) {
                    songsFragment.filterSongs(query);
                } else if (currentTab == 1) {
                    artistsFragment.filterArtists(query);
                } else if (currentTab == 2) {
                    albumsFragment.filterAlbums(query);
                } else if (currentTab == 3) {
                    playlistFragment.filterPlaylists(query);
                }
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search field clears the filter with an empty query, but only on the
            // tab that is current at that moment.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (currentTab == 0) {
                    songsFragment.filterSongs("");
                } else if (currentTab == 1) {
                    artistsFragment.filterArtists("");
                } else if (currentTab == 2) {
                    albumsFragment.filterAlbums("");
                } else if (currentTab == 3) {
                    playlistFragment.filterPlaylists("");
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops and unbinds only if bound, matching the confirmed-exit path in onBackPressed.
        if (serviceBound) {
            stopService(serviceIntent);
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Sorting applies only to the songs tab (0) and the playlists tab (3); on any other tab
        // the item is consumed without effect. The list is sorted in place and then the adapter is
        // notified, and nothing happens while the adapter is null.
        if (id == R.id.action_sort_date) {
            if (currentTab == 0) {
                if (songsFragment.songAdapter != null) {
                    Collections.sort(songsFragment.songs, new DateComparator(songsFragment));
                    songsFragment.songAdapter.notifyDataSetChanged();
                }
            } else if (currentTab == 3) {
                // Playlist Music
                if (playlistFragment.adapter != null) {
                    // Playlists use ReverseOrderComparator for the date option, while songs use
                    // DateComparator.
                    Collections.sort(playlistFragment.playlists, new ReverseOrderComparator(playlistFragment));
                    playlistFragment.adapter.notifyDataSetChanged();
                }
            }
            return true;
        } else if (id == R.id.action_sort_name) {
            if (currentTab == 0) {
                if (songsFragment.songAdapter != null) {
                    Collections.sort(songsFragment.songs, new TitleComparator(songsFragment));
                    songsFragment.songAdapter.notifyDataSetChanged();
                }
            } else if (currentTab == 3) {
                // Playlist Music
                if (playlistFragment.adapter != null) {
                    Collections.sort(playlistFragment.playlists, new NameComparator(playlistFragment));
                    playlistFragment.adapter.notifyDataSetChanged();
                }
            }
            return true;
        } else if (id == R.id.action_search) {
            return true;
        } else if (id == R.id.action_refresh) {
            // Collapsing the search field first runs onMenuItemActionCollapse, which clears the
            // current tab's filter before its data reloads.
            if (!searchMenuItem.collapseActionView()) {
                searchMenuItem.collapseActionView();
            }
            if (currentTab == 0) {
                // The song, artist and album tabs reload only when their fragment reports storage
                // permission; the playlists tab reloads without that check.
                if (songsFragment.hasStoragePermission()) {
                    songsFragment.loadSongs();
                }
            } else if (currentTab == 1) {
                if (artistsFragment.hasStoragePermission()) {
                    artistsFragment.loadArtists(true);
                }
            } else if (currentTab == 2) {
                if (albumsFragment.hasStoragePermission()) {
                    albumsFragment.loadSongs(true);
                }
            } else if (currentTab == 3) {
                playlistFragment.reload();
            }
            return true;
        } else if (id == android.R.id.home) {
            // The toolbar's up arrow goes through the same back handling, including the exit
            // confirmation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
        // Stores the bound flag under "serviceStatus", the key onRestoreInstanceState reads.
        savedInstanceState.putBoolean("serviceStatus", serviceBound);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key restores false.
        serviceBound = savedInstanceState.getBoolean("serviceStatus");
    }

    /**
     * Keeps fragments and titles in two parallel lists, where one index gives both a page and its
     * tab label. addFragment does not notify the adapter, so every page is added before setAdapter
     * in onCreate.
     */
    final class MusicPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
