/*
 * Runs one store event in the background, either reading a CSV file into a list held by the
 * waypoint store or writing that list back to its file. Each of the three lists has a reading flag
 * that marks its file as busy, and an event arriving while the flag is set is put on that list's
 * pending queue instead. When the task finishes, the UI thread passes the event and success flag
 * to every listener. It then schedules runners that each start one queued event after 2.5 seconds.
 */
package com.solrora.deesha2;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StoreAsyncTask extends AsyncTask
{
   /**
    * Performs data store events.
    */

   final WaypointStore store;

   /**
    * Result of the file operation for this task; it stays false when the event was only queued.
    */
   private boolean success = false;

   StoreAsyncTask(WaypointStore caller) {
      super();
      store = caller;
   }

   /**
    * Only the first event in the array is handled, and it is returned unchanged so onPostExecute
    * can report it to listeners.
    */
   protected StoreEvent runTask(StoreEvent... storeEvents) {
      switch (storeEvents[0]) {
      case ADD_MAP_IMAGE:
      case ADD_MAP_IMAGES:
      case CLEAR_MAP_IMAGES:
      case REMOVE_MAP_IMAGE:
      case SET_MAP_IMAGE:
         // Every map image write event writes the whole current list, so add, remove, clear and
         // set differ only in the in-memory change the store made beforehand.
         if (! store.mapImagesReading) {
            store.mapImagesReading = true;
            store.mapImagesWriting = true;
            success = AppHelper.writePrivateFile(WaypointStore.context, "mapimages.csv", GeoImage.toCsv(WaypointStore.mapImages));
            store.mapImagesReading = false;
            store.mapImagesWriting = false;
         } else store.pendingMapTasks.add(storeEvents[0]);
         break;
      case READ_MAP_IMAGES:
         if (! store.mapImagesReading) {
            store.mapImagesReading = true;
            String csv = AppHelper.readPrivateFile(WaypointStore.context, "mapimages.csv");
            WaypointStore.mapImages = GeoImage.parseCsv(csv);
            // A null parse result is replaced by an empty list so later adds have a list to work
            // on, while success reports only whether any text was read.
            if (WaypointStore.mapImages == null) WaypointStore.mapImages = new ArrayList();
            success = (csv != null);
            store.mapImagesReading = false;
         } else store.pendingMapTasks.add(storeEvents[0]);
         break;
      case ADD_RECENT_DESTINATION:
      case CLEAR_RECENT_DESTINATIONS:
         if (! store.recentReading) {
            store.recentReading = true;
            store.recentWriting = true;
            success = AppHelper.writePrivateFile(WaypointStore.context, "recentdestinations.csv", Waypoint.toCsv(WaypointStore.recentDestinations));
            store.recentReading = false;
            store.recentWriting = false;
         } else store.pendingRecentTasks.add(storeEvents[0]);
         break;
      case READ_RECENT_DESTINATIONS:
         if (! store.recentReading) {
            store.recentReading = true;
            String csv = AppHelper.readPrivateFile(WaypointStore.context, "recentdestinations.csv");
            WaypointStore.recentDestinations = Waypoint.fromCsv(csv);
            if (WaypointStore.recentDestinations == null) WaypointStore.recentDestinations = new ArrayList();
            success = csv != null;
            store.recentReading = false;
         } else store.pendingRecentTasks.add(storeEvents[0]);
         break;
      case ADD_WAYPOINT:
      case ADD_WAYPOINTS:
      case CLEAR_WAYPOINTS:
      case REMOVE_WAYPOINT:
      case SET_WAYPOINT:
         if (! store.waypointsReading) {
            store.waypointsReading = true;
            store.waypointsWriting = true;
            success = AppHelper.writePrivateFile(WaypointStore.context, "waypoints.csv", Waypoint.toCsv(WaypointStore.waypoints));
            store.waypointsReading = false;
            store.waypointsWriting = false;
         } else store.pendingWaypointTasks.add(storeEvents[0]);
         break;
      case READ_WAYPOINTS:
         if (! store.waypointsReading) {
            store.waypointsReading = true;
            String csv = AppHelper.readPrivateFile(WaypointStore.context, "waypoints.csv");
            WaypointStore.waypoints = Waypoint.fromCsv(csv);
            if (WaypointStore.waypoints == null) WaypointStore.waypoints = new ArrayList();
            else Collections.sort(WaypointStore.waypoints);
            success = csv != null;
            store.waypointsReading = false;
         } else store.pendingWaypointTasks.add(storeEvents[0]);
         break;
      }
      return storeEvents[0];
   }

   protected void deliverResult(StoreEvent storeEvent) {
      for (StoreListener storeListener : (List<StoreListener>)WaypointStore.listeners) storeListener.onStoreChanged(storeEvent, success);
      // Each queue gets its own runner, so a backlog on one file does not wait on another, and
      // each runner starts at most one queued event.
      if (! store.pendingMapTasks.isEmpty()) new Handler().postDelayed(new MapImageTaskRunner(this), 2500L);
      if (! store.pendingRecentTasks.isEmpty()) new Handler().postDelayed(new RecentTaskRunner(this), 2500L);
      if (! store.pendingWaypointTasks.isEmpty()) new Handler().postDelayed(new WaypointTaskRunner(this), 2500L);
   }

   @Override
   protected Object doInBackground(Object... params) {
      return runTask((StoreEvent[])params);
   }

   @Override
   protected void onPostExecute(Object param) {
      deliverResult((StoreEvent)param);
   }
}
