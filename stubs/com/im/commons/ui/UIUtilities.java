// Stand-in for IJC's com.im.commons.ui.UIUtilities: only the member that the panels call.
package com.im.commons.ui;

import javax.swing.SwingUtilities;

public final class UIUtilities {

    private UIUtilities() {
    }

    public static void checkEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Not in the event dispatch thread");
        }
    }
}
