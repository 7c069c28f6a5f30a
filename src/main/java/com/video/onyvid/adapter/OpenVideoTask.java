/*
 * Runnable that, when run, asks the owning VideoListAdapter2's action listener to play the video
 * captured by the given click listener.
 */
package com.video.onyvid.adapter;

final class OpenVideoTask implements Runnable{
        
		private final VideoListAdapter2.VideoClickListener clickListener;
		
		OpenVideoTask(VideoListAdapter2.VideoClickListener clickListener) {
			this.clickListener = clickListener;
		    
		}
		
		@Override
		public final void run() {
			this.clickListener.adapter.listener.onPlay(this.clickListener.video.path);
		}
	}
