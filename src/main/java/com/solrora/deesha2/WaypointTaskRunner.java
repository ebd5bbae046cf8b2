/*
 * Delayed runnable that, if any remain, removes the oldest queued waypoint event from the store
 * and runs it in a new store task.
 */
package com.solrora.deesha2;

class WaypointTaskRunner implements Runnable
{
   /**
    * Performs waypoint store actions.
    */

   final StoreAsyncTask task;

   WaypointTaskRunner(StoreAsyncTask storeAsyncTask) {
      task = storeAsyncTask;
   }

   @Override
   public void run() {
      if (! task.store.pendingWaypointTasks.isEmpty()) new StoreAsyncTask(task.store).execute(new StoreEvent[] {(StoreEvent)(task.store.pendingWaypointTasks.remove(0))});
   }
}
