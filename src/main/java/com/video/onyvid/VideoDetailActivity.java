/*
 * Shows one video's details, all read as strings from the launching intent's extras, and opens
 * PlayerActivity for the same file when the floating button is tapped. onCreate binds the views,
 * keeps the intent in a field, loads the thumbnail with Glide and fills the labels. The toolbar's
 * home item and the back key both end in finish().
 */
package com.video.onyvid;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.video.onyvid.model.VideoItem;

import java.io.File;

public class VideoDetailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView folderText;
    private TextView pathText;
    private TextView fileNameText;
    private TextView sizeText;
    private TextView resolutionText;
    private TextView modifiedText;
    private ImageView thumbnail;

    /**
     * Kept as a field because the button's listener runs after onCreate returns and reads the
     * "file" extra at click time.
     */
    private Intent intent;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() follows the default back handling, so back always closes this screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        thumbnail = (ImageView) findViewById(R.id.m_image);
        pathText = (TextView) findViewById(R.id.txt_path);
        fileNameText = (TextView) findViewById(R.id.txt_filename);
        sizeText = (TextView) findViewById(R.id.txt_size);
        modifiedText = (TextView) findViewById(R.id.txt_modified);
        resolutionText = (TextView) findViewById(R.id.txt_resolution);
        folderText = (TextView) findViewById(R.id.txt_folder);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        intent = getIntent();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoItem videoItem = new VideoItem();
                videoItem.path = intent.getStringExtra("file");
                Intent playerIntent = new Intent(VideoDetailActivity.this, PlayerActivity.class);
                playerIntent.putExtra("file", videoItem.path);
                startActivity(playerIntent);
            }
        });

        Glide.with(this)
                .load(intent.getStringExtra("image"))
                .error(R.drawable.ic_placeholder_image)
                .into(thumbnail);

        // The title is the last path segment of "file", e.g. "/sdcard/Movies/a.mp4" gives "a.mp4".
        // The "file" extra must be present, since File's constructor rejects null.
        getSupportActionBar()
                .setTitle(new File(intent.getStringExtra("file")).getName());
        pathText.setText(intent.getStringExtra("file"));
        fileNameText.setText(new File(intent.getStringExtra("file")).getName());
        modifiedText.setText(intent.getStringExtra("modified"));
        sizeText.setText(intent.getStringExtra("size"));
        resolutionText.setText(intent.getStringExtra("resolution"));
        folderText.setText(intent.getStringExtra("folder"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home item goes through onBackPressed, so it closes the screen exactly as
        // the back key does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
