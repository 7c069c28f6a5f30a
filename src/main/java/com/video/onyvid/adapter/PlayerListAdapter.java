/*
 * Fills the rows of the player's video-selection dialog with a thumbnail, the title and a
 * "hh:mm:ss ~ WxH" line, and hands the tapped VideoItem to a PlayerSelectListener. Like the main
 * video list, it keeps allVideos plus a title-filtered visibleVideos, which only publishResults
 * assigns.
 */
package com.video.onyvid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.model.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PlayerListAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Starts as the same list object as allVideos and is only ever replaced by filtering, never
     * edited by this class.
     */
    List<VideoItem> visibleVideos;
    PlayerSelectListener listener;
    private Context context;
    private List<VideoItem> allVideos;

    public PlayerListAdapter(Context context, List<VideoItem> videos, PlayerSelectListener listener) {
        this.context = context;
        this.allVideos = videos;
        this.visibleVideos = videos;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the dialog shows no rows.
        int count = 0;
        if (visibleVideos != null) {
            count = visibleVideos.size();
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_player_dialog, parent, false);
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PlayerViewHolder playerViewHolder = (PlayerViewHolder) holder;
        final VideoItem videoItem = visibleVideos.get(position);

        Glide.with(context).load(videoItem.path)
                .placeholder(R.drawable.ic_placeholder_image)
                .error(R.drawable.ic_placeholder_image)
                .into(playerViewHolder.thumbnail);

        playerViewHolder.titleText.setText(videoItem.fileName);

        String resolution;
        // Without a width the line reads, for example, "00:01:00 ~ unknown".
        if (videoItem.width == null) {
            resolution = "unknown";
        } else {
            resolution = videoItem.width + "x" + videoItem.height;
        }

        // This is the same split as VideoListAdapter.formatDuration, written inline. The
        // millisecond string "59000" gives "00:00:59", and a 1280x720 video then reads "00:00:59 ~
        // 1280x720". A non-numeric duration throws NumberFormatException.
        long duration = Integer.valueOf(videoItem.duration);
        String hours = String.valueOf(TimeUnit.MILLISECONDS.toHours(duration));
        String minutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)));
        String seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

        if (hours.length() == 1) hours = "0" + hours;
        if (minutes.length() == 1) minutes = "0" + minutes;
        if (seconds.length() == 1) seconds = "0" + seconds;

        playerViewHolder.descText.setText(hours + ":" + minutes + ":" + seconds + " ~ " + resolution);

        playerViewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole VideoItem goes to the listener, not only its path; the adapter's own
                // state does not change on selection.
                listener.onVideoSelected(videoItem);
            }
        });
    }

    /**
     * An empty query shows allVideos. Any other query keeps the items whose lowercased title
     * contains the lowercased query, so every title must be non-null. The chosen list is returned
     * as the result, and publishResults stores it in visibleVideos on the main thread.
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
                    for (VideoItem videoItem  : allVideos) {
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
                // After an empty query this value is allVideos itself, so the constructor's list
                // must be an ArrayList for this cast to succeed.
                visibleVideos = (ArrayList<VideoItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * card_view is cast to LinearLayout here, so item_video_player_dialog must declare that id as
     * a LinearLayout.
     */
    public final class PlayerViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout card;
        private ImageView thumbnail;
        private TextView titleText;
        private TextView descText;

        public PlayerViewHolder(View v) {
            super(v);
            card = (LinearLayout) v.findViewById(R.id.card_view);
            thumbnail = (ImageView) v.findViewById(R.id.image_view);
            titleText = (TextView) v.findViewById(R.id.txt_title);
            descText = (TextView) v.findViewById(R.id.txt_desc);
        }
    }

    /**
     * Called once per row tap with the selected item.
     */
    public interface PlayerSelectListener {
        void onVideoSelected(VideoItem videoItem);
    }
}
