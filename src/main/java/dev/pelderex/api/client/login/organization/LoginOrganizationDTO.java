package dev.pelderex.api.client.login.organization;

/**
 * Body for the workspace login: the workspace login and its key.
 */
public class LoginOrganizationDTO {

    private String login;
    private String key;

    public String getLogin() {
        return login;
    }

    public String getKey() {
        return key;
    }

    public void setLogin(final String login) {
        this.login = login;
    }

    public void setKey(final String key) {
        this.key = key;
    }
}
