/*
 * Stands in for the NetBeans dialog displayer so tests open no window: a DialogDescriptor goes to
 * the static answer function, whose result notify returns, and any other descriptor's message is
 * recorded and answered with OK.
 */
package com.im.ijc.security.ui;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/** The tests' DialogDisplayer: a test's answer fills each dialog's panel and picks its option; other messages are kept. */
public class TestDialogDisplayer extends DialogDisplayer {

    /**
     * Set before a test triggers a dialog; while it is null, a dialog throws NullPointerException.
     */
    static Function<DialogDescriptor, Object> answer;
    static final List<Object> messages = new CopyOnWriteArrayList<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        if (descriptor instanceof DialogDescriptor) {
            return answer.apply((DialogDescriptor) descriptor);
        }
        messages.add(descriptor.getMessage());
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
