/*
 * Binds a list of VideoItem records to RecyclerView rows and forwards row actions to a
 * VideoActionListener, including an unhide action that removes the row. The constructor takes the
 * list, a layout mode and the listener. onCreateViewHolder picks a list or grid row layout, and
 * onBindViewHolder fills each row from filteredVideos. Each bind attaches a card handler and a
 * menu handler that hold the video and its bound position. A card tap schedules OpenVideoTask to
 * play the path, and the menu offers play, details, unhide and share. getFilter searches videos by
 * file name and replaces filteredVideos with the result.
 */
package com.video.onyvid.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.video.onyvid.R;
import com.video.onyvid.model.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class VideoListAdapter2 extends RecyclerView.Adapter implements Filterable {
    /**
     * Used for Glide image loads and for resolving the popup menu's strings.
     */
    Context context;
    VideoActionListener listener;
    /**
     * Full list that every filter pass searches; unhiding removes the item here too.
     */
    List<VideoItem> videos;
    /**
     * Displayed rows, indexed by position. This is the same object as videos until a non-empty
     * query publishes a new list, and again after an empty query.
     */
    List<VideoItem> filteredVideos;
    /**
     * The constructor always overrides this initial 0. A value of 0 inflates the list layout, and
     * any other value inflates the grid layout.
     */
    private int viewMode=0;

    public VideoListAdapter2(Context context, List<VideoItem> videos,int viewMode, VideoActionListener videoActionListener) {
    	
    	this.context=context;
    	this.videos=videos;
    	this.filteredVideos = this.videos;
        this.viewMode=viewMode;
    	this.listener=videoActionListener;

    }
    
    /**
     * Each unit is the remainder left after removing the larger units, zero-padded to two digits.
     * For example, 59999 ms gives 0 h, 0 min and 59 s, so "00:00:59", because the partial second
     * is dropped.
     */
    static String formatDuration(int mediaLength) {
        long milliSeconds = mediaLength;
        String parsedHours = String.valueOf(TimeUnit.MILLISECONDS.toHours(milliSeconds));
        String parsedMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)));
        String parsedSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));

        if (parsedHours.length() == 1) {
            parsedHours = "0" + parsedHours;
        }

        if (parsedMinutes.length() == 1) {
            parsedMinutes = "0" + parsedMinutes;
        }

        if (parsedSeconds.length() == 1) {
            parsedSeconds = "0" + parsedSeconds;
        }
        return parsedHours + ":" + parsedMinutes + ":" + parsedSeconds;
    }
    
    @Override
    public final int getItemCount() {
        if (filteredVideos != null) {
            return filteredVideos.size();
        }

        return 0;
    }

    /**
     * Card tap handler bound to one video. A new instance is created on every bind, so it always
     * refers to the row's current item.
     */
    final class VideoClickListener implements OnClickListener {

        final VideoListAdapter2 adapter;
    	final VideoItem video;


    	VideoClickListener(VideoListAdapter2 adapter,VideoItem video) {
    		this.adapter=adapter;
			this.video=video;
		}

    	@Override
		public final void onClick(View view) {
    	    // The new Handler uses the clicking thread's Looper, so OpenVideoTask runs on that
    	    // thread after about 200 ms instead of inside onClick.
    	    new Handler().postDelayed(new OpenVideoTask(this), 200);
		}
    			
    }
    
    /**
     * Finds the row's views once per inflated view. Both row layouts must contain each id with the
     * widget type cast here.
     */
    public final class VideoViewHolder extends RecyclerView.ViewHolder {
       
    	private CardView cardView;
    	private ImageView thumbnail;
    	private TextView titleText;
    	private TextView durationText;
    	private TextView resolutionText;
    	LinearLayout menuButton;

    	public VideoViewHolder(View view) {
    		super(view);
    		cardView=(CardView)view.findViewById(R.id.card_view);
    		thumbnail=(ImageView)view.findViewById(R.id.image_view);
    		titleText=(TextView)view.findViewById(R.id.txt_title);
    		durationText=(TextView)view.findViewById(R.id.txt_duration);
    		resolutionText=(TextView)view.findViewById(R.id.txt_resolution);
    		menuButton=(LinearLayout)view.findViewById(R.id.btn_show_menu);
		}
    }
        
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    	View view = null;
    	if(viewMode == 0){
    		view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_list, parent, false);
    	}else{
    		view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_grid, parent, false);
    	}    		

        return new VideoViewHolder(view);
    }

    /**
     * Opens a popup anchored on the row's menu button. It carries the bound video, the resolution
     * text shown in the row and the bind-time position.
     */
    final class VideoMenuClickListener implements OnClickListener {
    	
    	final VideoListAdapter2 adapter;
    	final VideoItem video;
		final int position;
		final String resolution;
        final VideoViewHolder holder;

		VideoMenuClickListener(VideoListAdapter2 adapter,VideoViewHolder holder,VideoItem video,String resolution,int position) {
    		this.adapter=adapter;
            this.holder=holder;
			this.video=video;
			this.resolution=resolution;
			this.position=position;
		}
    	
    	@Override
		public final void onClick(View view) {

    		PopupMenu popup = new PopupMenu(view.getContext(), holder.menuButton);
            this.onCreateOptionsMenu(view, popup, this.adapter.context, this.video, this.resolution, this.position);
            popup.setOnMenuItemClickListener(new VideoMenuItemListener( this));
            popup.show();
    	}
        
    	/**
    	 * Ids 0 to 3 must match the cases in VideoMenuItemListener. All items use order 0, so they
    	 * show in the order added.
    	 */
    	private void onCreateOptionsMenu(View view, PopupMenu popup, Context context, VideoItem video, String resolution, int position) {
            Menu menu = popup.getMenu();

            menu.add(Menu.NONE, 0, 0, context.getString(R.string.video_vert_play));
            menu.add(Menu.NONE, 1, 0, context.getString(R.string.video_vert_detail));
            menu.add(Menu.NONE, 2, 0, context.getString(R.string.video_vert_unhide));
            menu.add(Menu.NONE, 3, 0, context.getString(R.string.video_vert_share));
        }
    }

    /**
     * Maps popup item ids to listener calls. Ids 0 to 3 are reported as handled; any other id
     * returns false.
     */
    final class VideoMenuItemListener implements PopupMenu.OnMenuItemClickListener {

        final VideoMenuClickListener vid_listener;

        VideoMenuItemListener(VideoMenuClickListener listener) {
            this.vid_listener = listener;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case 0:
                    this.vid_listener.adapter.listener.onPlay( this.vid_listener.video.path);
                    return true;
                case 1:
                    // The path is passed as both the path and the image. duration must parse as an
                    // int, or Integer.valueOf throws.
                    this.vid_listener.adapter.listener.onShowDetails(vid_listener.video.path, vid_listener.video.path, formatDuration(Integer.valueOf(vid_listener.video.duration)), vid_listener.resolution, vid_listener.video.folder, vid_listener.position);
                    return true;
                case 2:
                    // The row is removed whatever onUnhide returns.
                    this.vid_listener.adapter.listener.onUnhide( this.vid_listener.video.path);
                    try {
                        // Removal uses the position captured at bind time against the displayed
                        // list, and the full list is pruned by object afterwards. If the index is
                        // out of range, the exception skips the notify and full-list steps.
                        this.vid_listener.adapter.filteredVideos.remove(this.vid_listener.position);
                        this.vid_listener.adapter.notifyItemRemoved(this.vid_listener.position);
                        // Rebinding from the removed index to the end refreshes the positions
                        // stored in those rows' menu listeners.
                        this.vid_listener.adapter.notifyItemRangeChanged(this.vid_listener.position, this.vid_listener.adapter.filteredVideos.size());
                        this.vid_listener.adapter.videos.remove(this.vid_listener.video);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    return true;
                case 3:
                    this.vid_listener.adapter.listener.onShare( this.vid_listener.video.path);
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    	VideoViewHolder videoHolder=(VideoViewHolder)holder;    	
        // The position indexes filteredVideos, matching getItemCount.
        final VideoItem video = filteredVideos.get(position);

        // The thumbnail is loaded from the video path, and the placeholder is shown both while
        // loading and on error.
        RequestBuilder<Drawable> request = Glide.with(context).load(video.path).placeholder(R.drawable.ic_placeholder_image);
        request.error(R.drawable.ic_placeholder_image).into(videoHolder.thumbnail);
 
        videoHolder.titleText.setText(video.fileName);

        // A null width yields "unknown" whatever the height is; width 1280 and height 720 yield
        // "1280x720".
        String resolution = video.width == null ? "unknown" : video.width + "x" + video.height;
        videoHolder.resolutionText.setText(resolution);

        videoHolder.durationText.setText(formatDuration(Integer.valueOf(video.duration)));
        
        videoHolder.cardView.setOnClickListener(new VideoClickListener( this,video));
        
        // The resolution string and position are frozen into the menu listener at bind time.
        videoHolder.menuButton.setOnClickListener(new VideoMenuClickListener(this,videoHolder, video, resolution, position));
    }

	@Override
	public final Filter getFilter() {
		// A fresh Filter is returned per call. Filtering runs off the UI thread, and only
		// publishResults writes filteredVideos, on the UI thread.
		return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                String searchString = charSequence.toString();
                
                FilterResults filterResults = new FilterResults();
                
                // An empty query restores the full list, which publishResults assigns.
                if (searchString.length() == 0) {
                    filterResults.values = videos;
                } else {
                    // Matches go into a new list, so the full list is left unchanged by any query.
                    List<VideoItem> filteredList = new ArrayList<VideoItem>();
                    for (VideoItem video : videos) {
                        // Matching is a case-insensitive substring check; a null name would throw
                        // here.
                        if (video.fileName.toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(video);
                        }
                    }

                    filterResults.values = filteredList;
                }
                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence constraint, FilterResults filterResults) {
            	// Replaces the displayed list and redraws all rows against it.
            	filteredVideos = (ArrayList<VideoItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
	}	

    /**
     * Callbacks supplied by the host. onUnhide returns a boolean, but the adapter removes the row
     * regardless.
     */
    public interface VideoActionListener {
        void onPlay(String path);
        void onShowDetails(String path, String image, String duration, String resolution, String folder, int position);
        void onShare(String url);
        boolean onUnhide(String url);
    }
}
