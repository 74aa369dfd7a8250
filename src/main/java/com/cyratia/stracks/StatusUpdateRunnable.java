/*
 * Updates the screen for a TrackLoader as one of three steps, picked by action. Action 0 refreshes
 * the track; action 1 writes a progress line of time, distance and ascent. Any other value
 * finishes loading: it resets and redraws the map overlay, rebuilds the layout, pauses one second,
 * refreshes the settings display and hides the overlay panel.
 */
package com.cyratia.stracks;

import android.view.View;

final class StatusUpdateRunnable implements Runnable
{
	final TrackLoader loader;
	final public int action;

	public StatusUpdateRunnable(final TrackLoader loader, int action)
	{
		this.action = action;
		this.loader = loader;
	}

	@Override
	public void run()
	{
		switch (action)
		{
			case 0:
				loader.track.updateTrack();
				loader.track.refreshDisplay();
				break;

			case 1:
			{
				String text = loader.track.formatDuration(loader.track.elapsedTime) + " h          ";
				// Distances under 1000 m stay in metres; larger ones are divided by 1000. For
				// example, 12345 m gives 12.345 and prints as " 12 km" through the %3.0f format.
				text += (loader.track.distance < 1e3)
						? loader.track.format("%3.0f m" , loader.track.distance)
						: loader.track.format("%3.0f km", loader.track.distance / 1e3);
				
				text += loader.track.format("          %4.0f m", loader.track.getAscent());
				
				loader.progressBar.setProgress(loader.progress);
				loader.statusText.setText(text);
				break;
			}

			default:
			{
				loader.progressBar.setProgress(loader.progress);

				loader.track.mapView.setRotation(0);
				loader.track.trackOverlay.clear();
				loader.track.trackOverlay.computeBounds();
				loader.track.trackOverlay.refresh();
				loader.track.mapView.postInvalidate();

				loader.track.updateLayout();

				try
				{
					// The pause blocks whichever thread runs this runnable, and an interrupt
					// simply ends it early.
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {}
				
				loader.settings.refreshDisplay();
				loader.track.overlayPanel.setVisibility(View.GONE);
				break;
			}
		}
	}
}
