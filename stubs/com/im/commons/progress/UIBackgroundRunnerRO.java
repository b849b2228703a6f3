// Stand-in for IJC's com.im.commons.progress.UIBackgroundRunnerRO: runs phase1 in a RequestProcessor,
// then waits for phase2 in the event dispatch thread, so that a restart runs after both. The progress
// message is not shown.
package com.im.commons.progress;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.openide.util.RequestProcessor;

public abstract class UIBackgroundRunnerRO {

    private static final RequestProcessor RP = new RequestProcessor("UIBackgroundRunnerRO");
    private final RequestProcessor.Task task = RP.create(new Runnable() {

        @Override
        public void run() {
            phase1InRequestProcessor();
            try {
                SwingUtilities.invokeAndWait(UIBackgroundRunnerRO.this::phase2InAWT);
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new IllegalStateException(ex);
            }
        }
    });

    public UIBackgroundRunnerRO(String message, boolean indeterminate) {
    }

    public abstract void phase1InRequestProcessor();

    public void phase2InAWT() {
    }

    public void start() {
        task.schedule(0);
    }

    public void restart() {
        task.schedule(0);
    }
}
