package com.video.onyvid.adapter;

/**
 * Deferred task that plays the video held by a VideoClickListener.
 */
final class OpenVideoTask implements Runnable{
        
		private final VideoListAdapter2.VideoClickListener adapter;
		
		OpenVideoTask(VideoListAdapter2.VideoClickListener adapter2) {
			this.adapter = adapter2;
		    
		}
		
		@Override
		public final void run() {
			// Plays the item captured at click time, even if it has since been removed from the
			// list.
			this.adapter.adapter.listener.onPlay(this.adapter.video.path);
		}
	}
