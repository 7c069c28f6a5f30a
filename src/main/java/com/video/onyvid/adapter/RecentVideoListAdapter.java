/*
 * Binds a list of VideoItem records to RecyclerView rows and routes row actions to a
 * RecentVideoActionListener, with a remove-from-recent action gated by that listener. The host
 * passes the list, a layout mode and the listener. onCreateViewHolder inflates a list or grid row,
 * and onBindViewHolder fills it from filteredVideos. Each bind attaches a card handler and a
 * menu-button handler, both holding the video and the position it was bound at. A card tap plays
 * the video after a delay through RecentOpenVideoTask, and the menu offers play, details, remove
 * and share. getFilter narrows filteredVideos by file name, while videos keeps the full list that
 * every search reads.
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

public final class RecentVideoListAdapter extends RecyclerView.Adapter implements Filterable {
	/**
	 * Used for Glide thumbnail loads and for the popup menu's item strings.
	 */
	Context context;
    /**
     * Receives the play, details, share and delete-recent requests from the nested click and menu
     * listeners.
     */
    RecentVideoActionListener listener;
    /**
     * Full list and the source every filter pass searches; a successful delete removes the item
     * here as well.
     */
    List<VideoItem> videos;
    /**
     * Rows actually displayed and indexed by position. This starts as the same list object as
     * videos and is again that object after an empty query; getItemCount treats null as zero rows.
     */
    List<VideoItem> filteredVideos;
    /**
     * A value of 0 selects the list row layout; any other value selects the grid layout.
     */
    private int viewMode;
    
    public RecentVideoListAdapter(Context context, List<VideoItem> videos,int viewMode, RecentVideoActionListener recentVideoActionListener) {
    	
    	this.context=context;
    	this.videos=videos;
    	this.filteredVideos = this.videos;
    	this.viewMode=viewMode;
    	this.listener=recentVideoActionListener;

    }
    
    /**
     * Splits a millisecond count into hours, minutes within the hour and seconds within the
     * minute, and pads each single-digit part with a leading zero. For example, 3723000 ms gives 1
     * h, 62 - 60 = 2 min and 3723 - 3720 = 3 s, so "01:02:03". Hours are not capped, so 360000000
     * ms gives "100:00:00".
     */
    static String formatDuration(int mediaLength) {
        long milliSeconds = mediaLength;
        String parsedHours = String.valueOf(TimeUnit.MILLISECONDS.toHours(milliSeconds));
        String parsedMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(milliSeconds) -
                						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)));
        String parsedSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - 
                						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));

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
        if (this.filteredVideos != null) {
            return this.filteredVideos.size();
        }

        return 0;
    }
    
    /**
     * Opens the bound video when a row's card is tapped. It keeps the video chosen at bind time,
     * and a recycled row gets a fresh listener on each bind.
     */
    final class RecentVideoClickListener implements OnClickListener {

        final RecentVideoListAdapter adapter;
    	final VideoItem video;


    	RecentVideoClickListener(RecentVideoListAdapter adapter,VideoItem video) {
    		this.adapter=adapter;
			this.video=video;
		}

    	@Override
		public final void onClick(View view) {
    	    // The Handler is tied to the clicking thread's Looper, so RecentOpenVideoTask runs
    	    // there about 200 ms later rather than inside this click callback.
    	    new Handler().postDelayed(new RecentOpenVideoTask(this), 200);
		}
    			
    }
    
    /**
     * Looks up the row's views once per inflated view. Both the list and grid layouts must provide
     * every id used here, with these widget types, or the casts fail.
     */
    public final class RecentVideoViewHolder extends RecyclerView.ViewHolder {
       
    	private CardView cardView;
    	private ImageView thumbnail;
    	private TextView titleText;
    	private TextView durationText;
    	private TextView resolutionText;
    	LinearLayout menuButton;

    	public RecentVideoViewHolder(View view) {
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

        return new RecentVideoViewHolder(view);
    }
    
    /**
     * Shows the row's popup menu anchored on the menu button. It keeps the video, its displayed
     * resolution text and its bound position for the item handler.
     */
    final class RecentVideoMenuClickListener implements OnClickListener {

        final RecentVideoListAdapter adapter;
    	final VideoItem video;
    	final int position;
    	final String resolution;
        final RecentVideoViewHolder holder;

    	RecentVideoMenuClickListener(RecentVideoListAdapter adapter,RecentVideoViewHolder holder,VideoItem video,String resolution,int position) {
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
            popup.setOnMenuItemClickListener(new RecentVideoMenuItemListener( this));
            popup.show();
    	}
        
    	/**
    	 * Item ids 0 to 3 are the values RecentVideoMenuItemListener switches on. All items share
    	 * the same order value, so they appear in the order they are added.
    	 */
    	private void onCreateOptionsMenu(View view, PopupMenu popup, Context context, VideoItem video, String resolution, int position) {
            Menu menu = popup.getMenu();

            menu.add(Menu.NONE, 0, 0, context.getString(R.string.video_vert_play));
            menu.add(Menu.NONE, 1, 0, context.getString(R.string.video_vert_detail));
            menu.add(Menu.NONE, 2, 0, context.getString(R.string.video_vert_delete_recent));
            menu.add(Menu.NONE, 3, 0, context.getString(R.string.video_vert_share));
        }
    }

    /**
     * Dispatches the chosen popup item by id to the adapter's listener. It returns true for ids 0
     * to 3 and false for any other id.
     */
    final class RecentVideoMenuItemListener implements PopupMenu.OnMenuItemClickListener {

        final RecentVideoMenuClickListener vid_listener;

        RecentVideoMenuItemListener(RecentVideoMenuClickListener listener) {
            this.vid_listener = listener;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 0:
                    this.vid_listener.adapter.listener.onPlay( this.vid_listener.video.path);
                    return true;
                case 1:
                    // Passes the path for both path and image; duration must be numeric text.
                    this.vid_listener.adapter.listener.onShowDetails(vid_listener.video.path, vid_listener.video.path, formatDuration(Integer.valueOf(this.vid_listener.video.duration)), vid_listener.resolution, vid_listener.video.folder, vid_listener.position);
                    return true;
                case 2:
                    // The row is removed only when the listener reports that the delete succeeded;
                    // a false result leaves both lists and the display untouched.
                    if (this.vid_listener.adapter.listener.onDeleteRecent( this.vid_listener.video.path)) {
                        try {
                            // Removes the row by its bind-time position from the displayed list,
                            // notifies RecyclerView, then drops the same item from the full list.
                            // An out-of-range position throws before any of these steps run.
                            this.vid_listener.adapter.filteredVideos.remove(this.vid_listener.position);
                            this.vid_listener.adapter.notifyItemRemoved(this.vid_listener.position);
                            // Rebinding every row from the removed position onward gives those
                            // rows new menu listeners that hold their shifted positions.
                            this.vid_listener.adapter.notifyItemRangeChanged(this.vid_listener.position, this.vid_listener.adapter.filteredVideos.size());
                            this.vid_listener.adapter.videos.remove(this.vid_listener.video);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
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
    	RecentVideoViewHolder videoHolder=(RecentVideoViewHolder)holder;    	
        // The position indexes filteredVideos, the list the row count comes from, not the full
        // list.
        final VideoItem video = this.filteredVideos.get(position);

        // Glide loads a thumbnail from the video path and shows the placeholder while loading and
        // again if the load fails.
        RequestBuilder<Drawable> request = Glide.with(this.context).load(video.path).placeholder(R.drawable.ic_placeholder_image);
        request.error(R.drawable.ic_placeholder_image).into(videoHolder.thumbnail);
 
        videoHolder.titleText.setText(video.fileName);

        // Only width is checked for null; for example, width 1920 and height 1080 give
        // "1920x1080". The same text goes to the menu listener for the details action.
        String resolution = video.width == null ? "unknown" : video.width + "x" + video.height;
        videoHolder.resolutionText.setText(resolution);

        videoHolder.durationText.setText(formatDuration(Integer.valueOf(video.duration)));
        
        videoHolder.cardView.setOnClickListener(new RecentVideoClickListener( this, video));
        
        // The position is captured here and later used as the removal index.
        videoHolder.menuButton.setOnClickListener(new RecentVideoMenuClickListener(this, videoHolder, video, resolution, position));
    }

	@Override
	public final Filter getFilter() {
		// Each call builds a new Filter. performFiltering runs on the Filter's worker thread and
		// publishResults on the UI thread, so only publishResults replaces filteredVideos.
		return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                String searchString = charSequence.toString();
                
                FilterResults filterResults = new FilterResults();
                
                // An empty query resets to the full list, which publishResults assigns.
                if (searchString.length() == 0) {
                    filterResults.values = videos;
                } else {
                    // A non-empty query collects matches into a new list, so filtering never
                    // changes the full list.
                    List<VideoItem> filteredList = new ArrayList<VideoItem>();
                    for (VideoItem video : videos) {
                        // Case-insensitive substring match on the file name; it must not be
                        // null.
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
            	// Swapping the list and calling notifyDataSetChanged redraws every row against the
            	// new result.
            	filteredVideos = (ArrayList<VideoItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
	}	

    /**
     * Callbacks the host implements. The boolean from onDeleteRecent decides whether the adapter
     * removes the row.
     */
    public interface RecentVideoActionListener {
        void onPlay(String path);
        void onShowDetails(String path, String image, String duration, String resolution, String folder, int position);
        void onShare(String url);
        boolean onDeleteRecent(String url);
    }
}
