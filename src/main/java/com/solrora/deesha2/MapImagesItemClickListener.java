package com.solrora.deesha2;

import android.view.View;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class MapImagesItemClickListener implements View.OnClickListener {

    final ActivitySettings parent;
    private final CharSequence[] options;

    /**
     * Instantiates a new map images item click listener.
     *
     * @param activity the activity
     * @param options  the options
     */
    MapImagesItemClickListener(ActivitySettings activity, CharSequence[] options) {
        this.parent = activity;
        this.options = options;
    }

    /**
     * Show the simple clear map images dialog.
     */
    final void showClearDialog() {
        // create clear confirmation dialog
        AppHelper.showMessageDialog(parent, "Clear Map Images Settings?", "Are you sure you want to clear Map Images Settings (Total: "
                + String.format("%,d", WaypointStore.getInstance(parent.getApplicationContext()).getMapImages().size())
                + " defined)?\nNote: This action is irreversible!",
                parent.getString(R.string.button_clear), new ClearMapImagesConfirmListener(this),
                parent.getString(R.string.button_cancel), null);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // show selected map image's edit/delete dialog or clear dialog based on selected list item
        int position = AppHelper.getSelectedIndex();
        // A selected index from 0 to options.length - 1 opens the per-image options. -1, or any
        // index past the end, offers only Clear All.
        if ((position > -1) && (position < options.length)) {
            AppHelper.showListDialog(parent, parent.getString(R.string.text_options),
                    R.array.dialog_options_mapimages_edit, new MapImageOptionsClickListener(this, position));
        } else {
            // Clear All opens the same confirmation as showClearDialog, whose count is shown with
            // grouping, e.g. 1,234.
            AppHelper.showSimpleItemsDialog(parent, parent.getString(R.string.text_options),
                    new CharSequence[] {"Clear All"}, new ClearMapImagesPromptListener(this));
        }
    }

}
