package dev.pelderex.api.client.login;

/**
 * Body for loginStudio and loginCli.
 */
public class LoginEmail {

    private String email;
    private String password;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
