/*
 * Receives VM StrictMode violations and logs the violation class name and its full stack trace
 * through sTracksInit. It then returns for five tolerated violation types, or rethrows any other
 * violation wrapped in a RuntimeException, which aborts the current operation.
 */
package com.cyratia.stracks;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import java.io.PrintWriter;
import java.io.StringWriter;

final class StrictModeViolationListener implements StrictMode.OnVmViolationListener
{
	final sTracksInit init;
	
	@Override
	public void onVmViolation(Violation v)
	{
	    // Types are matched by fully qualified class name string, so any violation class not in
	    // the list, including a new one, is rethrown.
	    String vName = v.getClass().getName();
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		v.printStackTrace(pw);
		String errMsg = errors.toString();
		init.logInfo("Strict Mode");
		init.logInfo(vName);
		init.logInfo("");
		init.logInfo("Strack Trace");
		init.logInfo(errMsg);
		init.logInfo("");

		// These violation types are only logged
		if (
 		   vName.equals("android.os.strictmode.UntaggedSocketViolation")
		|| vName.equals("android.os.strictmode.UnsafeIntentLaunchViolation")
		|| vName.equals("android.os.strictmode.LeakedClosableViolation")
		|| vName.equals("android.os.strictmode.IncorrectContextUseViolation")
		|| vName.equals("android.os.strictmode.InstanceCountViolation")
		   )   
		   {
		    return;
		   }
		
		throw new RuntimeException("Strict Mode Violation", v);
	}

	StrictModeViolationListener(sTracksInit init)
	{
		this.init = init;
	}
}
