/*
 * Handles the button click of the App Variable list dialog. With a selected item it asks for
 * confirmation and hands the variable name to a DeleteConfirmListener, which does the removal.
 * With no selection it shows a toast and redraws the list.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

import java.util.List;

/**
 * Class to handle confirmation of list item click to delete an
 * App Variable in the Hacks Activity
 */
class DeleteVariableListener implements DialogInterface.OnClickListener {
    final ActivityHacks hacks;
    private final List variables;
    DeleteVariableListener(ActivityHacks hacks, List variables) {
        this.hacks = hacks;
        this.variables = variables;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // A negative index from AppHelper means no list item was chosen, so nothing can be deleted
        // and the variable list is shown again.
        if (AppHelper.getSelectedIndex() < 0) {
            AppHelper.showToast(hacks, "No App Variable selected");
            hacks.showAppVariables();
        } else {
            final String variable = (String) variables.get(AppHelper.getSelectedIndex());
            AppHelper.showMessageDialog(
                    hacks,
                    null,
                    "Are you sure you want to delete '" + variable + "'?",
                    hacks.getString(R.string.button_confirm), new DeleteConfirmListener(this, variable),
                    hacks.getString(R.string.button_cancel), null
            );
        }
    }

}
