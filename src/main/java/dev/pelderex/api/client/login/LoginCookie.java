/*
 * Wraps a single cookie string, which LoginService posts as the body of its cookie login calls;
 * the no-argument constructor leaves it null.
 */
package dev.pelderex.api.client.login;

public class LoginCookie {

    private String cookie;


    public String getCookie() {
        return cookie;
    }

    public void setCookie(final String cookie) {
        this.cookie = cookie;
    }

    public LoginCookie(final String cookie) {
        this.cookie = cookie;
    }

    public LoginCookie() {
    }
}
