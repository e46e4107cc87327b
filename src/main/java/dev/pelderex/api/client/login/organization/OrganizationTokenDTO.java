/*
 * Holds the access token and organization label returned by the workspace login and exposes them
 * through GetToken, so the task calls can take a login result directly.
 */
package dev.pelderex.api.client.login.organization;

import dev.pelderex.api.client.login.GetToken;

public class OrganizationTokenDTO implements GetToken {
    private String accessToken;
    private String organizationLabel;

    /**
     * Gives back the same field as getAccessToken, under the name GetToken callers use.
     */
    @Override
    public String returnToken() {
        return accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getOrganizationLabel() {
        return organizationLabel;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOrganizationLabel(final String organizationLabel) {
        this.organizationLabel = organizationLabel;
    }
}
