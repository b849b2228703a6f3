// Stand-in for IJC's database-backed user store: keeps the users in memory, as Spring's User.
// The must-change-password flag is kept as expired credentials.
package com.im.df.api.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class InMemoryUserDetailsService implements IJCUserDetailsService {

    private final Map<GrantedAuthority, String> authorities;
    private final Map<String, UserDetails> users = new LinkedHashMap<>();
    private final Map<String, Integer> passwordDays = new HashMap<>();
    private final Lockable lockable = new Lockable();

    public InMemoryUserDetailsService(Map<GrantedAuthority, String> authorities) {
        this.authorities = authorities;
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        return authorities;
    }

    @Override
    public synchronized List<UserDetails> getAllUsers() {
        List<UserDetails> all = new ArrayList<>();
        for (UserDetails user : users.values()) {
            all.add(User.withUserDetails(user).authorities(new GrantedAuthority[0]).build());
        }
        return all;
    }

    @Override
    public synchronized UserDetails loadUserByUsername(String username) {
        UserDetails user = users.get(username);
        if (user == null) {
            throw new UsernameNotFoundException("No user " + username);
        }
        return user;
    }

    @Override
    public synchronized int getPasswordDays(String username) {
        loadUserByUsername(username);
        return passwordDays.get(username);
    }

    @Override
    public Lockable getLockable() {
        return lockable;
    }

    @Override
    public synchronized UserDetails addUser(String username, String password, boolean enabled, int days, boolean mustChangePassword, GrantedAuthority[] auths, EnvironmentRW env) {
        return store(User.withUsername(username).password(password).disabled(!enabled).credentialsExpired(mustChangePassword).authorities(auths), days);
    }

    @Override
    public synchronized UserDetails updatePassword(String username, String password, int days, boolean mustChangePassword, EnvironmentRW env) {
        return store(User.withUserDetails(loadUserByUsername(username)).password(password).credentialsExpired(mustChangePassword), days);
    }

    @Override
    public synchronized UserDetails updateAuthorities(String username, GrantedAuthority[] auths, EnvironmentRW env) {
        return store(User.withUserDetails(loadUserByUsername(username)).authorities(auths));
    }

    @Override
    public synchronized UserDetails updateEnabled(String username, boolean enabled, EnvironmentRW env) {
        return store(User.withUserDetails(loadUserByUsername(username)).disabled(!enabled));
    }

    @Override
    public synchronized void deleteUser(String username, EnvironmentRW env) {
        loadUserByUsername(username);
        users.remove(username);
        passwordDays.remove(username);
    }

    private UserDetails store(User.UserBuilder builder) {
        UserDetails user = builder.build();
        users.put(user.getUsername(), user);
        return user;
    }

    private UserDetails store(User.UserBuilder builder, int days) {
        UserDetails user = store(builder);
        passwordDays.put(user.getUsername(), days);
        return user;
    }
}
