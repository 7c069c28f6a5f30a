/*
 * Shows VideoItem rows in a RecyclerView, as list or grid rows, and passes user actions back
 * through VideoActionListener. The adapter keeps two list references: videos, the full set, and
 * filteredVideos, the rows on screen. Both point to one list until a non-empty filter query
 * publishes a new one. Binding reads from filteredVideos. The popup menu's rename and delete
 * change it in place and then notify the RecyclerView, and only after the listener's boolean
 * confirm methods return true.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.video.onyvid.R;
import com.video.onyvid.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public final class VideoListAdapter3 extends RecyclerView.Adapter implements Filterable {

	/**
	 * 类型
	 * 0列表，1表格
	 */
	private int layoutType;
	
	Context context;
	/**
	 * 原数据
	 */
	List<VideoItem> videos;
	/**
	 * 搜索后数据
	 */
	List<VideoItem> filteredVideos;
	
	VideoActionListener listener;

	public VideoListAdapter3(Context context, List<VideoItem> videos, int layoutType, VideoActionListener listener) {
		this.context = context;
		this.videos = videos;
		// Both fields start as the same list object, so until a filter publishes a new list, a
		// removal from filteredVideos also changes videos.
		this.filteredVideos = videos;
		this.layoutType = layoutType;
		this.listener = listener;
	}

	/**
	 * Finds the row's views once by id, so binding only sets content; both item layouts need these
	 * ids, or findViewById leaves the fields null.
	 */
	public final class VideoViewHolder extends RecyclerView.ViewHolder {
		public VideoViewHolder(View view) {
			super(view);

			cardView = (CardView) view.findViewById(R.id.card_view);
			thumbnailView = (ImageView) view.findViewById(R.id.image_view);
			titleView = (TextView) view.findViewById(R.id.txt_title);
			durationView = (TextView) view.findViewById(R.id.txt_duration);
			resolutionView = (TextView) view.findViewById(R.id.txt_resolution);
			menuButton = (LinearLayout) view.findViewById(R.id.btn_show_menu);
		}

		private CardView cardView;
		private ImageView thumbnailView;
		private TextView titleView;
		private TextView durationView;
		private TextView resolutionView;
		LinearLayout menuButton;
	}

	@Override
	public final int getItemCount() {
		// Returns zero when filteredVideos is null, for example if the constructor got a null
		// list.
		return filteredVideos != null ? filteredVideos.size() : 0;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = null;
		// Any layoutType other than 0 inflates the grid layout; viewType is ignored, so every row
		// in one adapter uses the same layout.
		if (layoutType == 0) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_video_list, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_video_grid_stream, parent, false);
		}
		return new VideoViewHolder(view);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			final int position) {
		final VideoViewHolder holder = (VideoViewHolder) viewHolder;
		// position indexes the shown filteredVideos list, not the full videos list.
		final VideoItem video = filteredVideos.get(position);
		// Glide loads the thumbnail from the file path and shows the placeholder while loading and
		// on error.
		Glide.with(context).load(video.path)
				.placeholder(R.drawable.ic_placeholder_image)
				.error(R.drawable.ic_placeholder_image).into(holder.thumbnailView);

		// The title shows the whole path, and the two lower fields show a fixed label and the
		// stored date.
		holder.titleView.setText(video.path);
		holder.durationView.setText("Created");
		holder.resolutionView.setText(video.date);

		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The open call is posted to run 200 ms after the click, on the thread that
				// handled the click.
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						listener.openVideo(video.path);
					}
				}, 200);
			}
		});

		holder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(v.getContext(), holder.menuButton);
				Menu menu = popupMenu.getMenu();
				// Item ids 0 to 4 must match the cases of the switch in the click listener below.
				menu.add(0, 0, 0, context.getString(R.string.video_vert_play));
				menu.add(0, 1, 0, context.getString(R.string.video_vert_detail));
				menu.add(0, 2, 0, context.getString(R.string.video_vert_rename));
				menu.add(0, 3, 0, context.getString(R.string.video_vert_delete));
				menu.add(0, 4, 0, context.getString(R.string.video_vert_share));

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public final boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 0:
							listener.openVideo(video.path);
							return true;
						case 1:
							listener.showDetail(video.path, video.date);
							return true;
						case 2:
							// 修改视频名称
							final String oldPath = video.path;
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(R.string.message_title_stream_edit);
							final EditText text = new EditText(context);
							text.setSingleLine();
							FrameLayout container = new FrameLayout(context);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							// These margins are raw pixels, so the visible inset differs between
							// screen densities.
							params.leftMargin = 50;
							params.rightMargin = 50;
							text.setLayoutParams(params);
							text.setText(oldPath);
							container.addView(text);
							builder.setView(container);
							builder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog,
														  int which) {
									// The shown item's path is set to the typed text only when
									// confirmRename returns true; VideoItem objects are shared by
									// both lists, so the full list sees the new path too.
									if (listener.confirmRename(oldPath, text.getText().toString())) {
										filteredVideos.get(position).path = text.getText().toString();
										notifyDataSetChanged();
									}
								}
							});
							builder.setNegativeButton(context.getString(android.R.string.cancel), null);
							builder.show();
							return true;
						case 3:
							final String deletePath = video.path;
							final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(
									context);
							deleteBuilder.setMessage(R.string.message_delete_file);
							deleteBuilder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog,
										int which) {
									// On confirmation the row is removed from the shown list at
									// its bind-time position. If the list has since shrunk so that
									// position is out of range, the exception is only printed.
									if (listener.confirmDelete(deletePath)) {
										try {
											filteredVideos.remove(position);
											notifyItemRemoved(position);
											// 刷新后续条目的位置
											notifyItemRangeChanged(position,
													filteredVideos.size());
											// Removes the object itself rather than an index,
											// because position refers to the filtered list; when
											// both fields hold one list, the item is already gone
											// and nothing more is removed.
											videos.remove(video);
										} catch (IndexOutOfBoundsException e) {
											e.printStackTrace();
										}
									}
								}
							});
							deleteBuilder.setNegativeButton(context.getString(android.R.string.cancel), null);
							deleteBuilder.show();
							return true;
						case 4:
							listener.shareVideo(video.path);
							return true;
						default:
							return false;
						}
					}
                });
				popupMenu.show();
			}

		});
	}

	@Override
	public final Filter getFilter() {
		// Android runs performFiltering on a worker thread and publishResults on the main thread.
		return new Filter() {
			@Override
			protected final FilterResults performFiltering(CharSequence charSequence) {
				String charString = charSequence.toString();
				FilterResults filterResults = new FilterResults();
				// An empty query resets filteredVideos to the full list in publishResults.
				if (charString.length() == 0) {
					filterResults.values = videos;
				} else {
					ArrayList<VideoItem> filteredList = new ArrayList<VideoItem>();
					for (VideoItem video : videos) {
						// The match is a case-insensitive substring test on the path, e.g. the
						// query "MP4" matches "/sd/a.mp4".
						if (video.path.toLowerCase().contains(charString.toLowerCase())) {
							filteredList.add(video);
						}
					}
					filterResults.values = filteredList;
				}
				return filterResults;
			}

			@Override
			protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// After a non-empty query this is a new list, so later deletes reach the full list
				// only through the object removal in the delete dialog.
				filteredVideos = (ArrayList<VideoItem>) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * The host supplies these callbacks; the two confirm methods return whether the adapter should
	 * update its lists.
	 */
	public interface VideoActionListener {
		void openVideo(String path);
		
		void showDetail(String path, String date);
		
		void shareVideo(String path);
		
		boolean confirmDelete(String path);
		
		boolean confirmRename(String oldPath, String newPath);
	}
}
