/*
 * Signs in to the bot server in several ways and ends a session. Each login method posts its
 * credentials object to its own path under /api/v2/login with the fixed organization header
 * "no-org" and maps the reply to a LoginToken. logout takes a token obtained this way and sends
 * its organization and token headers with a DELETE.
 */
package dev.pelderex.api.client.login;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class LoginService {

    private String BOT_SERVER_API_HOST;

    public LoginService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * All the login methods share this outcome rule: the full server response on success, a
     * bodyless response with the error status when the server rejects the call, and null plus an
     * info log for any other failure.
     */
    public ResponseEntity<LoginToken> login(Login loginDTO) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", "no-org");
            HttpEntity<Login> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/login", requestEntity, LoginToken.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Login error.", e);
            return null;
        }
    }

    /**
     * Works like login but takes a LoginEmail and posts to /api/v2/login/studio; Main's sample
     * sign-in uses this method.
     */
    public ResponseEntity<LoginToken> loginStudio(LoginEmail loginDTO) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", "no-org");
            HttpEntity<LoginEmail> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/login/studio", requestEntity, LoginToken.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Login error.", e);
            return null;
        }
    }

    /**
     * Identical to loginStudio except for the /api/v2/login/cli path.
     */
    public ResponseEntity<LoginToken> loginCli(LoginEmail loginDTO) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", "no-org");
            HttpEntity<LoginEmail> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/login/cli", requestEntity, LoginToken.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Login error.", e);
            return null;
        }
    }

    /**
     * Posts a LoginCookie to /api/v2/login/cookie; any new_cookie value in the reply lands in the
     * returned token's cookie field.
     */
    public ResponseEntity<LoginToken> loginCookie(LoginCookie loginDTO) {
        try {

            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", "no-org");
            HttpEntity<LoginCookie> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/login/cookie", requestEntity, LoginToken.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Login error.", e);
            return null;
        }
    }

    /**
     * Identical to loginCookie except for the /api/v2/login/cookieCli path.
     */
    public ResponseEntity<LoginToken> loginCookieCli(LoginCookie loginDTO) {
        try {

            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", "no-org");
            HttpEntity<LoginCookie> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/login/cookieCli", requestEntity, LoginToken.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Login error.", e);
            return null;
        }
    }

    /**
     * Sends a DELETE to /api/v2/login with the token's organization and token headers and no body.
     * It returns nothing, so the caller never sees the outcome: error statuses are dropped
     * silently and other failures are only logged.
     */
    public void logout(LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            // The entity carries headers only, so its type parameter has no effect on the request.
            HttpEntity<LoginCookie> requestEntity = new HttpEntity<>(headers);
            restTemplate.exchange(BOT_SERVER_API_HOST + "/api/v2/login", HttpMethod.DELETE, requestEntity, Void.class);
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Login error.", e);
        }
    }

}
