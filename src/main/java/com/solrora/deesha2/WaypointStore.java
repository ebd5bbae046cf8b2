/*
 * Singleton holding three in-memory lists, waypoints, recent destinations and map images, each
 * mirrored to a private CSV file. Public methods change a list in memory at once, then start a
 * store task that rewrites that list's file in the background and notifies registered listeners
 * when done. The lists, the context and the listeners are static, while the reading and writing
 * flags and the pending event queues live on the instance and are shared with the tasks. The
 * constructor starts one read per file, so callers can see null lists until those reads finish.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("DefaultLocale")
public class WaypointStore
{
   /**
    * Singleton pattern.
    */

    private static WaypointStore instance;
    static List mapImages;
    static List recentDestinations;
    static List waypoints;

    /**
     * A set reading flag means a task is using that file and new events for it are queued; the
     * constructor clears each flag just before launching its read.
     */
    boolean mapImagesReading = true;
    /**
     * Writing flags are set only while a write task runs; save and isBusy consult them.
     */
    boolean mapImagesWriting = false;
    boolean recentReading = true;
    boolean recentWriting = false;
    boolean waypointsReading = true;
    boolean waypointsWriting = false;

    /**
     * Events that arrived while their file was busy, kept in arrival order; the runners take them
     * from the front.
     */
    List pendingMapTasks = new ArrayList();
    List pendingRecentTasks = new ArrayList();
    List pendingWaypointTasks = new ArrayList();

    static Context context;
    static List listeners = new ArrayList();

    /**
     * Each reading flag must be cleared before its task starts, because a task that finds it set
     * queues the event instead of reading.
     */
    WaypointStore() {
        waypointsReading = false;
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.READ_WAYPOINTS});
        recentReading = false;
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.READ_RECENT_DESTINATIONS});
        mapImagesReading = false;
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.READ_MAP_IMAGES});
    }

    /**
     * Every call overwrites the static context that later file tasks use. The store is made on
     * the first call, once the context is set, so that its reads have one.
     */
    public static synchronized WaypointStore getInstance(Context context_) {
        context = context_;
        if (instance == null) instance = new WaypointStore();
        return instance;
    }

    /**
     * Writes each loaded list that is not being written to its private file at once.
     */
    public synchronized void save() {
        // Writes on the calling thread; a list whose write task is in progress is skipped, and so
        // is a list that is still null.
        if (waypoints != null && ! waypointsWriting) {
            AppHelper.writePrivateFile(context, "waypoints.csv", Waypoint.toCsv(waypoints));
        }
        if (recentDestinations != null && ! recentWriting) {
            AppHelper.writePrivateFile(context, "recentdestinations.csv", Waypoint.toCsv(recentDestinations));
        }
        if (mapImages != null && ! mapImagesWriting) {
            AppHelper.writePrivateFile(context, "mapimages.csv", GeoImage.toCsv(mapImages));
        }
    }

   /**
    * Finds the waypoint names that match the specified search phrase. If the search phrase is null then all
    * names are returned.
    * 
    * @param phrase the search phrase, or null for all names
    * @return The list of matching waypoint names
    */

    public List findWaypointNames(String phrase) {
        // Returns null, not an empty list, when waypoints are unread or empty. Matching is a
        // case-insensitive substring test on the name.
        if (waypoints == null || waypoints.isEmpty()) return null;
        List<String> results = new ArrayList();
        for (Waypoint w : (List<Waypoint>)waypoints) {
            if (phrase == null || w.getName().toLowerCase().contains(phrase.toLowerCase())) results.add(w.getName());
        }
        return results;
    }

    /**
     * Only writes count as busy; a read in progress does not.
     */
    public boolean isBusy() {
        return mapImagesWriting || recentWriting || waypointsWriting;
    }

    /**
     * The old list is replaced by an empty one at once, and the task then writes the empty file.
     */
    public void clearMapImages() {
        mapImages = new ArrayList();
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.CLEAR_MAP_IMAGES});
    }

    /**
     * Returns false and writes nothing for a null list or an index outside 0 to size-1.
     */
    public boolean removeMapImage(int removeIndex) {
        boolean result = true;
        if (mapImages != null && removeIndex > -1 && removeIndex < mapImages.size()) {
            mapImages.remove(removeIndex);
            new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.REMOVE_MAP_IMAGE});
        } else result = false;
        return result;
    }

    public boolean replaceWaypoint(int existingWaypointIndex, Waypoint newWaypoint) {
        boolean result = false;
        if (waypoints != null && newWaypoint != null && existingWaypointIndex > -1 && existingWaypointIndex < waypoints.size()) {
            // The old entry is taken out first so the name check ignores it. Replacing waypoint 3
            // with a copy under its own name succeeds, while a name used by any other waypoint is
            // refused and the old entry is put back.
            Waypoint existingWaypoint = (Waypoint)waypoints.remove(existingWaypointIndex);
            if (Waypoint.indexOfName(waypoints, newWaypoint.getName()) == -1) {
                waypoints.add(existingWaypointIndex, newWaypoint);
                result = true;
                // An equal replacement changes nothing on disk, so neither a sort nor a write is
                // started, though the result is still true.
                if (! newWaypoint.equals(existingWaypoint)) {
                    Collections.sort(waypoints);
                    new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.SET_WAYPOINT});
                }
            } else {
                //  Roll back delete as new waypoint name is not unique.
                waypoints.add(existingWaypointIndex, existingWaypoint);
            }
        }
        return result;
    }

    public boolean replaceMapImage(int removeIndex, GeoImage mapImage) {
        boolean result = false;
        if (mapImages != null && mapImage != null && removeIndex > -1 && removeIndex < mapImages.size()) {
            GeoImage existingImage = (GeoImage)mapImages.remove(removeIndex);
            // Uniqueness here is by GeoImage equality, not by name.
            if (! mapImages.contains(mapImage)) {
                mapImages.add(removeIndex, mapImage);
                result = true;
                if (! mapImage.equals(existingImage)) new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.SET_MAP_IMAGE});
            } else {
                //  Roll back delete as new map image is not unique.
                mapImages.add(removeIndex, existingImage);
            }
        }
        return result;
    }

    public boolean addListener(StoreListener listener) {
        boolean result = false;
        if (listeners != null && listener != null && ! listeners.contains(listener)) {
            listeners.add(listener);
            result = true;
        }
        return result;
    }

    public boolean addRecentDestination(Waypoint waypoint) {
        boolean result = false;
        // Rejects a null list, a null waypoint, or a waypoint whose isValid check fails.
        if (recentDestinations == null || waypoint == null || ! waypoint.isValid()) return result;
        result = true;
        // A destination already present by name moves to the front instead of appearing twice, and
        // the list is cut to 20 entries, so adding a 21st distinct name drops the oldest one at
        // index 20.
        int existingIndex = Waypoint.indexOfName(recentDestinations, waypoint.getName());
        if (existingIndex != -1) recentDestinations.remove(existingIndex);
        recentDestinations.add(0, waypoint);
        while (recentDestinations.size() > 20) recentDestinations.remove(20);
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.ADD_RECENT_DESTINATION});
        return result;
    }

    public boolean addMapImage(GeoImage mapImage) {
        boolean result = true;
        // An unread list, or an image equal to one already stored, is rejected with false.
        if (mapImages != null && ! mapImages.contains(mapImage)) {
            mapImages.add(mapImage);
            new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.ADD_MAP_IMAGE});
        } else result = false;
        return result;
    }

    public boolean addMapImages(List mapImagesToAdd) {
        boolean result = false;
        if (mapImages == null || mapImagesToAdd == null) return result;
        result = true;
        // Images equal to ones already stored are skipped without error; the write task runs and
        // true is returned even when nothing was added.
        for (GeoImage mapImage : (List<GeoImage>)mapImagesToAdd) {
            if (! mapImages.contains(mapImage)) mapImages.add(mapImage);
        }
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.ADD_MAP_IMAGES});
        return result;
    }

    /**
     * Returns the live shared list, not a copy, so changes made through it start no write task.
     */
    public List<GeoImage> getMapImages() {
        return mapImages;
    }

    public boolean removeWaypoint(int removeIndex) {
        boolean result = true;
        if (waypoints != null && removeIndex > -1 && removeIndex < waypoints.size()) {
            waypoints.remove(removeIndex);
            new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.REMOVE_WAYPOINT});
        } else result = false;
        return result;
    }

    public boolean removeListener(StoreListener listener) {
        boolean result = false;
        if (listeners != null && listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
            result = true;
        }
        return result;
    }

    public boolean addWaypoint(Waypoint waypoint) {
        boolean result = true;
        // Waypoint names are unique, so a duplicate name, a null waypoint or an unread list
        // returns false without a write.
        if (waypoints == null || waypoint == null || Waypoint.indexOfName(waypoints, waypoint.getName()) != -1)
            result = false;
        else {
            waypoints.add(waypoint);
            Collections.sort(waypoints);
            new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.ADD_WAYPOINT});
        }
        return result;
    }

    public boolean addWaypoints(List waypointsToAdd) {
        boolean result = false;
        if (waypoints == null || waypointsToAdd == null) return result;
        result = true;
        // Duplicate names are skipped, whether already stored or repeated within the input, and
        // the first occurrence wins.
        for (Waypoint waypoint : (List<Waypoint>)waypointsToAdd) {
            if (Waypoint.indexOfName(waypoints, waypoint.getName()) == -1) waypoints.add(waypoint);
        }
        Collections.sort(waypoints);
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.ADD_WAYPOINTS});
        return result;
    }

    public boolean refreshMapImages() {
        boolean result = false;
        try {
            if (mapImages != null) {
                // Calls recycleBitmap on each image in memory only, starts no write task, and
                // turns any exception into a false result.
                for (GeoImage mapImage : (List<GeoImage>)mapImages) mapImage.recycleBitmap();
                result = true;
            }
        } catch (Exception exception) {
            result = false;
        }
        return result;
    }

    public void clearRecentDestinations() {
        recentDestinations = new ArrayList();
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.CLEAR_RECENT_DESTINATIONS});
    }

    public List<Waypoint> getRecentDestinations() {
        return recentDestinations;
    }

    public void clearWaypoints() {
        waypoints = new ArrayList();
        new StoreAsyncTask(this).execute(new StoreEvent[] {StoreEvent.CLEAR_WAYPOINTS});
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }
}
