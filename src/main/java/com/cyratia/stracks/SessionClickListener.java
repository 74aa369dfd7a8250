/*
 * Handles two kinds of button press on an sTracksConfig, chosen by action. Action 0 ends the
 * account session from the accounts dialog; any other action ticks two disclaimer boxes and
 * refills two number fields. The constructor slots are reused across actions: for action 0,
 * target, button and the two views hold a dialog, a button and text views, but otherwise they hold
 * checkboxes and edit fields.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dialogs.MessageDialog;

final class SessionClickListener implements View.OnClickListener
{
        final sTracksConfig config;
        final Object target;
        final Button button;
        final TextView statusView;
        final TextView valueView;
        final public int action;
        
        public SessionClickListener(final sTracksConfig config, final Object target, 
                        final Button button, final TextView statusView, 
                        		final TextView valueView, int action)
        {
			this.action = action;
                this.config = config;
                this.target = target;
                this.button = button;
                this.statusView = statusView;
                this.valueView = valueView;
        }

        @Override
        public void onClick(View v)
        {
			switch (action)
			{
				case 0:
				{
	                if (config.userName.equals(""))
	                {
                        config.showLoginDialog(config.userName);
                        ((MessageDialog)target).close();
	                }

                    // Logging out clears user name and password together, saves, and notifies the
                    // service. It then turns the button back into a login button and blanks the
                    // status and user views.
                    config.userName = (config.password = "");
                    config.saveConfig(true);
	                config.sendServiceCommand("logout", "", null);
	                button.setText(config.loginText);
	                button.setTextColor(-16744416);
	                statusView.setText(config.notLoggedInText);
	                valueView.setText("");
	                break;
	            }

				default:
				{
	                final CheckBox   upDisclaim = (CheckBox)target;
	                final CheckBox downDisclaim = (CheckBox)button;
	                // Both boxes are ticked and the fields show upValue and downValue to two
	                // decimals, so 1.5 becomes "1.50".
	                upDisclaim.setChecked(true);
	               downDisclaim.setChecked(true);
	                ((EditText)statusView).setText(config.format("%.2f", config.upValue));
	                ((EditText)valueView).setText(config.format("%.2f", config.downValue));
					break;
				}
			}
        }
}
