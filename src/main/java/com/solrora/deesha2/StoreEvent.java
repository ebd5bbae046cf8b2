/*
 * Names each change or read the waypoint store can request, grouped by the file it affects: map
 * images, recent destinations or waypoints.
 */
package com.solrora.deesha2;

public enum StoreEvent
{
   /**
    * Events for store actions.
    */

   ADD_MAP_IMAGE, 
   ADD_MAP_IMAGES,
   CLEAR_MAP_IMAGES,
   READ_MAP_IMAGES,
   REMOVE_MAP_IMAGE,
   SET_MAP_IMAGE,
   ADD_RECENT_DESTINATION,
   CLEAR_RECENT_DESTINATIONS,
   READ_RECENT_DESTINATIONS,
   ADD_WAYPOINT,
   ADD_WAYPOINTS,
   CLEAR_WAYPOINTS,
   READ_WAYPOINTS,
   REMOVE_WAYPOINT,
   SET_WAYPOINT;
}
