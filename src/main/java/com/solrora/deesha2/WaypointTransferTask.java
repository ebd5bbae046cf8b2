/*
 * Runs waypoint export or import in the background, with mode choosing direction and format.
 * Export modes are 82 for plain CSV, 83–97 for custom CSV, 98 for GPX and 99 for KML; import modes
 * are 100 for plain CSV, 101–112 for custom CSV, 113 for GPX, 114 for KML and 115 for zipped KML.
 * onPreExecute hides the list behind a progress layout, process does the file work and merges new
 * waypoints into the shared store, and showResult restores the list and reports the outcome.
 * Progress text travels from publishProgress to showProgress, and process fills the counts and
 * logs that showResult reads.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.util.List;

class WaypointTransferTask extends AsyncTask {

    final ActivityWaypoints waypoints;
    private File file;
    private int mode;
    /**
     * activity is used only to skip result dialogs when it is null or finishing.
     */
    private Activity activity;
    /**
     * Holds the parsed waypoints. Duplicates are removed from it in place, and what remains is
     * what gets added to the store; it stays null when parsing fails or never runs.
     */
    private List results;
    /**
     * importedCount plus duplicateCount is the number of entries processed so far, which drives
     * the progress counter.
     */
    private int importedCount = 0;
    private int duplicateCount = 0;
    /**
     * Each log holds numbered lines of the form "\nN. name", which are shown in the import dialog.
     */
    private StringBuilder importedLog = new StringBuilder();
    private StringBuilder duplicateLog = new StringBuilder();

    public WaypointTransferTask(ActivityWaypoints waypoints, int mode, Activity activity, File file) {
        super();
        this.waypoints = waypoints;
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    /**
     * Same as the File constructor, but builds the file from a path string, as the export
     * listeners pass exportPath.
     */
    public WaypointTransferTask(ActivityWaypoints waypoints, int mode, Activity activity, String path) {
        super();
        this.waypoints = waypoints;
        this.mode = mode;
        this.activity = activity;
        file = new File(path);
    }

    /**
     * Runs on the worker thread. It returns the mode on success, or null when an import file does
     * not exist or an export write fails. An import whose parse fails still returns the mode, with
     * results left null.
     */
    protected Integer process(Void ... params) {
        Integer result = null;
        // Modes below 100 export, the rest import
        if (mode > 99) {
            // A missing import file returns null before any progress is posted, and showResult
            // reports it as a file that could not be opened.
            if (!file.exists()) {
                return result;
            }

            // Mode 115 posts its own unzip message first.
            if (mode != 115) {
                this.publishProgress(new String[]{"Reading file..."});
            }
        }

        boolean written;
        switch (mode) {
            case 82:
                written = AppHelper.writeFile(file, Waypoint.toCsv(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints()));
                break;
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
                // mode - 83 is the custom format index, so mode 83 writes format 0 and mode 97
                // writes format 14.
                written = AppHelper.writeFile(file, Waypoint.toCsv(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints(), mode - 83));
                break;
            case 98:
                written = AppHelper.writeFile(file, Waypoint.toGpx(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints()));
                break;
            case 99:
                written = AppHelper.writeFile(file, Waypoint.toKml(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints()));
                break;
            case 100:
                // Imports set written to false; their outcome is carried by results and the counts
                // instead.
                written = false;
                try {
                    this.results = Waypoint.fromCsv(AppHelper.readFile(file));
                } catch (Exception e) {
                    // an unreadable file leaves no results
                }
                break;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
                written = false;
                try {
                    // mode - 101 gives custom formats 0 to 11.
                    this.results = Waypoint.fromCsv(AppHelper.readFile(file), mode - 101);
                } catch (Exception e) {
                    // an unreadable file leaves no results
                }
                break;
            case 113:
                written = false;
                try {
                    this.results = Waypoint.fromGpx(AppHelper.readFile(file));
                } catch (Exception e) {
                    // an unreadable file leaves no results
                }
                break;
            case 114:
                written = false;
                try {
                    this.results = Waypoint.fromKml(AppHelper.readFile(file));
                } catch (Exception e) {
                    // an unreadable file leaves no results
                }
                break;
            case 115:
                written = false;
                try {
                    this.publishProgress(new String[]{"Unzipping file..."});
                    // The code looks for the extracted doc.kml in a timestamped folder next to the
                    // archive.
                    String tempDir = ".tmp_" + AppHelper.currentFileTimestamp(true);
                    // Without a doc.kml, results stays null and the import is reported as finding
                    // no waypoints.
                    if (AppHelper.unzipFile(file, tempDir) && new File(file.getParent() + "/" + tempDir + "/doc.kml").exists()) {
                        this.publishProgress(new String[]{"Reading file..."});
                        this.results = Waypoint.fromKml(AppHelper.readFile(new File(file.getParent() + "/" + tempDir + "/doc.kml")));
                        (new File(file.getParent() + "/" + tempDir + "/doc.kml")).delete();
                        (new File(file.getParent() + "/" + tempDir)).delete();
                    }
                } catch (Exception e) {
                    // an unreadable archive leaves no results
                }
                break;
            // Unknown modes write and parse nothing. Under 100 this reports an export failure; at
            // 100 or above it reports a run with no waypoints found.
            default:
                written = false;
                break;
        }

        if (mode > 99) {
            if (this.results != null) {
                // total keeps the original size for the progress message, while count shrinks as
                // duplicates are removed.
                int total = this.results.size();
                int count = this.results.size();
                for (int index = 0; index < count; index++) {
                    this.publishProgress(new String[]{String.format("Processing waypoint %,d/%,d...", importedCount + duplicateCount + 1, total)});
                    // Each name is checked against the store as it stood before this run, because
                    // the survivors are added only after the loop.
                    if (Waypoint.indexOfName(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints(), ((Waypoint)this.results.get(index)).getName()) == -1) {
                        ++importedCount;
                        importedLog.append("\n" + String.valueOf(importedCount) + ". " + ((Waypoint)this.results.get(index)).getName());
                    } else {
                        // Skip waypoints whose name is already stored
                        ++duplicateCount;
                        duplicateLog.append("\n" + String.valueOf(duplicateCount) + ". " + ((Waypoint)this.results.get(index)).getName());
                        // Removing an entry shifts later entries down, so index and count step
                        // back and the same slot is checked again. For example, with [A, B, C] and
                        // B already stored, C moves into slot 1 and is checked next.
                        this.results.remove(index);
                        --index;
                        --count;
                    }
                }

                // Nothing is added when every entry was a duplicate or the file held no waypoints.
                if (!this.results.isEmpty()) {
                    WaypointStore.getInstance(waypoints.getApplicationContext()).addWaypoints(this.results);
                }
            }

            // Imports return the mode even when nothing was found or added; showResult tells these
            // cases apart using results and the counts.
            result = mode;
        } else {
            result = written ? Integer.valueOf(mode) : null;
        }

        return result;
    }

    /**
     * Runs on the UI thread after process. It restores the list, shows the empty text when the
     * store is null or empty, then shows one dialog for the outcome; each dialog is skipped when
     * activity is null or finishing.
     */
    protected void showResult(Integer result) {
        waypoints.setMenuItemsEnabled(true);
        waypoints.listView.setVisibility(View.VISIBLE);
        waypoints.updatingLayout.setVisibility(View.GONE);
        waypoints.emptyText.setVisibility(WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints() != null && !WaypointStore.getInstance(waypoints.getApplicationContext()).getWaypoints().isEmpty() ? View.GONE : View.VISIBLE);
        if (mode < 100) {
            String format = null;
            if (result != null) {
                // Only successful export results reach this switch, so the label matches the mode
                // that was written.
                switch (result.intValue()) {
                case 82:
                    format = "CSV";
                    break;
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96:
                case 97:
                    format = "CSV (Custom Format)";
                    break;
                case 98:
                    format = "GPX";
                    break;
                case 99:
                    format = "KML";
                    break;
                default:
                    break;
                }

                if (activity != null && !activity.isFinishing()) {
                    AppHelper.showOkDialog(waypoints, "Exported to " + format, "Waypoints exported to " + format + " file:\n" + file.getAbsolutePath());
                    return;
                }
            } else if (activity != null && !activity.isFinishing()) {
                AppHelper.showOkDialog(waypoints, "Export Failed", "Failed to export! Could not write file.");
                return;
            }
        } else if (result == null) {
            if (activity != null && !activity.isFinishing()) {
                AppHelper.showOkDialog(waypoints, "Error Opening File", "Selected file:\n" + file.getName() + "\nCould not be opened.");
                return;
            }
        } else if (this.results == null) {
            if (activity != null && !activity.isFinishing()) {
                AppHelper.showOkDialog(waypoints, "No Waypoint(s) Found", "Waypoint(s) Import from \'" + file.getName() + "\'.\nNo Waypoint(s) were found in selected file!");
                return;
            }
        } else if (importedCount > 0) {
            if (activity != null && !activity.isFinishing()) {
                // The duplicate list is appended only when something was skipped.
                AppHelper.showOkDialog(waypoints, "Waypoints Import Success", (String.format("Waypoint(s) Import from \'%s\'.\n\nA total of %,d Waypoint(s) imported:%s", file.getName(), importedCount, importedLog) + (duplicateCount > 0 ? String.format("\nA total of %,d duplicate Waypoints(s) were skipped:%s", duplicateCount, duplicateLog) : "")));
                return;
            }
        } else if (activity != null && !activity.isFinishing()) {
            AppHelper.showOkDialog(waypoints, "Waypoints Import", "Waypoint(s) Import from \'" + file.getName() + "\'.\nNo Waypoint(s) were imported!" + (duplicateCount > 0 ? String.format("\nA total of %,d duplicate Waypoints(s) were skipped:%s", duplicateCount, duplicateLog) : ""));
        }
    }

    /**
     * Builds the progress text from the direction and file name, adding messages[0] on a second
     * line when it is not empty; for example, "Importing from 'a.csv'...\nReading file...".
     */
    protected void showProgress(String ... messages) {
        String action;
        if (mode < 100) {
            action = "Exporting to";
        } else {
            action = "Importing from";
        }

        waypoints.updatingText.setText(action + " \'" + file.getName() + "\'..." + (messages != null && messages[0].length() > 0 ? "\n" + messages[0] : ""));
    }

    @Override
    protected Object doInBackground(Object ... params) {
        // AsyncTask is used untyped, so params, results and progress values are cast to their real
        // types here and in the other callbacks.
        return this.process((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showResult((Integer)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waypoints.setMenuItemsEnabled(false);
        waypoints.emptyText.setVisibility(View.GONE);
        waypoints.listView.setVisibility(View.GONE);
        waypoints.updatingLayout.setVisibility(View.VISIBLE);
        // Posting an empty message shows just the direction and file name until process posts its
        // first step.
        this.publishProgress(new String[]{""});
    }

    @Override
    protected void onProgressUpdate(Object ... values) {
        this.showProgress((String[])values);
    }
}
