/*
 * Shows the users returned by an IJCUserDetailsService in a list sorted by username, with the
 * selected user's authorities in a read-only text area and buttons to add, remove, enable or
 * disable a user and to change its password or authorities. Each button opens a dialog where
 * needed and then runs a UIBackgroundRunnerRW. Its first phase calls the service and its second
 * phase writes the returned UserDetails back into the list model. The list model is the shared
 * state: the selection listener, the update handlers and QueueRunner all read or replace entries
 * in it. Users listed without authorities are fetched again through QueueRunner, which loads only
 * the newest queued entry.
 */
package com.im.ijc.security.ui;

import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.IJCUserDetailsService;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class UserPanel extends JPanel {

    /**
     * When false, updateDetails keeps every action button disabled, so the panel only lets the
     * user browse users and their authorities.
     */
    private final boolean editable;
    private final IJCUserDetailsService service;
    /**
     * Started in the constructor; updateDetails feeds it users whose authority list is empty.
     */
    private final QueueRunner queueRunner = new QueueRunner();
    /**
     * Holds the sorted list fetched in the constructor. After that, the handlers read and change
     * the list model, not this field.
     */
    private List<UserDetails> users;

    /**
     * checkEDT is called first, so this must run on the event dispatch thread. initComponents has
     * to run before any component is touched. The selection listener and renderer are installed
     * before the model is set, so selecting index 0 at the end already triggers updateDetails and
     * shows the first user's details.
     */
    public UserPanel(IJCUserDetailsService ser, boolean editable) {
        UIUtilities.checkEDT();
        this.editable = editable;
        initComponents();
        this.service = ser;
        taAuthority.setEditable(false);
        queueRunner.start();
        lstUsers.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateDetails();
            }
        });
        lstUsers.setCellRenderer(new Renderer());
        // The fetched list is sorted in place with String.compareTo on usernames, which is
        // case-sensitive, so "Zoe" sorts before "adam". getIndexToInsert uses the same comparison
        // to keep later additions in this order.
        users = service.getAllUsers();
        Collections.sort(users, new Comparator<UserDetails>() {

            @Override
            public int compare(UserDetails o1, UserDetails o2) {
                return o1.getUsername().compareTo(o2.getUsername());
            }
        });
        DefaultListModel model = new DefaultListModel();
        for (UserDetails det : users) {
            model.addElement(det);
        }

        lstUsers.setModel(model);
        // On an empty service result nothing is selected and the details stay empty.
        if (model.getSize() > 0) {
            lstUsers.setSelectedIndex(0);
        }
    }

    private String getMsg(String key) {
        return NbBundle.getMessage(UserPanel.class, key);
    }

    /**
     * Rebuilds the details area and button states from the current selection. A user with no
     * authorities gets a placeholder message and is queued. When QueueRunner has loaded the full
     * record it calls replaceValue, which calls this method again to show the loaded authorities.
     */
    private void updateDetails() {
        UserDetails selected = (UserDetails) lstUsers.getSelectedValue();
        // The empty array only fixes the element type for toArray, which returns a new array of
        // the right size when there is at least one authority.
        GrantedAuthority[] auth = new GrantedAuthority[]{};
        if (selected != null) {
            auth = selected.getAuthorities().toArray(auth);
            if (auth.length == 0) {
                taAuthority.setText(getMsg("MSG_LoadingDetails"));
                queueRunner.addToQueue(selected);
            } else {
                StringBuilder buff = new StringBuilder();
                // One authority per line, so two authorities "A" and "B" produce "A\nB\n".
                for (GrantedAuthority grantedAuthority : auth) {
                    buff.append(grantedAuthority.getAuthority());
                    buff.append("\n");
                }
                taAuthority.setText(buff.toString());
            }
            // The button text names the opposite of the current state, matching the toggle in
            // btnEnableUserActionPerformed.
            if (selected.isEnabled()) {
                btnEnableUser.setText(getMsg("LBL_DisableUser"));
            } else {
                btnEnableUser.setText(getMsg("LBL_EnableUser"));
            }
        } else {
            taAuthority.setText("");
        }
        btnAddUser.setEnabled(editable);
        // Actions on a user need a selection; adding a user needs none.
        btnRemoveUser.setEnabled(editable && selected != null);
        btnEnableUser.setEnabled(editable && selected != null);
        // Editing authorities stays off while the selected user's authority list is empty, which
        // is the case until QueueRunner has reloaded it.
        btnUpdateAuthority.setEnabled(editable && selected != null && selected.getAuthorities().size() > 0);
        btnUpdatePasswd.setEnabled(editable && selected != null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblUsers = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstUsers = new javax.swing.JList<>();
        btnAddUser = new javax.swing.JButton();
        btnRemoveUser = new javax.swing.JButton();
        btnEnableUser = new javax.swing.JButton();
        btnUpdatePasswd = new javax.swing.JButton();
        btnUpdateAuthority = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        taAuthority = new javax.swing.JTextArea();
        lblAuthority = new javax.swing.JLabel();

        org.openide.awt.Mnemonics.setLocalizedText(lblUsers, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.lblUsers.text")); // NOI18N

        jScrollPane1.setViewportView(lstUsers);

        org.openide.awt.Mnemonics.setLocalizedText(btnAddUser, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.btnAddUser.text")); // NOI18N
        btnAddUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddUserActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveUser, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.btnRemoveUser.text")); // NOI18N
        btnRemoveUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveUserActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnEnableUser, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.btnEnableUser.text")); // NOI18N
        btnEnableUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEnableUserActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnUpdatePasswd, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.btnUpdatePasswd.text")); // NOI18N
        btnUpdatePasswd.setEnabled(false);
        btnUpdatePasswd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpdatePasswdActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnUpdateAuthority, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.btnUpdateAuthority.text")); // NOI18N
        btnUpdateAuthority.setEnabled(false);
        btnUpdateAuthority.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpdateAuthorityActionPerformed(evt);
            }
        });

        taAuthority.setColumns(15);
        taAuthority.setRows(5);
        taAuthority.setMinimumSize(new java.awt.Dimension(0, 0));
        jScrollPane2.setViewportView(taAuthority);

        org.openide.awt.Mnemonics.setLocalizedText(lblAuthority, org.openide.util.NbBundle.getMessage(UserPanel.class, "UserPanel.lblAuthority.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblUsers)
                            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(btnUpdatePasswd, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnEnableUser, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnRemoveUser, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnAddUser, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnUpdateAuthority, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(lblAuthority))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblUsers)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1)
                        .addGap(9, 9, 9)
                        .addComponent(lblAuthority)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnAddUser)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRemoveUser)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnEnableUser)
                        .addGap(87, 87, 87)))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnUpdateAuthority)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnUpdatePasswd))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads the user's current password-days value to seed the dialog. On OK it sends the new
     * password and settings through the service and swaps the returned user into the list.
     * selected is dereferenced at once, so this relies on updateDetails disabling the button when
     * nothing is selected.
     */
    private void btnUpdatePasswdActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdatePasswdActionPerformed
        final UserDetails selected = (UserDetails) lstUsers.getSelectedValue();
        int passwordDays = service.getPasswordDays(selected.getUsername());
        final UpdatePasswordPanel pnl = new UpdatePasswordPanel(passwordDays);
        DialogDescriptor dd = new DialogDescriptor(pnl, getMsg("LBL_ChangePass"));
        Object[] options = new Object[]{pnl.getOkButton(), DialogDescriptor.CANCEL_OPTION};
        dd.setOptions(options);
        // Using the same array as closing options lets both the panel's OK button and Cancel close
        // the dialog. notify returns the chosen option, which is compared by identity with that OK
        // button.
        dd.setClosingOptions(options);

        Object ret = DialogDisplayer.getDefault().notify(dd);
        if (ret == pnl.getOkButton()) {
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(service.getLockable(), getMsg("MSG_ChangingPass"), false) {
                private UserDetails updated;

                @Override
                public void phase1InRequestProcessor() {
                    // The dialog values are read from the panel here, after the dialog has closed,
                    // so they are the values the user confirmed.
                    updated = service.updatePassword(selected.getUsername(), pnl.getPassword(), pnl.getPasswordDays(), pnl.isMustChangePassword(), getEnvironment());
                }

                @Override
                public void phase2InAWT() {
                    // Replaces the old entry in place, so the list position and selection stay the
                    // same.
                    replaceValue(selected, updated);
                }
            };
            runner.start();
        }
    }//GEN-LAST:event_btnUpdatePasswdActionPerformed

    /**
     * Builds an AddUserPanel around the selected user. On its OK option, the selected user is
     * replaced by the one the service returns after changing authorities.
     */
    private void btnUpdateAuthorityActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateAuthorityActionPerformed
        final UserDetails selected = (UserDetails) lstUsers.getSelectedValue();
        final AddUserPanel pnl = new AddUserPanel(service, selected);
        DialogDescriptor dd = new DialogDescriptor(pnl, getMsg("LBL_EditUser"));
        dd.setOptions(pnl.getOptions());
        Object ret = DialogDisplayer.getDefault().notify(dd);
        if (ret == pnl.getOkOption()) {
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(service.getLockable(), getMsg("MSG_ChangingAuth"), false) {
                private UserDetails updated;

                @Override
                public void phase1InRequestProcessor() {
                    updated = service.updateAuthorities(selected.getUsername(), pnl.getGrantedAuths(), getEnvironment());
                }

                @Override
                public void phase2InAWT() {
                    replaceValue(selected, updated);
                }
            };
            runner.start();
        }
    }//GEN-LAST:event_btnUpdateAuthorityActionPerformed

    /**
     * The current list contents are handed to the panel along with the service. On OK the new user
     * is created through the service and inserted at its sorted position, then selected and given
     * focus so its details appear at once.
     */
    private void btnAddUserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddUserActionPerformed
        final AddUserPanel pnl = new AddUserPanel(service, Collections.list(((DefaultListModel) lstUsers.getModel()).elements()));
        DialogDescriptor dd = new DialogDescriptor(pnl, getMsg("LBL_AddUser"));
        dd.setOptions(pnl.getOptions());
        Object ret = DialogDisplayer.getDefault().notify(dd);
        if (ret == pnl.getOkOption()) {
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(service.getLockable(), getMsg("MSG_AddingUser"), false) {
                private UserDetails newUser;

                @Override
                public void phase1InRequestProcessor() {
                    newUser = service.addUser(pnl.getUserName(), pnl.getPassword(), pnl.isUserEnabled(), pnl.getPasswordDays(), pnl.isMustChangePassword(), pnl.getGrantedAuths(), getEnvironment());
                }

                @Override
                public void phase2InAWT() {
                    // Inserting at the sorted position keeps the constructor's order without a
                    // full re-sort.
                    int index = getIndexToInsert((DefaultListModel) lstUsers.getModel(), newUser);
                    ((DefaultListModel) lstUsers.getModel()).add(index, newUser);
                    lstUsers.setSelectedIndex(index);
                    lstUsers.requestFocusInWindow();
                }
            };
            runner.start();
        }
    }//GEN-LAST:event_btnAddUserActionPerformed

    /**
     * Scans the list and returns the index of the first entry whose username sorts after the
     * candidate's. Example: with usernames "bob","dan" and candidate "carl", "bob" compares lower
     * and "dan" higher, so 1 is returned. An equal username does not stop the scan, so a duplicate
     * goes after existing equal names. An empty model, or a candidate greater than every entry,
     * gives modelSize, which appends.
     */
    private static int getIndexToInsert(DefaultListModel<UserDetails> model, UserDetails candidate) {
        String candidateUsername = candidate.getUsername();
        int modelSize = model.getSize();
        for (int i = 0; i < modelSize; i++) {
            UserDetails userAt = model.getElementAt(i);
            if (userAt.getUsername().compareTo(candidateUsername) > 0) {
                return i;
            }
        }
        return modelSize;
    }

    /**
     * Toggles the selected user's enabled flag by sending the negation of its current value, then
     * swaps in the returned user.
     */
    private void btnEnableUserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEnableUserActionPerformed
        final UserDetails selected = (UserDetails) lstUsers.getSelectedValue();
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(service.getLockable(), getMsg("MSG_EnablingUser"), false) {
            private UserDetails updated;

            @Override
            public void phase1InRequestProcessor() {
                updated = service.updateEnabled(selected.getUsername(), !selected.isEnabled(), getEnvironment());
            }

            @Override
            public void phase2InAWT() {
                replaceValue(selected, updated);
                // Repaints so the renderer redraws the entry in gray or normal color for the new
                // enabled state.
                lstUsers.repaint();
            }
        };
        runner.start();
    }//GEN-LAST:event_btnEnableUserActionPerformed

    /**
     * Finds the old entry with DefaultListModel.indexOf, which compares by equals, and overwrites
     * that slot. Called by each update handler and by QueueRunner. The trailing updateDetails call
     * refreshes the details area and buttons for whatever is now selected.
     */
    private void replaceValue(UserDetails old, UserDetails nw) {
        DefaultListModel model = (DefaultListModel) lstUsers.getModel();
        int index = model.indexOf(old);
        model.set(index, nw);
        updateDetails();
    }

    /**
     * Deletes the selected user through the service, then removes the list entry and moves the
     * selection to the neighbouring row.
     */
    private void btnRemoveUserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveUserActionPerformed
        final UserDetails selected = (UserDetails) lstUsers.getSelectedValue();
        assert selected != null;
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(service.getLockable(), getMsg("MSG_DeletingUser"), false) {
            @Override
            public void phase1InRequestProcessor() {
                service.deleteUser(selected.getUsername(), getEnvironment());
            }

            @Override
            public void phase2InAWT() {
                // Reads the selected index at this point, not the index the user had when the
                // button was pressed.
                int old = lstUsers.getSelectedIndex();
                ((DefaultListModel) lstUsers.getModel()).removeElementAt(old);
                if (lstUsers.getModel().getSize() > 0) {
                    // Keeps the selection at the same position, or on the last row if the removed
                    // row was last. Removing index 2 of 3 leaves size 2 and selects 1; removing
                    // index 0 selects the new index 0. Nothing is selected once the list is empty.
                    lstUsers.setSelectedIndex(Math.min(old, lstUsers.getModel().getSize() - 1));
                }
            }
        };
        runner.start();


    }//GEN-LAST:event_btnRemoveUserActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnAddUser;
    private javax.swing.JButton btnEnableUser;
    private javax.swing.JButton btnRemoveUser;
    private javax.swing.JButton btnUpdateAuthority;
    private javax.swing.JButton btnUpdatePasswd;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblAuthority;
    private javax.swing.JLabel lblUsers;
    /**
     * Raw JList whose elements are UserDetails; every handler casts getSelectedValue to that type.
     */
    private javax.swing.JList lstUsers;
    private javax.swing.JTextArea taAuthority;
    // End of variables declaration//GEN-END:variables

    private class Renderer extends DefaultListCellRenderer {

        public Renderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String val = ((UserDetails) value).getUsername();
            // The username string is passed on instead of the UserDetails, so the default
            // renderer's text is the username.
            Component supers = super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
            if (!((UserDetails) value).isEnabled()) {
                // Set after super has chosen the foreground, so gray overrides the normal selected
                // or unselected color.
                supers.setForeground(Color.GRAY);
            }
            return supers;
        }
    }

    // Loads full details of the most recently queued user in the background
    private class QueueRunner extends UIBackgroundRunnerRO {

        /**
         * Result of the last load: the queued entry and its reloaded version. phase1 writes them
         * and phase2 reads them to call replaceValue.
         */
        private UserDetails old, newone;
        /**
         * Set while phase1 runs; checkRestart only restarts the runner when it is false.
         */
        private boolean running = false;
        /**
         * Guards queue and the check-and-restart step in checkRestart.
         */
        private final Object lock = new Object();
        /**
         * Only the last element is used: phase1 takes it and clears the rest, so rapid selection
         * changes load just the latest user.
         */
        private final List<UserDetails> queue = new ArrayList<>();

        QueueRunner() {
            super("", true);
        }

        /**
         * Takes the newest queued user under the lock and clears the queue, then loads that user's
         * full record by username outside the lock. old and newone are reset first, so an empty
         * queue leaves both null and phase2 does nothing.
         */
        @Override
        public void phase1InRequestProcessor() {
            running = true;
            try {
                UserDetails det = null;
                synchronized (lock) {
                    if (queue.size() > 0) {
                        det = queue.get(queue.size() - 1);
                        queue.clear();
                    }
                }
                old = null;
                newone = null;
                if (det != null) {
                    newone = service.loadUserByUsername(det.getUsername());
                    old = det;
                }
            } finally {
                // Cleared in finally so a failing load does not block later restarts.
                running = false;
            }
        }

        /**
         * Restarts the runner when work is waiting and no load is in progress.
         */
        private void checkRestart() {
            synchronized (lock) {
                if (queue.size() > 0 && !running) {
                    restart();
                }
            }
        }

        /**
         * The lock is released before checkRestart, which takes it again for its own check.
         */
        private void addToQueue(UserDetails det) {
            synchronized (lock) {
                queue.add(det);
            }
            checkRestart();
        }

        @Override
        public void phase2InAWT() {
            // Swaps the loaded record into the list, which re-runs updateDetails. It then checks
            // the queue again so users queued during the load are picked up.
            super.phase2InAWT();
            if (old != null && newone != null) {
                replaceValue(old, newone);
                checkRestart();
            }
        }
    }
}
