/*
 * Session data returned by the login calls: the access token, an optional replacement cookie, user
 * details, the active organization label and a list of organizations. The services read getToken
 * and getOrganizationLabel to fill their request headers, and the GetToken interface exposes the
 * same two values.
 */
package dev.pelderex.api.client.login;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LoginToken implements GetToken {

    /**
     * The annotation here and on the setter maps the JSON key access_token to this field.
     */
    @JsonProperty("access_token")
    private String token;

    @JsonProperty("new_cookie")
    private String cookie;
    private String language;
    /**
     * Being primitive, this defaults to false when a response omits it, while idUser stays null in
     * that case.
     */
    private boolean community;
    private Integer idUser;
    private String userName;
    private String organizationLabel;
    private List<String> organizations;

    /**
     * Returns the same value as getToken, exposed through the GetToken interface.
     */
    @Override
    public String returnToken() {
        return token;
    }

    public String getToken() {
        return token;
    }

    public String getCookie() {
        return cookie;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isCommunity() {
        return community;
    }

    public Integer getIdUser() {
        return idUser;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String getOrganizationLabel() {
        return organizationLabel;
    }

    public List<String> getOrganizations() {
        return organizations;
    }

    @JsonProperty("access_token")
    public void setToken(final String token) {
        this.token = token;
    }

    @JsonProperty("new_cookie")
    public void setCookie(final String cookie) {
        this.cookie = cookie;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setCommunity(final boolean community) {
        this.community = community;
    }

    public void setIdUser(final Integer idUser) {
        this.idUser = idUser;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setOrganizationLabel(final String organizationLabel) {
        this.organizationLabel = organizationLabel;
    }

    public void setOrganizations(final List<String> organizations) {
        this.organizations = organizations;
    }
}
