/*
 * Routes a dialog button press to an sTracksDialog according to the action code fixed at
 * construction. The payload carries whatever that action needs: a choice string, a location, a
 * dialog to close, a checkbox or checkbox array, a text field, or a countdown timer. Several
 * actions cast the dialog to sTracksConfig, so those codes must only be used with that subtype.
 * Actions 0 and 1 hand their work to a WorkTask thread instead of running it here.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Location;
import android.os.CountDownTimer;
import android.widget.CheckBox;
import android.widget.EditText;

import dialogs.MessageDialog;

final class DialogActionListener implements DialogInterface.OnClickListener
{
	final sTracksDialog dialog;
	final Object payload;
	final public int action;
	
	public DialogActionListener(sTracksDialog dialog, Object payload, int action)
	{
		this.action = action;
		this.dialog = dialog;
		this.payload = payload;
	}
	
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
			switch (action)
			{
			case 0:
				new WorkTask(this, 2).start();
            	break;
                	
			case 1:
				new WorkTask(this, 3).start();
            	break;
			  
			case 2: ((sTracksConfig)    this.dialog).applyChoice((String)   payload);                  break;
 			case 5:      this.dialog.handleChoice((String)payload);           break;
 			case 7:      this.dialog.pendingLocation   = (Location) payload;break;
			case 8:((MessageDialog)payload).close();                 break;
			  
			case 6:
			{
				// A checked box clears every stored ANT+ sensor name and device, then asks the
				// service to restart ANT with a disconnect. An unchecked box restarts it without
				// one.
				if (((CheckBox)payload).isChecked())
				{
					this.dialog.antHeartRateName =
		  			this.dialog.antPowerName =
		  			this.dialog.antCadenceName =
		  			this.dialog.antTemperatureName =
		  			this.dialog.hrateDevice =
		  			this.dialog.powerDevice =
		  			this.dialog.cadenceDevice =
		  			this.dialog.tempDevice =  ""; 		  
					this.dialog.sendServiceCommand("ant_restart", "disconnect", null);
				}		  
				else
					this.dialog.sendServiceCommand("ant_restart",          "", null);
				break;
			}

			case 3:
			{
				int checkedCount = 0;
				for (int n = 0;
				     n < ((sTracksConfig)this.dialog).viewNames.length;
				     n++)
				{
				     	 if (((CheckBox[])payload)[n].isChecked())
				     	 checkedCount++;
				}
				
				// A selection with no views checked is rejected and the dialog stays open, so the
				// stored view selection is never emptied.
				if (checkedCount < 1)
				{
		  			((sTracksConfig)this.dialog).showToast("At least one View must be checked");
		  			break;
				}

	            // Copies the boxes into viewSelection before the layout is rebuilt from it. The
	            // payload array must hold at least viewNames.length boxes.
	            for (int i = 0; i < ((sTracksConfig)this.dialog).viewNames.length; i++)
	    		{
	            	   ((sTracksConfig)this.dialog).viewSelection[i]
	            	 = ((CheckBox[])payload)[i].isChecked();
	            }

				((sTracksConfig)this.dialog).applyViewSelection();
				((sTracksConfig)this.dialog).updateLayout();
				((sTracksConfig)this.dialog).resetPages();
		                                            
		  	    ((sTracksConfig)this.dialog).saveConfig(true);
		  	    dialog.dismiss();
		  	    break;
			  }
			  
			  case 4:
			  {
				  String userName = ((EditText)payload).getText().toString().trim();
				  ((sTracksConfig)this.dialog).customName = userName;
                  
	 				((sTracksConfig)this.dialog).saveConfig(true);
                  break;
              }

			default:
			{
				((CountDownTimer) payload).cancel();
				// Default action: the payload must be a CountDownTimer, and the time the countdown
				// was cancelled is recorded on the dialog.
				this.dialog.cancelTime = System.currentTimeMillis();
				break;
			}
              }
        }
}
