/*
 * Swing panel that collects a new password twice, a must-change flag and an expiry interval in
 * days. The constructor builds the components, then wires one document listener to both password
 * fields so that the OK button is enabled only when the two entries match and are not empty. The
 * never-expires checkbox and the constructor both route through setupPasswordExpiresUi to switch
 * the days field between a number and blank. After OK, the caller reads getPassword,
 * getPasswordDays and isMustChangePassword.
 */
package com.im.ijc.security.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

final class UpdatePasswordPanel extends JPanel {

    /**
     * Shown in the days field when expiry is switched on for a panel that was opened with a
     * negative day count, so the user starts from a number instead of a blank field.
     */
    static final String DEFAULT_PASSWORD_EXPIRATION_DAYS = "90";
    /**
     * Created here but never placed in this panel's layout; the caller gets it through getOkButton
     * and puts it wherever the dialog needs it.
     */
    private final JButton okButton;
    private JCheckBox chkMustChange;
    private JCheckBox chkPasswordNeverExpires;
    private JLabel lblDays;
    private JLabel lblPasswordExpires;
    private JLabel lblRetype;
    private JLabel lblType;
    private JTextField txtDays;
    private JPasswordField txtRetype;
    private JPasswordField txtType;
    /**
     * The day count the panel was opened with; it is reapplied each time expiry is switched back
     * on.
     */
    private final int passwordDays;

    /**
     *
     * @param passwordDays number of days for the expiration interval, negative if password never expires
     */
    UpdatePasswordPanel(int passwordDays) {
        // Must be assigned before setupPasswordExpiresUi runs, because that method reads it to
        // fill the days field.
        this.passwordDays = passwordDays;
        // Creates every field, so it has to run before any of them is cleared or given a listener.
        initComponents();
        okButton = new JButton(NbBundle.getMessage(UpdatePasswordPanel.class, "LBL_Change")); //NOI18N
        // Both password fields start empty, so no password can be confirmed yet.
        okButton.setEnabled(false);
        txtType.setText("");
        txtRetype.setText("");
        // One listener instance is shared by both fields, so an edit in either one re-runs the
        // same match check.
        DocumentListener l = new DocumentList();
        txtRetype.getDocument().addDocumentListener(l);
        txtType.getDocument().addDocumentListener(l);
        // A negative count opens the panel in never-expires mode; zero or more shows that count.
        setupPasswordExpiresUi(passwordDays >= 0);
    }

    /**
     * Enabling refills the days field from passwordDays, or with the default when passwordDays is
     * negative, and discards any value typed earlier. For example, with passwordDays of 30, typing
     * 45 and then ticking and unticking never-expires brings back 30. Disabling blanks the field,
     * which is what makes getPasswordDays return -1.
     */
    private void setupPasswordExpiresUi(boolean enableDays) {
        if (enableDays) {
            txtDays.setEnabled(true);
            txtDays.setText(passwordDays < 0 ? DEFAULT_PASSWORD_EXPIRATION_DAYS : String.valueOf(passwordDays));
            lblPasswordExpires.setEnabled(true);
            lblDays.setEnabled(true);
            // Keeps the checkbox consistent when this is called from the constructor; when the
            // checkbox itself triggered the call, it already has this state.
            chkPasswordNeverExpires.setSelected(false);
        } else {
            txtDays.setText("");
            txtDays.setEnabled(false);
            lblPasswordExpires.setEnabled(false);
            lblDays.setEnabled(false);
            chkPasswordNeverExpires.setSelected(true);
        }
    }

    /**
     *
     * @return -1 for password never expires, number of days otherwise
     */
    int getPasswordDays() {
        // Blank text, which is what never-expires mode leaves, throws NumberFormatException and
        // yields -1. A digit string too long for an int lands in the same catch and also gives -1;
        // "90" parses to 90.
        try {
            return Integer.parseInt(txtDays.getText());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    boolean isMustChangePassword() {
        return chkMustChange.isSelected();
    }

    JButton getOkButton() {
        return okButton;
    }

    String getPassword() {
        // Builds a String from the char array that JPasswordField returns.
        return new String(txtType.getPassword());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblType = new JLabel();
        txtType = new JPasswordField();
        lblRetype = new JLabel();
        txtRetype = new JPasswordField();
        chkMustChange = new JCheckBox();
        lblPasswordExpires = new JLabel();
        txtDays = new JTextField();
        lblDays = new JLabel();
        chkPasswordNeverExpires = new JCheckBox();

        Mnemonics.setLocalizedText(lblType, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.lblType.text")); // NOI18N

        Mnemonics.setLocalizedText(lblRetype, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.lblRetype.text")); // NOI18N

        Mnemonics.setLocalizedText(chkMustChange, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.chkMustChange.text")); // NOI18N

        Mnemonics.setLocalizedText(lblPasswordExpires, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.lblPasswordExpires.text")); // NOI18N

        // Four columns sets the field's preferred width, which the horizontal layout keeps fixed.
        txtDays.setColumns(4);
        txtDays.setHorizontalAlignment(SwingConstants.CENTER);
        // Filters typed characters through txtDaysKeyTyped so the field holds only digits typed at
        // the keyboard.
        txtDays.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                txtDaysKeyTyped(evt);
            }
        });

        Mnemonics.setLocalizedText(lblDays, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.lblDays.text")); // NOI18N

        Mnemonics.setLocalizedText(chkPasswordNeverExpires, NbBundle.getMessage(UpdatePasswordPanel.class, "UpdatePasswordPanel.chkPasswordNeverExpires.text")); // NOI18N
        // A click flips expiry mode; see chkPasswordNeverExpiresActionPerformed.
        chkPasswordNeverExpires.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkPasswordNeverExpiresActionPerformed(evt);
            }
        });

        // Stacks the two label and password rows, then the must-change checkbox, then the expiry
        // row with the never-expires checkbox beneath it in the same column. The password fields
        // stretch with the panel width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(chkMustChange)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblPasswordExpires)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(txtDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addComponent(chkPasswordNeverExpires))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(lblDays)))
                        .addGap(0, 78, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(lblRetype)
                            .addComponent(lblType))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(txtType, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                            .addComponent(txtRetype, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblType)
                    .addComponent(txtType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblRetype)
                    .addComponent(txtRetype, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(chkMustChange)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(lblPasswordExpires)
                            .addComponent(txtDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblDays)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(chkPasswordNeverExpires)
                        .addGap(0, 23, Short.MAX_VALUE))))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void txtDaysKeyTyped(KeyEvent evt) {//GEN-FIRST:event_txtDaysKeyTyped
        // A consumed keyTyped event is not inserted, so letters, signs and spaces never reach the
        // text.
        if (!Character.isDigit(evt.getKeyChar())) {
            evt.consume();
        }
    }//GEN-LAST:event_txtDaysKeyTyped

    private void chkPasswordNeverExpiresActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkPasswordNeverExpiresActionPerformed
        // The checkbox already shows its new state here, so a selected box turns the days input
        // off.
        setupPasswordExpiresUi(!chkPasswordNeverExpires.isSelected());
    }//GEN-LAST:event_chkPasswordNeverExpiresActionPerformed

    /**
     * Recomputes whether the OK button may be enabled after any change to either password field.
     */
    private class DocumentList implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Both fields are read fresh on every event, because the event does not say which
            // field changed.
            char[] retyped = txtRetype.getPassword();
            char[] typed = txtType.getPassword();
            // Requires a non-empty, exact character match. For example, "abc" and "abc" enable the
            // button, "abc" and "ab" disable it, and two empty fields also disable it because the
            // length test fails first.
            okButton.setEnabled(retyped.length > 0 && Arrays.equals(retyped, typed));
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Deletions must re-check too, so that shortening one field after a match disables the
            // button again.
            insertUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            insertUpdate(e);
        }
    }
}
