package com.solrora.deesha2;

public interface StoreListener
{
   /**
    * Implements a data store listener.
    */

   public void onStoreChanged(StoreEvent storeEvent_, boolean success_);
}
