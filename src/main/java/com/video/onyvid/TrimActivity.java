/*
 * Trims the video named by the "file" extra with K4LVideoTrimmer, writing output into an OnyVid
 * folder and passing the "duration" extra, default 120, as the maximum. The activity registers
 * itself as both trimmer listeners, and each override below reacts differently: one adds the saved
 * file to MediaStore and offers to close, one shows a progress dialog, one leaves, and one reports
 * an unsupported file. Every exit goes through onBackPressed, which returns RESULT_OK with a
 * "result" extra of 1 after a save and 0 otherwise.
 */
package com.video.onyvid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.a.a_2;
import life.knowledge4.videotrimmer.a.d;

public class TrimActivity extends AppCompatActivity implements a_2, d {
    private ProgressDialog progressDialog;
    private K4LVideoTrimmer trimmer;
    private Intent inputIntent;
    /**
     * Sent back as the "result" extra: 0 until a trimmed file has been registered, then 1.
     */
    private int trimResult = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        actionBar.getClass();

        actionBar.setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setTitle(getString(R.string.video_vert_trim));
        trimmer = findViewById(R.id.video_trim);
        inputIntent = getIntent();
        progressDialog = new ProgressDialog(TrimActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("loading...");

        // The folder is created if missing so the trimmer has somewhere to write; the destination
        // gets a trailing slash.
        File dir = new File(Environment.getExternalStorageDirectory(), "OnyVid");
        if (!dir.exists()) dir.mkdir();
        String path = dir.getAbsolutePath();

        if (trimmer != null) {
            trimmer.setMaxDuration(inputIntent.getIntExtra("duration", 120));
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);
            trimmer.setDestinationPath(path + "/");
            // The "file" extra must be present, because new File throws on a null path.
            trimmer.setVideoURI(Uri.fromFile(new File(inputIntent.getStringExtra("file"))));
            trimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow takes the same path as back, so it returns the same result.
            onBackPressed();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Cancels the dialog and sets the result before finishing, so the caller always receives
        // RESULT_OK together with trimResult.
        progressDialog.cancel();
        K4LVideoTrimmer.a();
        Intent data = new Intent();
        data.putExtra("result", trimResult);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void a(Uri uri) {
        progressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the output file's duration and size, adds a MediaStore row for it dated
                // now, sets trimResult to 1 and shows a dialog offering to close.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(TrimActivity.this, uri);

                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long dateTaken = System.currentTimeMillis();
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // register the trimmed file in the media store
                ContentValues cv = new ContentValues();
                // DATA takes the URI's path, which matches only when uri is a file URI.
                cv.put(MediaStore.Video.Media.DATA, uri.getPath());
                cv.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Unknown");
                cv.put(MediaStore.Video.Media.DURATION, duration);
                cv.put(MediaStore.Video.Media.WIDTH, width);
                cv.put(MediaStore.Video.Media.HEIGHT, height);
                cv.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);

                trimResult = 1;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TrimActivity.this);
                alertDialogBuilder.setTitle("Information");
                alertDialogBuilder.setMessage("File saved at " + uri.getPath());
                alertDialogBuilder.setPositiveButton("Close Trim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrimActivity.this.onBackPressed();
                    }
                });
                // Staying keeps trimResult at 1, so a later back still reports the save.
                alertDialogBuilder.setNegativeButton("Stay this", null);
                alertDialogBuilder.show();
            }
        });
    }

    @Override
    public void g() {
        // Shows the progress dialog; the other overrides cancel it.
        progressDialog.show();
    }

    @Override
    public void h() {
        // Cancels the dialog and leaves through onBackPressed, reporting trimResult as it stands.
        progressDialog.cancel();
        K4LVideoTrimmer.a();
        onBackPressed();
    }

    @Override
    public void i() {
        // Hides the dialog and shows a short toast on the UI thread while the screen stays open.
        progressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimActivity.this, "Not supported file...", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
