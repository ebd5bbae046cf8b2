package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation of request to delete an App Variable
 * in the Hacks Activity
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteVariableListener parent;
    private final String variableName;
    DeleteConfirmListener(DeleteVariableListener parent, String variableName) {
        this.parent = parent;
        this.variableName = variableName;
    }
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The toast appears only if commit reports success; the list is refreshed either way.
        if (parent.hacks.editor.remove(variableName).commit())
            AppHelper.showToast(parent.hacks, "App variable '" + variableName + "' deleted");
        parent.hacks.showAppVariables();
    }

}
