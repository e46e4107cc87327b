package dev.pelderex.botstudio.model;

import dev.pelderex.api.client.login.LoginToken;

/**
 * The signed-in user's session, sent with every Maestro call.
 */
public class LoggedUserInfo {

	public static LoginToken token;
	public static boolean community;

	public static void initialize(LoginToken loginToken) {
		token = loginToken;
		community = loginToken.isCommunity();
	}
}
