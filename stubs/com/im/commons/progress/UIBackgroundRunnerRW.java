// Stand-in for IJC's com.im.commons.progress.UIBackgroundRunnerRW: runs the writing phase1 in a
// RequestProcessor, one at a time, then phase2 in the event dispatch thread. An error in phase1 is
// shown and phase2 skipped. The progress message is not shown and the lockable is not locked.
package com.im.commons.progress;

import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.EnvironmentRW;
import com.im.df.api.capabilities.Lockable;

import javax.swing.SwingUtilities;

import org.openide.util.RequestProcessor;

public abstract class UIBackgroundRunnerRW {

    private static final RequestProcessor RP = new RequestProcessor("UIBackgroundRunnerRW");
    private final EnvironmentRW environment = new EnvironmentRW();

    public UIBackgroundRunnerRW(Lockable lockable, String message, boolean indeterminate) {
    }

    public abstract void phase1InRequestProcessor();

    public abstract void phase2InAWT();

    public EnvironmentRW getEnvironment() {
        return environment;
    }

    public void start() {
        RP.post(new Runnable() {

            @Override
            public void run() {
                try {
                    phase1InRequestProcessor();
                } catch (RuntimeException ex) {
                    SwingUtilities.invokeLater(() -> Dialogs.showError(ex.getMessage()));
                    return;
                }
                SwingUtilities.invokeLater(UIBackgroundRunnerRW.this::phase2InAWT);
            }
        });
    }
}
