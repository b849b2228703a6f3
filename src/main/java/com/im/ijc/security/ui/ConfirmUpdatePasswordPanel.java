/*
 * Shows a form with three password fields (old password, new password and a retype of the new one)
 * and enables or disables an OK button that the caller owns, based on what is typed. The
 * constructor builds the fields, disables the button, clears the fields and attaches one listener
 * to all three documents. Any edit in any field then re-runs the same check. After the dialog is
 * confirmed, callers read the entered values through the two getters.
 */
package com.im.ijc.security.ui;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ConfirmUpdatePasswordPanel extends javax.swing.JPanel {

    /**
     * Comes from the caller. The panel only changes its enabled state and never adds an action to
     * it.
     */
    private final JButton okButton;

    public ConfirmUpdatePasswordPanel(JButton okButton) {
        // This call must run first because it creates the password fields that the following lines
        // clear and listen to. Touching them earlier would throw a NullPointerException.
        initComponents();
        this.okButton = okButton;
        // Starts disabled because the check only runs on document edits, and a form that has not
        // been touched must not be confirmable.
        this.okButton.setEnabled(false);
        oldPwType.setText("");
        txtType.setText("");
        txtRetype.setText("");
        // One instance serves all three documents, so the enable rule always sees the current
        // content of every field, whichever field changed.
        DocumentListener listener = new DocumentList();
        oldPwType.getDocument().addDocumentListener(listener);
        txtRetype.getDocument().addDocumentListener(listener);
        txtType.getDocument().addDocumentListener(listener);
    }

    public char[] getOldPassword() {
        // Reads the field at call time; no value is cached between calls.
        return oldPwType.getPassword();
    }

    public char[] getNewPassword() {
        // Only the first new-password field is returned. The retype field feeds only the enable
        // rule, so whenever OK was enabled, the two fields matched.
        return txtType.getPassword();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblOldPw = new javax.swing.JLabel();
        oldPwType = new javax.swing.JPasswordField();
        lblType = new javax.swing.JLabel();
        txtType = new javax.swing.JPasswordField();
        lblRetype = new javax.swing.JLabel();
        txtRetype = new javax.swing.JPasswordField();

        org.openide.awt.Mnemonics.setLocalizedText(lblOldPw, org.openide.util.NbBundle.getMessage(ConfirmUpdatePasswordPanel.class, "ConfirmUpdatePasswordPanel.lblOldPwType.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblType, org.openide.util.NbBundle.getMessage(ConfirmUpdatePasswordPanel.class, "UpdatePasswordPanel.lblType.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblRetype, org.openide.util.NbBundle.getMessage(ConfirmUpdatePasswordPanel.class, "UpdatePasswordPanel.lblRetype.text")); // NOI18N

        // Builds two columns: labels on the left and stretchable password fields on the right. The
        // rows run old, new, retype from top to bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(lblRetype, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblOldPw, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblType))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtType, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                    .addComponent(txtRetype, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                    .addComponent(oldPwType, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(oldPwType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblOldPw))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblType))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblRetype)
                    .addComponent(txtRetype, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel lblOldPw;
    private javax.swing.JLabel lblRetype;
    private javax.swing.JLabel lblType;
    private javax.swing.JPasswordField oldPwType;
    private javax.swing.JPasswordField txtRetype;
    private javax.swing.JPasswordField txtType;
    // End of variables declaration//GEN-END:variables

    private class DocumentList implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent evt) {
            // Reads all three fields on every event, so the result does not depend on which field
            // fired.
            char[] old = oldPwType.getPassword();
            char[] retyped = txtRetype.getPassword();
            char[] typed = txtType.getPassword();
            // Example: old "abc", new "xyz", retype "xyz" gives a length of 3, retype different
            // from old and retype equal to new, so OK is enabled. A new value of "abc" would
            // disable it because it equals old. An empty retype disables it even when the new
            // field is also empty. An empty old field does not block enabling.
            okButton.setEnabled(retyped.length > 0 && !Arrays.equals(old, retyped) && Arrays.equals(retyped, typed));
        }

        @Override
        public void removeUpdate(DocumentEvent evt) {
            // Deleting characters re-runs the same rule, so the button can turn off again once the
            // fields stop matching.
            insertUpdate(evt);
        }

        @Override
        public void changedUpdate(DocumentEvent evt) {
            // Attribute changes take the same path, so every kind of document event gives one
            // consistent result.
            insertUpdate(evt);
        }
    }
}
