/*
 * Backs a RecyclerView of videos in list or grid form and drives per-video actions from a popup
 * menu. allVideos holds the full list, and visibleVideos holds the rows currently shown. getFilter
 * narrows visibleVideos by file name, while hide, delete and rename change the lists in place. Every
 * file action (play, detail, hide, delete, rename, trim, share) is handed to a
 * VideoActionListener, and the adapter updates its lists only when the listener reports success.
 * Durations arrive as millisecond strings and are shown as hh:mm:ss.
 */
package com.video.onyvid.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class VideoListAdapter extends RecyclerView.Adapter implements Filterable {
    Context context;
    VideoActionListener listener;
    /**
     * 0 makes the menu offer hide; any other value offers unhide. Both use item id 2 and the same
     * listener.hide call.
     */
    int hiddenState;
    List<VideoItem> visibleVideos;
    /**
     * The constructor stores the same list object here and in visibleVideos. Until a filter
     * replaces visibleVideos, a change made through one field is seen through the other.
     */
    private List<VideoItem> allVideos;
    /**
     * 0 selects the list row layout; any other value selects the grid cell layout in
     * onCreateViewHolder.
     */
    private int viewMode;

    public VideoListAdapter(Context context, List<VideoItem> videos, int viewMode,
                            VideoActionListener listener, int hiddenState) {
        this.context = context;
        this.allVideos = videos;
        this.visibleVideos = videos;
        this.viewMode = viewMode;
        this.listener = listener;
        this.hiddenState = hiddenState;
    }

    /**
     * Returns the text after the last dot. It returns null when the input is null, empty, has no
     * dot or ends with a dot. For example, "clip.tar.mp4" gives "mp4", while both "clip." and
     * "clip" give null.
     */
    static String getExtension(String string) {
        String ext = null;
        if (string != null && string.length() > 0) {
            int i = string.lastIndexOf('.');
            if (i < 0 || i >= string.length() - 1) {
                return null;
            }
            ext = string.substring(i + 1);
        }
        return ext;
    }

    /**
     * Splits a millisecond count into whole hours, leftover minutes and leftover seconds, padding
     * each to at least two digits. For 3,725,000 ms: 1 h, then 62 − 60 = 2 min, then 3725 − 3720 =
     * 5 s, giving "01:02:05". Hours above 99 keep all their digits, e.g. "100:00:00".
     */
    static String formatDuration(final int duration) {
        String hours = String.valueOf(TimeUnit.MILLISECONDS.toHours(duration));
        String minutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)));
        String seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

        if (hours.length() == 1) hours = "0" + hours;
        if (minutes.length() == 1) minutes = "0" + minutes;
        if (seconds.length() == 1) seconds = "0" + seconds;

        return hours + ":" + minutes + ":" + seconds;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (visibleVideos != null) {
            count = visibleVideos.size();
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewMode == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_list, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_grid, parent, false);
        }

        return new VideoViewHolder(view);
    }

    /**
     * Removes the row at position from the shown list, then removes the same item from the full
     * list via List.remove(Object). This keeps a hidden or deleted video gone after the filter is
     * cleared. An out-of-range position is caught and only printed.
     */
    public void removeItem(int position, VideoItem videoItem) {
        try {
            visibleVideos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, visibleVideos.size());
            allVideos.remove(videoItem);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        final VideoItem videoItem = visibleVideos.get(position);

        // duration must be a decimal integer string of milliseconds, or Integer.valueOf throws
        // NumberFormatException. It becomes whole seconds for trimming. Any value under 1000 ms
        // truncates to 0 and is replaced by 100, so "750" gives 100, and trim never receives 0.
        int duration = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.valueOf(videoItem.duration));
        if (duration == 0) {
            duration = 100;
        }
        final int trimDuration = duration;

        Glide.with(context).load(videoItem.path)
                .placeholder(R.drawable.ic_placeholder_image)
                .error(R.drawable.ic_placeholder_image)
                .into(videoViewHolder.thumbnail);

        videoViewHolder.titleText.setText(videoItem.fileName);

        final String resolution;
        // Without a width the text is "unknown"; otherwise 1920 and 1080 give "1920x1080". This
        // same string is later passed to showDetail.
        if (videoItem.width == null) {
            resolution = "unknown";
        } else {
            resolution = videoItem.width + "x" + videoItem.height;
        }
        videoViewHolder.resolutionText.setText(resolution);
        videoViewHolder.durationText.setText(formatDuration(Integer.valueOf(videoItem.duration)));

        videoViewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play runs 200 ms after the tap. The no-argument Handler binds to the calling
                // thread's Looper, which is the main thread for click callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.play(videoItem.path);
                    }
                }, 200);
            }
        });

        // set menu
        videoViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), videoViewHolder.menuButton);
                Menu menu = popupMenu.getMenu();

                // Item ids 0–6 are the keys the switch below dispatches on, so an id changed here
                // must be changed there too.
                menu.add(0, 0, 0, context.getString(R.string.video_vert_play));
                menu.add(0, 1, 0, context.getString(R.string.video_vert_detail));
                if (hiddenState == 0) {
                    menu.add(0, 2, 0, context.getString(R.string.video_vert_hide));
                } else {
                    menu.add(0, 2, 0, context.getString(R.string.video_vert_unhide));
                }
                menu.add(0, 3, 0, context.getString(R.string.video_vert_delete));
                menu.add(0, 4, 0, context.getString(R.string.video_vert_rename));
                menu.add(0, 5, 0, context.getString(R.string.video_vert_trim));
                menu.add(0, 6, 0, context.getString(R.string.video_vert_share));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                listener.play(videoItem.path);
                                return true;
                            case 1:
                                // The path fills both path and image, and the duration is
                                // passed as hh:mm:ss. The row position is passed last.
                                listener.showDetail(videoItem.path, videoItem.path,
                                        formatDuration(Integer.valueOf(videoItem.duration)),
                                        resolution,
                                        videoItem.folder, position);
                                return true;
                            case 2:
                                // The row is removed only when hide returns true; on false the
                                // list is left as it was.
                                if (listener.hide(videoItem.path)) {
                                    removeItem(position, videoItem);
                                }
                                return true;
                            case 3:
                                AlertDialog.Builder delAlert = new AlertDialog.Builder(context);
                                delAlert.setMessage(R.string.message_delete_file);
                                delAlert.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Runs only after the user confirms. The row is removed
                                        // only if delete returns true, and cancel leaves
                                        // everything untouched.
                                        boolean deleted = listener.delete(videoItem.path);
                                        if (deleted) {
                                            removeItem(position, videoItem);
                                        }
                                    }
                                });
                                delAlert.setNegativeButton(context.getString(android.R.string.cancel), null);
                                delAlert.show();
                                return true;
                            case 4:
                                AlertDialog.Builder rnAlert = new AlertDialog.Builder(context);
                                rnAlert.setTitle(R.string.message_title_rename);

                                final EditText editText = new EditText(context);
                                editText.setSingleLine();

                                // For "/sdcard/a.b.mp4", filename is "a.b.mp4" and fileExt is
                                // "mp4", so the field is prefilled with "a.b".
                                final String filename = new File(videoItem.path).getName();
                                final String fileExt = getExtension(filename);
                                final String fileWithoutExt = filename.replace("." + fileExt, "");
                                editText.setText(fileWithoutExt);
                                rnAlert.setView(editText);

                                rnAlert.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The listener receives the old path, old file name,
                                        // extension and raw typed text; on success the adapter
                                        // builds the row's new path itself.
                                        boolean renamed = listener.rename(videoItem.path, filename, fileExt, editText.getText().toString());
                                        if (renamed) {
                                            // Dots are stripped from the typed name and the old
                                            // extension is added back. Typing "my.clip" in
                                            // "/sdcard/Movies" for an mp4 gives
                                            // "/sdcard/Movies/myclip.mp4". The listener must name
                                            // the file the same way for the row to point at it.
                                            String folder = new File(videoItem.path).getParentFile().getAbsolutePath() + "/";
                                            String newName = editText.getText().toString().replace(".", "") + (fileExt == null ? "" : "." + fileExt);
                                            // The row is looked up by position in the current
                                            // visibleVideos. Its file name becomes the full new name
                                            // including the extension.
                                            visibleVideos.get(position).path = folder + newName;
                                            visibleVideos.get(position).fileName = newName;
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                                rnAlert.setNegativeButton(context.getString(android.R.string.cancel), null);
                                rnAlert.show();
                                return true;
                            case 5:
                                // Only mp4 and 3gp extensions are trimmed, and the comparison is
                                // case-sensitive, so "CLIP.MP4" gets the error dialog. trim
                                // receives the whole-seconds value computed above.
                                String vidExt = getExtension(videoItem.path);
                                if ("mp4".equals(vidExt) || "3gp".equals(vidExt)) {
                                    listener.trim(videoItem.path, trimDuration);
                                } else {
                                    AlertDialog.Builder trimAlert = new AlertDialog.Builder(context);
                                    trimAlert.setTitle("Error");
                                    trimAlert.setMessage("File format not support trim. to support trim, file format must be mp4 or 3gp");
                                    trimAlert.setPositiveButton(context.getString(android.R.string.yes), null);
                                    trimAlert.show();
                                }
                                return true;
                            case 6:
                                listener.share(videoItem.path);
                                return true;
                        }
                        // Ids outside 0–6 fall through to false, leaving the click unhandled.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * An empty query restores the full list. Any other query builds a new list of items whose
     * file name contains it, with both sides lowercased, so "cat" matches "My_CAT.mp4". publishResults
     * then swaps visibleVideos and calls notifyDataSetChanged().
     */
    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                FilterResults filterResults = new FilterResults();
                if (charString.length() == 0) {
                    filterResults.values = allVideos;
                } else {
                    List<VideoItem> filteredList = new ArrayList<>();
                    for (VideoItem videoItem : allVideos) {
                        // Every item's file name must be non-null here, or toLowerCase throws
                        // NullPointerException.
                        if (videoItem.fileName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(videoItem);
                        }
                    }
                    filterResults.values = filteredList;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // After an empty query this value is allVideos itself, so the list given to the
                // constructor must be an ArrayList for this cast to succeed.
                visibleVideos = (ArrayList<VideoItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The same holder serves both the list and grid layouts, so both layouts must provide all six
     * view ids.
     */
    public final class VideoViewHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private ImageView thumbnail;
        private TextView titleText;
        private TextView durationText;
        private TextView resolutionText;
        LinearLayout menuButton;

        public VideoViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.card_view);
            thumbnail = (ImageView) v.findViewById(R.id.image_view);
            titleText = (TextView) v.findViewById(R.id.txt_title);
            durationText = (TextView) v.findViewById(R.id.txt_duration);
            resolutionText = (TextView) v.findViewById(R.id.txt_resolution);
            menuButton = (LinearLayout) v.findViewById(R.id.btn_show_menu);
        }
    }

    /**
     * The boolean methods report whether the file operation succeeded, and the adapter changes its
     * lists only on true.
     */
    public interface VideoActionListener {
        void play(String path);
        void showDetail(String path, String image, String duration, String resolution, String folder, int position);
        boolean hide(String path);
        boolean rename(String path, String filename, String ext, String newName);
        boolean delete(String path);
        void share(String path);
        void trim(String path, int duration);
    }
}
