/*
 * Runnable that, when run, passes the path of the video held by a RecentVideoListAdapter click
 * listener to that adapter's onPlay callback.
 */
package com.video.onyvid.adapter;

final class RecentOpenVideoTask implements Runnable{
        
		private final RecentVideoListAdapter.RecentVideoClickListener clickListener;
		
		RecentOpenVideoTask(RecentVideoListAdapter.RecentVideoClickListener clickListener) {
			this.clickListener = clickListener;
		    
		}
		
		@Override
		public final void run() {
			this.clickListener.adapter.listener.onPlay(this.clickListener.video.path);
		}
	}
