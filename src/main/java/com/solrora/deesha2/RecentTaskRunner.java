/*
 * Delayed runnable that, if any remain, removes the oldest queued recent destination event from
 * the store and runs it in a new store task.
 */
package com.solrora.deesha2;

class RecentTaskRunner implements Runnable
{
   /**
    * Performs recent destination store actions.
    */

   final StoreAsyncTask task;

   RecentTaskRunner(StoreAsyncTask storeAsyncTask) {
      task = storeAsyncTask;
   }

   @Override
   public void run() {
      if (! task.store.pendingRecentTasks.isEmpty()) new StoreAsyncTask(task.store).execute(new StoreEvent[] {(StoreEvent)(task.store.pendingRecentTasks.remove(0))});
   }
}
