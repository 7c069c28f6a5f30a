package com.video.onyvid.adapter;

/**
 * Delayed task that plays the video held by a RecentVideoClickListener.
 */
final class RecentOpenVideoTask implements Runnable{
        
		private final RecentVideoListAdapter.RecentVideoClickListener adapter;
		
		RecentOpenVideoTask(RecentVideoListAdapter.RecentVideoClickListener adapter2) {
			this.adapter = adapter2;
		    
		}
		
		@Override
		public final void run() {
			// Plays the path captured at click time, whatever has happened to the list since.
			this.adapter.adapter.listener.onPlay(this.adapter.video.path);
		}
	}
