/*
 * Starts a manual demo: with the argument confirm it shows ConfirmUpdatePasswordPanel in a
 * NetBeans dialog and prints whether OK was chosen. Otherwise it fills an in-memory user service
 * with two users and shows an editable UserPanel in a window.
 */
package com.im.ijc.security.ui;

import com.im.df.api.capabilities.InMemoryUserDetailsService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Does the host's part: shows UserPanel on the in-memory service, or with the argument
 * {@code confirm} ConfirmUpdatePasswordPanel in a dialog.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("confirm")) {
            JButton ok = new JButton("OK");
            ConfirmUpdatePasswordPanel pnl = new ConfirmUpdatePasswordPanel(ok);
            DialogDescriptor dd = new DialogDescriptor(pnl, "Change Your Password");
            dd.setOptions(new Object[]{ok, DialogDescriptor.CANCEL_OPTION});
            // The panel gets the same OK button that is set as a dialog option, so notify returns
            // that very button when it is pressed; any other result counts as cancelled.
            boolean confirmed = DialogDisplayer.getDefault().notify(dd) == ok;
            System.out.println(confirmed ? "Password change confirmed" : "Password change cancelled");
            // Exits here so the user window below is not built as well.
            System.exit(0);
        }
        GrantedAuthority admin = new SimpleGrantedAuthority("ROLE_ADMIN");
        GrantedAuthority editor = new SimpleGrantedAuthority("ROLE_EDITOR");
        GrantedAuthority user = new SimpleGrantedAuthority("ROLE_USER");
        Map<GrantedAuthority, String> authorities = new LinkedHashMap<>();
        authorities.put(admin, "Administers users and schemas");
        authorities.put(editor, "Edits data");
        authorities.put(user, "Reads data");
        InMemoryUserDetailsService service = new InMemoryUserDetailsService(authorities);
        // After the password come enabled, password days (-1 never expires), must change password,
        // the authorities and a null environment; guest is disabled, expires after 90 days and
        // must change its password.
        service.addUser("admin", "admin", true, -1, false, new GrantedAuthority[]{admin, user}, null);
        service.addUser("guest", "guest", false, 90, true, new GrantedAuthority[]{user}, null);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Users");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new UserPanel(service, true));
            frame.pack();
            frame.setVisible(true);
        });
    }
}
