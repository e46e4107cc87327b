/*
 * Calls the bot server's activity endpoints over HTTP, reading and posting Activity records. The
 * host given to the constructor is prefixed to every path, and each request carries organization
 * and token headers taken from the LoginToken. Each call builds its own RestTemplate, so the only
 * shared state is the host string. Failures come back as return values rather than exceptions.
 */
package dev.pelderex.api.client.activity;

import dev.pelderex.api.client.login.LoginToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class ActivityService {
    private static final Logger log = LoggerFactory.getLogger(ActivityService.class);
    private String BOT_SERVER_API_HOST;

    public ActivityService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * Any failure, including an HTTP error status, is logged and turns into null. Callers must
     * test for null rather than inspect a status code.
     */
    public ResponseEntity<Activity> getActivity(String label, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            // Cabeçalho personalizado
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            // Adicione o header ao request de requisicao
            return restTemplate.exchange(BOT_SERVER_API_HOST + "/api/v2/activity/" + label, HttpMethod.GET, new HttpEntity<>(headers), Activity.class);
        } catch (Exception e) {
            log.info("Error getting activity.", e);
            return null;
        }
    }

    /**
     * An HTTP error status becomes an empty response with that same status. Other failures, such
     * as an unreachable host or a null loginToken, are logged and give null.
     */
    public ResponseEntity<Activity> updateActivity(String label, Activity dto, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Activity> requestEntity = new HttpEntity<>(dto, headers);

            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/activity/" + label, requestEntity, Activity.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error updating activity.", e);
            return null;
        }
    }
}
