package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle item click from the main menu
 */
class MainMenuListener implements DialogInterface.OnClickListener {
    final ActivityMain main;
    MainMenuListener(ActivityMain main) {this.main = main;}

    /**
     * whichButton is the list position, so the case numbers must follow the menu item order. An
     * index without a case does nothing.
     */
    @Override
    public void onClick(final DialogInterface dialog, int whichButton) {

        // check which menu list item was clicked, listed in the order they appear in the menu
        switch (whichButton) {

            case 0:
                // pan map view
                new LocationChooser(
                        main,
                        main.mapCentre, // initial position
                        main.getString(R.string.main_location_chooser_pan_map_view_to), // prompt prefix
                        31,
                        main.primaryLocationFormat, // location format
                        false,
                        new MapPanListener(this) // callback
                );
                break;

            case 1:
                // create named waypoint at map centre position
                main.showCreateNamedWaypoint();
                break;

            case 2:
                // create quick waypoint (named with date-timestamp)
                main.createQuickWaypoint();
                break;

            case 3:
                // navigate to map centre location with confirmation
                main.confirmNavigation(
                        new Waypoint(
                                "Map Location - " + AppHelper.currentDateTime(),
                                main.mapCentre
                        ),
                        true,
                        true
                );
                break;

            // refreshWaypointList fills main.waypointLabels, which is both the dialog's item array
            // and the list ListItemClickListener indexes by position. It must not change while the
            // dialog is open. A null or empty store only shows a toast.
            case 4:

                // list waypoints nearest to map centre

                if (
                        WaypointStore.getInstance(main.getApplicationContext()).getWaypoints() == null ||
                        WaypointStore.getInstance(main.getApplicationContext()).getWaypoints().size() <= 0
                ) {

                    // show 'no waypoints' alert
                    AppHelper.showToastResource(main, R.string.text_no_waypoints_defined);
                } else {

                    // refresh waypoint list sorted by proximity to map centre

                    main.refreshWaypointList(
                            main.mapCentre,
                            WaypointStore.getInstance(main.getApplicationContext()).getWaypoints(),
                            true,
                            null
                    );


                    // show nearest waypoints list

                    AppHelper.showItemsWithButtonDialog(
                            main,
                            String.format(
                                    main.getString(R.string.main_alert_map_centre_waypoints_near_nl_s),
                                    main.mapCentre.format(
                                            main.primaryLocationFormat, main.lonFirst
                                    )
                            ),
                            (CharSequence[]) main.waypointLabels.toArray(new CharSequence[main.waypointLabels.size()]),
                            new ListItemClickListener(this),
                            main.getString(R.string.button_dismiss),
                            null
                    );

                }
                break;

            case 5:
                // get distance/bearing FROM map centre position
                main.startProjectionFrom(main.mapCentre);
                break;

            case 6:
                // get distance/bearing to map centre position
                main.startProjectionTo(main.mapCentre);
                break;

            // The position picked in the share dialog reaches ShareLocationListener as
            // whichButton.
            case 7:
                // share map centre location

                AppHelper.showSimpleItemsDialog(
                        main,
                        main.getString(R.string.menu_item_title_share_copy),
                        AppHelper.getShareMenuItems(main.getApplicationContext()),
                        new ShareLocationListener(this)
                );
                break;

            case 8:
                // sun-rise/set & moon phase info
                main.startSunMoonAt(main.mapCentre);
                break;

        }
    }
}
