/*
 * Drives UserPanel and its dialogs against a fresh in-memory user service, clicking buttons on the
 * Swing event thread and letting TestDialogDisplayer.answer fill in and confirm each dialog.
 * Results reach the panel later, so the tests poll with waitFor until the list or the details text
 * changes, and then check the service directly. Private fields of the panels are reached by name
 * through reflection, so renaming such a field breaks these tests.
 */
package com.im.ijc.security.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.df.api.capabilities.InMemoryUserDetailsService;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.DialogDescriptor;
import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class UserPanelTest {

    /**
     * SimpleGrantedAuthority compares by its role string, so these constants equal the authorities
     * the service hands back, as the Set.of comparisons need.
     */
    private static final GrantedAuthority ADMIN = new SimpleGrantedAuthority("ROLE_ADMIN");
    private static final GrantedAuthority EDITOR = new SimpleGrantedAuthority("ROLE_EDITOR");
    private static final GrantedAuthority USER = new SimpleGrantedAuthority("ROLE_USER");
    /**
     * Field names of the UserPanel buttons that the read-only test expects to be disabled.
     */
    private static final String[] BUTTONS = {"btnAddUser", "btnRemoveUser", "btnEnableUser", "btnUpdateAuthority", "btnUpdatePasswd"};
    private InMemoryUserDetailsService service;

    @BeforeEach
    void setUp() {
        Map<GrantedAuthority, String> authorities = new LinkedHashMap<>();
        authorities.put(ADMIN, "Administers");
        authorities.put(EDITOR, "Edits");
        authorities.put(USER, "Reads");
        service = new InMemoryUserDetailsService(authorities);
        // Added in reverse order so that the sorted list alice, bob, carol is the panel's doing;
        // carol is disabled, alice never expires and is the only admin.
        service.addUser("carol", "c", false, 30, false, new GrantedAuthority[]{USER}, null);
        service.addUser("bob", "b", true, 30, false, new GrantedAuthority[]{USER}, null);
        service.addUser("alice", "a", true, -1, false, new GrantedAuthority[]{ADMIN}, null);
        // The message list is static and would otherwise carry errors from one test into the next.
        TestDialogDisplayer.messages.clear();
    }

    // J1-J7: the jobs, through UserPanel

    @Test
    void browseListsUsersSortedGreysTheDisabledAndLoadsTheSelectedOnesAuthorities() throws Exception {
        UserPanel panel = onEdt(() -> {
            UserPanel p = new UserPanel(service, true);
            // Checked inside the constructing call: the details read as loading before any
            // authorities arrive.
            assertEquals(msg("MSG_LoadingDetails"), details(p));
            return p;
        });
        assertEquals(List.of("alice", "bob", "carol"), names(panel));
        // The details turn into alice's authorities, so the first row is selected on load; each
        // authority is followed by a newline.
        waitFor(() -> details(panel).equals("ROLE_ADMIN\n"));
        // Row 2 is carol, the disabled user, drawn grey; row 1 is bob, who is enabled.
        assertEquals(Color.GRAY, onEdt(() -> cell(panel, 2).getForeground()));
        assertNotEquals(Color.GRAY, onEdt(() -> cell(panel, 1).getForeground()));
    }

    @Test
    void addUserInsertsTheNewUserAtItsSortedPlaceAndSelectsIt() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        addBert(panel);
        // bert sorts between alice and bob, so the new selection is index 1.
        assertEquals(List.of("alice", "bert", "bob", "carol"), names(panel));
        assertEquals(1, onEdt(() -> list(panel).getSelectedIndex()));
        UserDetails bert = service.loadUserByUsername("bert");
        assertEquals("secret", bert.getPassword());
        assertEquals(Set.of(EDITOR), Set.copyOf(bert.getAuthorities()));
        assertTrue(bert.isEnabled());
        // addBert ticked must-change, which the in-memory store keeps as expired credentials; the
        // 90 days come from unticking never-expires.
        assertFalse(bert.isCredentialsNonExpired());
        assertEquals(90, service.getPasswordDays("bert"));
    }

    @Test
    void removeUserDeletesItAndSelectsTheNextRow() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        // Row 1 is bob; after the removal carol moves into that row and stays selected.
        select(panel, 1);
        click(panel, "btnRemoveUser");
        waitFor(() -> names(panel).size() == 2);
        assertEquals(List.of("alice", "carol"), names(panel));
        assertEquals(1, onEdt(() -> list(panel).getSelectedIndex()));
        assertThrows(UsernameNotFoundException.class, () -> service.loadUserByUsername("bob"));
    }

    @Test
    void enableUserFlipsTheFlagTheColourAndTheButton() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        // Row 2 is carol, disabled, so the button first offers to enable; its text flips only once
        // the change has come back.
        select(panel, 2);
        assertEquals(msg("LBL_EnableUser"), onEdt(() -> this.<JButton>get(panel, "btnEnableUser").getText()));
        click(panel, "btnEnableUser");
        waitFor(() -> this.<JButton>get(panel, "btnEnableUser").getText().equals(msg("LBL_DisableUser")));
        assertTrue(service.loadUserByUsername("carol").isEnabled());
        assertNotEquals(Color.GRAY, onEdt(() -> cell(panel, 2).getForeground()));
    }

    @Test
    void updateAuthoritiesEditsTheTickedOnesAndShowsThem() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        select(panel, 1);
        TestDialogDisplayer.answer = dd -> {
            AddUserPanel p = (AddUserPanel) dd.getMessage();
            assertEquals("bob", p.getUserName());
            // The update dialog reuses AddUserPanel with the name fixed and the password and days
            // fields hidden.
            assertFalse(this.<JTextComponent>get(p, "txtUser").isEditable());
            assertFalse(this.<Component>get(p, "txtPassword").isVisible());
            assertFalse(this.<Component>get(p, "txtDays").isVisible());
            assertTrue(box(p, USER).isSelected());
            box(p, USER).doClick();
            // With no authority ticked OK is off; ticking EDITOR alone turns it on again.
            assertFalse(((JButton) p.getOkOption()).isEnabled());
            box(p, EDITOR).doClick();
            assertTrue(((JButton) p.getOkOption()).isEnabled());
            // Returning the OK option makes notify's result equal to it, which the panel takes as
            // a confirmation.
            return p.getOkOption();
        };
        click(panel, "btnUpdateAuthority");
        waitFor(() -> details(panel).equals("ROLE_EDITOR\n"));
        assertEquals(Set.of(EDITOR), Set.copyOf(service.loadUserByUsername("bob").getAuthorities()));
    }

    @Test
    void changePasswordUpdatesPasswordDaysAndMustChange() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        select(panel, 1);
        TestDialogDisplayer.answer = dd -> {
            UpdatePasswordPanel p = (UpdatePasswordPanel) dd.getMessage();
            // The days field starts from bob's stored 30.
            assertEquals("30", this.<JTextComponent>get(p, "txtDays").getText());
            // OK is on only while both typed passwords are filled in and equal; clearing them
            // turns it off again.
            assertFalse(p.getOkButton().isEnabled());
            text(p, "txtType", "new");
            assertFalse(p.getOkButton().isEnabled());
            text(p, "txtRetype", "new");
            assertTrue(p.getOkButton().isEnabled());
            text(p, "txtType", "");
            text(p, "txtRetype", "");
            assertFalse(p.getOkButton().isEnabled());
            text(p, "txtType", "new");
            text(p, "txtRetype", "new");
            text(p, "txtDays", "45");
            // Must-change ends up as expired credentials in the store, checked below.
            this.<AbstractButton>get(p, "chkMustChange").doClick();
            return p.getOkButton();
        };
        click(panel, "btnUpdatePasswd");
        waitFor(() -> service.loadUserByUsername("bob").getPassword().equals("new"));
        assertEquals(45, service.getPasswordDays("bob"));
        assertFalse(service.loadUserByUsername("bob").isCredentialsNonExpired());
    }

    @Test
    void readOnlyPanelShowsUsersAndAuthoritiesWithEveryButtonDisabled() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, false));
        waitFor(() -> details(panel).equals("ROLE_ADMIN\n"));
        assertEquals(List.of("alice", "bob", "carol"), names(panel));
        for (String button : BUTTONS) {
            // The button name serves as the failure message, so a failure shows which button is
            // enabled.
            assertFalse(onEdt(() -> this.<JButton>get(panel, button).isEnabled()), button);
        }
    }

    // The rules that the jobs rest on

    @Test
    void addUserShowsAnErrorForABlankNameAndForOneThatExistsInAnyCase() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        addBert(panel);
        TestDialogDisplayer.answer = dd -> {
            // A blank name, a name that differs from bert only in case, and a free name; only the
            // first two should produce an error, as the exact expected list below shows.
            for (String name : new String[]{" ", "BERT", "eve"}) {
                JTextComponent user = get(dd.getMessage(), "txtUser");
                user.setText(name);
                // No real focus change happens in a test, so every focus listener is told directly
                // that the field lost focus.
                for (FocusListener l : user.getFocusListeners()) {
                    l.focusLost(new FocusEvent(user, FocusEvent.FOCUS_LOST));
                }
            }
            // Cancel leaves the user list unchanged.
            return DialogDescriptor.CANCEL_OPTION;
        };
        click(panel, "btnAddUser");
        // Asserted right after the click without waiting, because notify and the checks run within
        // the click on the event thread.
        assertEquals(List.of(msg("MSG_UsernameInvalid"), msg("MSG_UserExists", "BERT")), TestDialogDisplayer.messages);
    }

    @Test
    void removingTheLastRowSelectsTheOneBeforeIt() throws Exception {
        UserPanel panel = onEdt(() -> new UserPanel(service, true));
        // Removing carol, the last of three rows, moves the selection back to bob at index 1.
        select(panel, 2);
        click(panel, "btnRemoveUser");
        waitFor(() -> names(panel).size() == 2);
        assertEquals(1, onEdt(() -> list(panel).getSelectedIndex()));
    }

    @Test
    void updatePasswordPanelNeverExpiresGivesMinusOneAndUntickingFillsTheDays() {
        UpdatePasswordPanel never = new UpdatePasswordPanel(-1);
        AbstractButton neverBox = get(never, "chkPasswordNeverExpires");
        assertTrue(neverBox.isSelected());
        assertEquals(-1, never.getPasswordDays());
        neverBox.doClick();
        // Unticking never-expires on a -1 panel fills in the default days.
        assertEquals(Integer.parseInt(UpdatePasswordPanel.DEFAULT_PASSWORD_EXPIRATION_DAYS), never.getPasswordDays());
        UpdatePasswordPanel days = new UpdatePasswordPanel(30);
        AbstractButton daysBox = get(days, "chkPasswordNeverExpires");
        assertFalse(daysBox.isSelected());
        daysBox.doClick();
        assertEquals(-1, days.getPasswordDays());
        // Ticking and unticking again restores the earlier 30 rather than the default.
        daysBox.doClick();
        assertEquals(30, days.getPasswordDays());
    }

    @Test
    void confirmPanelEnablesOkForANewPasswordTypedTwice() {
        JButton ok = new JButton();
        // The panel switches the enabled state of the button it is given.
        ConfirmUpdatePasswordPanel p = new ConfirmUpdatePasswordPanel(ok);
        assertFalse(ok.isEnabled());
        text(p, "oldPwType", "old");
        text(p, "txtType", "new");
        assertFalse(ok.isEnabled());
        text(p, "txtRetype", "new");
        assertTrue(ok.isEnabled());
        assertEquals("old", new String(p.getOldPassword()));
        assertEquals("new", new String(p.getNewPassword()));
    }

    @Test
    void confirmPanelKeepsOkOffWhenTheRetypedDiffersOrTheNewEqualsTheOld() {
        JButton ok = new JButton();
        ConfirmUpdatePasswordPanel p = new ConfirmUpdatePasswordPanel(ok);
        text(p, "oldPwType", "old");
        text(p, "txtType", "new");
        // A retyped password that differs keeps OK off, and so does a new password equal to the
        // old one.
        text(p, "txtRetype", "newer");
        assertFalse(ok.isEnabled());
        text(p, "txtType", "old");
        text(p, "txtRetype", "old");
        assertFalse(ok.isEnabled());
    }

    /** Adds bert with ROLE_EDITOR through the Add button, checking the dialog on the way. */
    private void addBert(UserPanel panel) throws Exception {
        TestDialogDisplayer.answer = dd -> {
            AddUserPanel p = (AddUserPanel) dd.getMessage();
            text(p, "txtUser", "bert");
            text(p, "txtPassword", "secret");
            // Toggles never-expires and must-change; the add test then expects 90 days and expired
            // credentials.
            this.<AbstractButton>get(p, "chkPasswordNeverExpires").doClick();
            this.<AbstractButton>get(p, "chkMustChange").doClick();
            // The tooltip is the description that the service's authority map gives for EDITOR.
            assertEquals("Edits", box(p, EDITOR).getToolTipText());
            // Name and password alone don't enable OK; an authority must be ticked.
            assertFalse(((JButton) p.getOkOption()).isEnabled());
            box(p, EDITOR).doClick();
            assertTrue(((JButton) p.getOkOption()).isEnabled());
            return p.getOkOption();
        };
        click(panel, "btnAddUser");
        // Four rows mean bert has been added to the three from setUp.
        waitFor(() -> names(panel).size() == 4);
    }

    private static String msg(String key, Object... params) {
        // Reads the panel's own bundle, so expected texts match whatever locale the panel shows.
        return NbBundle.getMessage(UserPanel.class, key, params);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // Runs directly when already on the event thread, since invokeAndWait throws an Error if
        // called from there.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        // An exception or failed assertion inside call is rethrown by get, wrapped in an
        // ExecutionException.
        return task.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to ten seconds, evaluating the condition on the event thread,
        // and fails with timed out after that.
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared by the owner's own class, not inherited
            // ones; a missing name becomes an IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void text(Object owner, String field, String text) {
        // setText is enough for the panels' OK-button checks, which react without key or focus
        // events, as the dialog tests show.
        this.<JTextComponent>get(owner, field).setText(text);
    }

    private JCheckBox box(AddUserPanel p, GrantedAuthority authority) {
        for (Component c : this.<JPanel>get(p, "pnlAuths").getComponents()) {
            // Every component in pnlAuths is cast to JCheckBox; a box is matched by its label
            // equalling the role string, and an AssertionError means no box has that label.
            if (((JCheckBox) c).getText().equals(authority.getAuthority())) {
                return (JCheckBox) c;
            }
        }
        throw new AssertionError(authority);
    }

    private JList<?> list(UserPanel panel) {
        return get(panel, "lstUsers");
    }

    private String details(UserPanel panel) {
        return this.<JTextComponent>get(panel, "taAuthority").getText();
    }

    private List<String> names(UserPanel panel) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list(panel).getModel().getSize(); i++) {
                // The list model holds UserDetails, and only the user names are compared.
                names.add(((UserDetails) list(panel).getModel().getElementAt(i)).getUsername());
            }
            return names;
        });
    }

    @SuppressWarnings("unchecked")
    private Component cell(UserPanel panel, int index) {
        JList<Object> list = (JList<Object>) list(panel);
        // Renders the row unselected and unfocused, so its foreground is the panel's colour for
        // that user and not the selection colour.
        return list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
    }

    /** Selects a row and waits until its details are loaded, as a user would. */
    private void select(UserPanel panel, int index) throws Exception {
        onEdt(() -> {
            list(panel).setSelectedIndex(index);
            return null;
        });
        // Waiting until the loading text is gone keeps a click from acting before the selected
        // user's details are in.
        waitFor(() -> !details(panel).equals(msg("MSG_LoadingDetails")));
    }

    private void click(UserPanel panel, String button) throws Exception {
        onEdt(() -> {
            // Any dialog the button opens is answered within this call; work that finishes later
            // is not waited for, so callers follow with waitFor.
            this.<JButton>get(panel, button).doClick();
            return null;
        });
    }
}
