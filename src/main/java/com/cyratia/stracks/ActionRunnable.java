/*
 * Runs one of fourteen numbered UI actions plus a fallback, chosen by kind, against a target whose
 * type depends on that kind. Other classes create it and post it to a handler, as DelayedZoomTask
 * and MapGestureListener do for kinds 12 and 11. Each branch casts target to the type it needs, so
 * a target that does not match its kind throws ClassCastException when run. Kind 11 chains kind 10
 * by passing itself as the target of a new instance, so kind 10 unwraps two levels to reach the
 * gesture listener.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.Spinner;

import dialogs.InfoDialog;
import dialogs.WaitDialog;

final class ActionRunnable implements Runnable {

   /**
    * Selects the branch in run; values 0 to 13 have their own case and every other value, negative
    * ones included, takes the default branch.
    */
   public final int kind;

   /**
    * Its runtime type is fixed by kind: for example a WorkTask for 0, 1 and the default,
    * GridPicker for 2, sTracksActivity for 5, and MapGestureListener for 11.
    */
   final Object target;

   @Override
   public final void run ( ) {
      switch (kind) {
         case 0:
            // The picker is reached through the task's listener owner, and busy is cleared before
            // onCellPicked so the picker is no longer marked busy when the callback runs.
            GridPicker picker = ((CellPickListener) ((WorkTask) target).target).owner;
            picker.busy = false;
            picker.root.onCellPicked(picker.row, picker.column);
            break;

         case 1:
            // Same effect as kind 0, but the picker is reached through a cancel listener, so a
            // cancelled dialog still reports the picker's current row and column.
            picker = (GridPicker) ((DialogCancelListener) ((WorkTask) target)
                                   .target).target;
            picker.busy = false;
            picker.root.onCellPicked(picker.row, picker.column);
            break;

         case 2:
            // The mode is reset to 0 whatever value it had before.
            picker = (GridPicker) target;
            if (picker.mode == 1) {
               boolean editMode = picker.root.editMode;
            }
            picker.mode = 0;
            break;

         // Shows the user name in quotes, saves the settings and then dismisses the dialog; a user
         // name of demo gives the toast "'demo'  logged in.".
         case 3:
                                       ((sTracksAccount)
            ((DialogHolder) ((AccountDialogHost) target).host).account).showToast
                                       ("'"
            + ((sTracksAccount) ((DialogHolder)
                ((AccountDialogHost) target).host).account).userName
            + "'  logged in.");
                                       ((sTracksAccount) ((DialogHolder)
       ((AccountDialogHost) target).host).account).saveSettings( );
                                       ((DialogInterface)
                                               ((AccountDialogHost) target).dialog)
                                       .dismiss( );
            break;

         // Closes the wait dialog held by the upload task.
         case 4:
            ((WaitDialog) ((UploadTask) target).dialog).close( );
            break;

         case 5:
            // In start mode 0 the activity is initialised before its layout, because the resume
            // button checked next belongs to that layout; any other mode resumes the session
            // instead.
            if (((sTracksActivity) target).startMode == 0) {
               ((sTracksActivity) target).initActivity( );
               ((sTracksActivity) target).initLayout( );

               // The resume button is hidden when no current track file exists on disk.
               if (  ! ((sTracksActivity) target).currentTrackFile.exists( ))
                  ((sTracksActivity) target).resumeButton.setVisibility(View.GONE);
            } else {
               ((sTracksActivity) target).resumeSession(false);
            }
            break;

         // Sets the spinner to the position it already has, so the selection does not change.
         case 6:
            ((Spinner) ((SpinnerHolder) target).spinner).setSelection(
            ((Spinner) ((SpinnerHolder) target).spinner).getSelectedItemPosition( ));
            break;

         case 7:
            // Adds the tile counts of checked boxes over indices 0 through 18 (19 entries) and
            // skips null boxes; with boxes 2 and 5 checked and counts 40 and 12 the label reads
            // "Selected Tiles:  52".
            long sum = 0;
            for (int i=0; i <= 18; i++) {
               if (  ((TileGrid) ((TileGridHolder)
                      ((TileHolder) target).grid).grid).checkBoxes[i] != null
                &&  ((TileGrid) ((TileGridHolder)
                      ((TileHolder) target).grid).grid).checkBoxes[i].isChecked( )) {
                  sum += ((TileGrid) ((TileGridHolder) ((TileHolder)
                          target).grid).grid).tileCounts[i];
               }
            }
            ((TileGrid) ((TileGridHolder) ((TileHolder) target).grid).grid).summaryView.setText(String
                              .format("Selected Tiles:  %d", sum));
            break;

         // The wait dialog is closed before the tile list is updated.
         case 8:
            ((TileGrid) target).waitDialog
            .close( );
            ((TileGrid) target).
            activity.updateTiles( );
            break;

         // Starts a track on the activity reached through the receiver.
         case 9:
            ((TrackReceiver) ((ParamHolder) target).receiver).activity.startTrack( );
            break;

         // Here target is the kind 11 instance that set this action as the animation-end callback,
         // so its own target is the gesture listener; the busy indicator is hidden once the
         // animation finishes.
         case 10:
            ((MapGestureListener) ((ActionRunnable) target)
             .target).
            layout.
            busyIndicator  .
            setVisibility(View.GONE);
            break;

         case 11:
            // The current location is preferred and the last known location is the fallback; when
            // both are null nothing happens and the busy indicator stays hidden.
            Location loc = ((MapGestureListener) target).layout.currentLocation;
            if (loc == null)
               loc = ((MapGestureListener) target).layout.lastLocation;
            if (loc != null) {
               ((MapGestureListener) target).layout.
               busyIndicator.setVisibility(View.VISIBLE);
               ((MapGestureListener) target).layout.mapView.
               setOnAnimationEnd(new ActionRunnable(this,10));
               ((MapGestureListener) target).layout.mapView.
               animateTo(loc.getLatitude( ), loc.getLongitude( ), -1, 0.0f);
            }
            break;

         case 12:
            // Converts the tapped screen position to a map location and centres there one zoom
            // level deeper, so zoom 14 becomes 15.
            loc = ((DelayedZoomTask) target).owner.layout.mapView.
                  getLocation(((DelayedZoomTask) target).x,
                    ((DelayedZoomTask) target).y);
            int zoom = ((DelayedZoomTask) target).owner.layout.mapView.getZoom( );
            ((DelayedZoomTask) target).owner.layout.mapView.centerAt(loc.getLatitude( ),
                                                  loc.getLongitude( ), zoom + 1);
            break;

         // Resets rotation and rebuilds the overlay's bounds and points before any page change, so
         // the redraw shows the refreshed track.
         case 13:
            ((sTracksTrack) ((AccountDialogHost) target).host).mapView.setRotation(0.0f);
            ((sTracksTrack) ((AccountDialogHost) target).host).trackOverlay.reset( );
            ((sTracksTrack) ((AccountDialogHost) target).host).trackOverlay.updateBounds( );
            ((sTracksTrack) ((AccountDialogHost) target).host).trackOverlay.updatePoints( );
            ((sTracksTrack) ((AccountDialogHost) target).host).mapView.postInvalidate( );

            // The search assumes a page of type 3 exists at or after the current page whenever
            // pageVisible[3] is set.
            if (  ((sTracksTrack) ((AccountDialogHost) target).host).pageVisible[3]) {
               int pos = ((sTracksTrack) ((AccountDialogHost) target).host).
                         pager.getCurrentPage( );
               while (((sTracksTrack) ((AccountDialogHost) target).host)
                                       .pageType(pos) != 3)
                  pos++;
               ((sTracksTrack) ((AccountDialogHost) target).host).pager.setCurrentPage(pos, false);

               ((sTracksTrack) ((AccountDialogHost) target).host).
               cancelAutoCenter( );
               ((sTracksTrack) ((AccountDialogHost) target).host).
               trackOverlay.updatePoints( );
               ((sTracksTrack) ((AccountDialogHost) target).host).
               mapView.postInvalidate( );
            }

            // A negative elapsed time is stored as 0 before the settings are saved.
            if (((sTracksTrack) ((AccountDialogHost) target).host).elapsedTime < 0) {
                ((sTracksTrack) ((AccountDialogHost) target).host).elapsedTime = 0;
            } 
            ((sTracksTrack) ((AccountDialogHost) target).host).
                saveSettings( );

            // Keeps the info dialog open for at least one second; the sleep blocks the thread
            // running this action, and an interrupt only ends the wait early.
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            ((InfoDialog) ((AccountDialogHost) target).dialog).close( );
            break;

         // Any unlisted kind treats target as a WorkTask whose target is an sTracksTrack and only
         // recomputes the overlay bounds.
         default:
            ((sTracksTrack) ((WorkTask) target).target).
            trackOverlay.updateBounds( );
            break;
      }
   }

   /**
    * The target comes first and the kind second, the reverse of the field order.
    */
   public ActionRunnable (Object target, int kind) {
      this.kind   = kind;
      this.target = target;
   }
}
