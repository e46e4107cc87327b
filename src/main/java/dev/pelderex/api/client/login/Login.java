package dev.pelderex.api.client.login;

/**
 * Body for login: the user's login and password.
 */
public class Login {

    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setLogin(final String login) {
        this.login = login;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
