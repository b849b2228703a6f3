// Stand-in for IJC's com.im.commons.ui.Dialogs: only the member that the panels call.
package com.im.commons.ui;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public final class Dialogs {

    private Dialogs() {
    }

    public static void showError(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
    }
}
