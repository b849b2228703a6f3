// Stand-in for IJC's com.im.df.api.capabilities.IJCUserDetailsService: the members that the panels call.
package com.im.df.api.capabilities;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public interface IJCUserDetailsService extends UserDetailsService {

    /** @return each authority that a user can have, with its description */
    Map<GrantedAuthority, String> getAuthorities();

    /** @return the users, without their authorities; the list may be sorted in place */
    List<UserDetails> getAllUsers();

    /** @return the days after which the user's password expires, -1 if it never does */
    int getPasswordDays(String username);

    Lockable getLockable();

    UserDetails addUser(String username, String password, boolean enabled, int passwordDays, boolean mustChangePassword, GrantedAuthority[] authorities, EnvironmentRW env);

    UserDetails updatePassword(String username, String password, int passwordDays, boolean mustChangePassword, EnvironmentRW env);

    UserDetails updateAuthorities(String username, GrantedAuthority[] authorities, EnvironmentRW env);

    UserDetails updateEnabled(String username, boolean enabled, EnvironmentRW env);

    void deleteUser(String username, EnvironmentRW env);
}
