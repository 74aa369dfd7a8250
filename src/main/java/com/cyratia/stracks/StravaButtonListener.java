/*
 * Runs one of three button actions on an sTracksConfig, chosen by action. Action 0 logs in to or
 * out of Strava, action 1 starts an upload sync, and any other value requests an ANT+ status
 * update from the service.
 */
package com.cyratia.stracks;

import android.content.Intent;
import android.view.View;

import com.cyratia.activity.StravaWebView;

final class StravaButtonListener implements View.OnClickListener
{
        final sTracksConfig config;
	final public int action;
        
        public StravaButtonListener(final sTracksConfig config, int action)
        {
			this.action = action;
                this.config = config;
        }

		@Override
		public void onClick(View view)
		{
			switch(action)
			{
				case 0:
				{
        			// With no access token, login goes through the StravaWebView activity under
        			// request code 9007. Otherwise the account is deauthorized, the tokens,
        			// athlete name and expiry are wiped, and WorkTask 4 is rerun while the status
        			// view exists.
        			if (config.stravaAccessToken.equals(""))
        				config.startActivityForResult(new Intent(config, StravaWebView.class), 9007);
        			else
        			{
        	            	    config.strava.deauthorize();
        				config.stravaAccessToken = (config.stravaRefreshToken = "");
        				config.stravaAthleteName = ""; config.stravaTokenExpiry = 0;
        				if (config.stravaStatusView != null)
        					new WorkTask(config, 4).start();
        			}
        			break;
				}

				case 1:
				{
    	            // The upload button is disabled before the sync starts, and a start time of 0
    	            // is set first.
    	            config.stravaUploadButton.setEnabled(false);
    	            config.stravaUploadView.setText("bis");
    					config.strava.setStartTime(0l);
    					config.strava.sync();
    				break;
				}
				
				default:
					config.logDebug("ANT+ Status Update");
	            config.sendServiceCommand("ant_update", "", null);
	           break;
			}
		}
}
