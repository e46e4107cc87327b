/*
 * Exposes a token string and an organization label; LoginToken implements it.
 */
package dev.pelderex.api.client.login;

public interface GetToken {

    String returnToken();

    String getOrganizationLabel();

}
