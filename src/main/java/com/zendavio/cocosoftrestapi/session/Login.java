/*
 * Holds a user name and password as a mutable pair, with value equality over both fields so logins
 * can be compared or used as hash keys.
 */
package com.zendavio.cocosoftrestapi.session;

/**
 * Credentials of the user, sent with every request (Basic auth). Two logins are equal when user
 * name and password are equal.
 */
public class Login {

    private String username;
    private String password;

    public Login() {
    }

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Both setters change fields that hashCode uses, so a login changed after being stored in a
     * hash-based collection is no longer found there.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, so a login with both fields null hashes to 0, and equal logins
        // always get equal hashes.
        int result = username != null ? username.hashCode() : 0;
        return 31 * result + (password != null ? password.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // plain Login.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Login other = (Login) obj;
        // Two null fields count as equal, while a null on one side only makes the logins differ.
        return (username == null ? other.username == null : username.equals(other.username))
                && (password == null ? other.password == null : password.equals(other.password));
    }
}
