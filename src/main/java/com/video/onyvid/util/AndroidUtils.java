/*
 * Static helpers plus process-wide fields that every caller shares without synchronisation. The
 * helpers compute a grid column count from the screen width, resolve a content, file or document
 * Uri to a filesystem path and format file sizes. They also check for mounted storage, network
 * connectivity and a running service. getFilePath chooses a branch by platform level, Uri scheme
 * and authority, and most content lookups end in queryDataColumn reading the _data column.
 */
package com.video.onyvid.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;

import com.video.onyvid.music.model.Song;
import com.video.onyvid.model.VideoItem;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class AndroidUtils {
    /**
     * These fields start at the defaults shown and hold one value for the whole process, so a
     * write by one caller is seen by all.
     */
    public static int audioSessionId = -1;
    public static int thumbSize = 210;
    public static List<Song> folderItems;
    public static List<VideoItem> videoItems;
    /**
     * Only playlist starts as an empty list; the other list fields stay null until something
     * assigns them.
     */
    public static List<VideoItem> playlist = new ArrayList<>();
    public static List<Song> folderList;
    public static String lastPath;
    public static byte[] buffer;
    public static int selectedIndex;
    public static int selectedPosition;
    public static String currentText = "";
    /** Path of the playlist database file that the splash prepares. */
    public static String DATABASE_NAME;
    /** 1: the device list reloads from the media store once. */
    public static int reloadDeviceList = 0;
    /** 1: the app was opened with a file from another app. */
    public static int openedFromOtherApp = 0;

    /**
     * How many items of itemWidth dp fit across the screen.
     * Example: 1080 px at density 3.0 is 360 dp; 360 / 120 = 3.0, plus 0.5 truncates to 3. An
     * itemWidth of 0 gives an infinite quotient, which the int cast clamps to Integer.MAX_VALUE.
     */
    public static int columnCount(Context context, int itemWidth) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Screen width in dp divided by the item width, rounded
        return (int) (0.5d + (displayMetrics.widthPixels / displayMetrics.density / itemWidth));
    }

    public static String getFilePath(Context context, Uri uri) {
        String column = "_data";
        // Below KitKat, _data is read through a CursorLoader whose loadInBackground runs at once
        // on the calling thread.
        if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            String[] projection = new String[]{column};
            Cursor cursor = new androidx.loader.content.CursorLoader(context, uri, projection, null, null, null).loadInBackground();
            String path;
            if (cursor != null) {
                // getColumnIndexOrThrow throws if the provider returns no _data column.
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow(column);
                // An empty cursor gives null, like queryDataColumn.
                path = cursor.moveToFirst() ? cursor.getString(columnIndexOrThrow) : null;
                cursor.close();
            } else {
                path = null;
            }
            return path;
        } else if (!(VERSION.SDK_INT >= VERSION_CODES.KITKAT) || !DocumentsContract.isDocumentUri(context, uri)) {
            // For a non-document Uri, content with the Photos authority returns the last path
            // segment, other content Uris query _data, file Uris return their path, and any other
            // scheme gives null.
            return "content".equalsIgnoreCase(uri.getScheme()) ? "com.google.android.apps.photos.content".equals(uri.getAuthority()) ? uri.getLastPathSegment() : queryDataColumn(context, uri, null, null) : "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : null;
        } else {
            String[] split;
            Uri contentUri = null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The document id has the form volume:path. For primary:Movies/a.mp4 the result is
                // the external storage directory plus /Movies/a.mp4, and other volumes fall
                // through to null.
                split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The document id is parsed as a number and appended to the public downloads Uri,
                // so a non-numeric id throws NumberFormatException.
                return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
            } else {
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // The part before the colon picks the media store collection, and the part
                    // after it is matched against _id.
                    split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    if ("image".equals(type)) {
                        contentUri = Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // An unrecognised media type leaves contentUri null, and gives no path.
                    return contentUri != null ? queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]}) : null;
                }
            }
            return null;
        }
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"_data"};
        // Returns the _data value of the first row; finally closes the cursor on that return and
        // on any exception.
        Cursor query = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    return query.getString(query.getColumnIndexOrThrow("_data"));
                }
            } finally {
                query.close();
            }
        }
        return null;
    }

    public static String formatFileSize(File file) {
        // The units step at 1024 and 1048576 bytes with strict greater-than, so exactly 1024 bytes
        // prints as 1024 B. Example: 1572864 bytes exceeds 1048576, giving 1.5 MiB; the #.##
        // pattern keeps at most two decimals and drops trailing zeros.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        double size;
        if (file.isFile()) {
            size = file.length();
            if (size > 1048576.0d) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(decimalFormat.format(size / 1048576.0d));
                stringBuilder.append(" MiB");
                return stringBuilder.toString();
            } else if (size > 1024.0d) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(decimalFormat.format(size / 1024.0d));
                stringBuilder.append(" KiB");
                return stringBuilder.toString();
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(decimalFormat.format(size));
                stringBuilder.append(" B");
                return stringBuilder.toString();
            }
        }
        // Directories and missing paths are not files and reach this throw.
        throw new IllegalArgumentException("Expected a file");
    }

    public static boolean isSdCardMounted() {
        // True only when the state equals MEDIA_MOUNTED, so a read-only mount counts as not
        // mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isNetworkConnected(Context context) {
        // Checks network type 0, then type 1, through the connectivity service; either one being
        // CONNECTED is enough.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(0);
        if (networkInfo != null && networkInfo.getState() == State.CONNECTED) {
            return true;
        }
        networkInfo = connectivityManager.getNetworkInfo(1);
        return networkInfo != null && networkInfo.getState() == State.CONNECTED;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Compares the fully qualified class name with each running service reported; the package
        // that owns the service is not checked.
        for (RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace-only text counts as non-empty.
        return text == null || text.isEmpty();
    }
}
