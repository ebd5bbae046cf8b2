/*
 * Acts on the choice made in the options list shown for a map image row: which 0 edits, 1 pans the
 * map, 2 asks to remove and 3 asks to clear all. position is the list index captured when the
 * options dialog opened. It indexes WaypointStore's map image list for each action. parent.parent
 * is the settings activity and supplies the context, preferences and activity launching.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class MapImageOptionsClickListener implements DialogInterface.OnClickListener {

    final MapImagesItemClickListener parent;
    private final int position;

    /**
     * Instantiates a new map image options click listener.
     *
     * @param parent   the parent
     * @param position the position
     */
    MapImageOptionsClickListener(MapImagesItemClickListener parent, int position) {
        this.parent   = parent;
        this.position = position;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Clear All (3) works with no selected row, so it passes even when position is -1. Options
        // 0 to 2 need position of 0 or more. A which value above 3 with a valid position matches
        // no case and does nothing.
        if ((which == 3) || (position > -1)) {
            switch (which) {
                // edit
                case 0:
                    // launchIntent is kept on the settings activity. It carries the stored image's
                    // file path, four bounds and index. Request code 53 marks this launch as an
                    // edit of an existing image.
                    parent.parent.launchIntent = new Intent(parent.parent.getApplicationContext(), ActivitySpecifyMapImage.class);
                    parent.parent.launchIntent.putExtra("mapImageFile", WaypointStore.getInstance(parent.parent.getApplicationContext())
                                                 .getMapImages().get(position).getFile().getAbsolutePath());
                    parent.parent.launchIntent.putExtra("mapImageNorth", WaypointStore.getInstance(parent.parent.getApplicationContext())
                                                 .getMapImages().get(position).getNorth());
                    parent.parent.launchIntent.putExtra("mapImageEast", WaypointStore.getInstance(parent.parent.getApplicationContext())
                                                 .getMapImages().get(position).getEast());
                    parent.parent.launchIntent.putExtra("mapImageSouth", WaypointStore.getInstance(parent.parent.getApplicationContext())
                                                 .getMapImages().get(position).getSouth());
                    parent.parent.launchIntent.putExtra("mapImageWest", WaypointStore.getInstance(parent.parent.getApplicationContext())
                                                 .getMapImages().get(position).getWest());
                    parent.parent.launchIntent.putExtra("mapImageIndex", position);
                    parent.parent.startActivityForResult(parent.parent.launchIntent, 53);
                    break;
                // pan to map image in the map view
                case 1:
                    // The pan target is the centre of the image bounds, for example west 10.0 and
                    // east 12.0 give longitude 11.0. The sum is cast to float before the division
                    // by 2.
                    parent.parent.prefsEditor.putFloat("panMapToLongitude", (float) (WaypointStore.getInstance
                            (parent.parent.getApplicationContext()).getMapImages().get(position).getWest() +
                            WaypointStore.getInstance(parent.parent.getApplicationContext()).getMapImages()
                                      .get(position).getEast()) / 2);
                    // Latitude is found the same way, for example south 20.0 and north 22.0 give
                    // 21.0.
                    parent.parent.prefsEditor.putFloat("panMapViewToLatitude", (float) (WaypointStore.getInstance
                            (parent.parent.getApplicationContext()).getMapImages().get(position).getSouth() +
                            WaypointStore.getInstance(parent.parent.getApplicationContext()).getMapImages()
                                      .get(position).getNorth()) / 2);
                    // Both pan keys are committed before finish() closes the settings screen.
                    parent.parent.prefsEditor.commit();
                    parent.parent.finish();
                    break;
                // remove
                case 2:
                    // create map image remove confirmation dialog
                    AppHelper.showMessageDialog(parent.parent, "Remove Map Image?", "Are you sure you "
                            + "want to remove the Map Image '"
                            + WaypointStore.getInstance(parent.parent.getApplicationContext()).getMapImages()
                                        .get(position).getFile().getName() + "'?",
                            parent.parent.getString(R.string.text_remove),
                            new MapImageRemoveConfirmListener(this, position),
                            parent.parent.getString(R.string.button_cancel), null);
                    break;
                // clear
                case 3:
                    // Clearing goes through the parent's confirmation dialog, which also shows the
                    // current image count.
                    parent.showClearDialog();
                    break;
            }
        } else {
            // Reached when edit, pan or remove is chosen while no row is selected.
            AppHelper.showToastResource(parent.parent, R.string.settings_toast_please_select_a_map_image_file);
        }
    }

}
