/*
 * Delayed runnable that, if any remain, removes the oldest queued map image event from the store
 * and runs it in a new store task.
 */
package com.solrora.deesha2;

class MapImageTaskRunner implements Runnable
{
   /**
    * Performs map image store actions.
    */

   final StoreAsyncTask task;

   MapImageTaskRunner(StoreAsyncTask storeAsyncTask) {
      task = storeAsyncTask;
   }

   @Override
   public void run() {
      if (! task.store.pendingMapTasks.isEmpty()) new StoreAsyncTask(task.store).execute(new StoreEvent[] {(StoreEvent)(task.store.pendingMapTasks.remove(0))});
   }
}
