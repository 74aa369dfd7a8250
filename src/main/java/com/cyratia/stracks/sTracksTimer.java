package com.cyratia.stracks;

/**
 * Parent of sTracksInit, which supplies the main menu declared here.
 */
public abstract class sTracksTimer extends sTracksTrack {

	/** Builds the main menu. */
	public abstract void setupMenu();
}
