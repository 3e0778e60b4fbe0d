package com.symerex.client.nfl2010;

	/**
	 * Class binds the video_quality_startup layout to this view.
	 */
	public class StartupVideoQuality extends StartupPageActivity {
		
		public StartupVideoQuality() {
			// Inherits finish-on-launch from StartupPageActivity, so this page leaves the back
			// stack.
			super("video_quality_startup");
		}
		
}
