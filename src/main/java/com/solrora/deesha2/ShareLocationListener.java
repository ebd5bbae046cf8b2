package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle item click from 'Share Map Centre' dialog menu
 */
class ShareLocationListener implements DialogInterface.OnClickListener {
    final MainMenuListener menu;
    ShareLocationListener(MainMenuListener menu) {this.menu = menu;}

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // whichButton is the item position from getShareMenuItems. Share type 3 gets the _copy
        // default name string; every other type gets the plain map location name.
        AppHelper.startShareLocationActivity(
                menu.main,
                whichButton, // type of recipient/app to share location to
                menu.main.mapCentre, // location to share
                menu.main.getString(  // default waypoint/map location name
                        ActivityShareLocation.adjustShareType(
                                whichButton,
                                menu.main.getApplicationContext()
                        ) != 3 ? R.string.share_location_default_name_map_location : R.string.share_location_default_name_map_location_copy
                ),
                menu.main.primaryLocationFormat, // default format
                menu.main.lonFirst, // whether lon first preference
                menu.main.alwaysShareGeographic,
                menu.main.shareGMapLink,
                menu.main.addDeeshaInfoInShare
        );
    }
}
