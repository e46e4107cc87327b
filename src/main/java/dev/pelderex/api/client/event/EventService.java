/*
 * Posts one studio event to the bot server on behalf of a logged-in user. The constructor stores
 * the base host, and newEventStudio sends the DTO with organization and token headers taken from
 * the LoginToken.
 */
package dev.pelderex.api.client.event;

import dev.pelderex.api.client.login.LoginToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class EventService {

    /**
     * Base URL that each request path is appended to by plain concatenation, so a host ending in a
     * slash produces a double slash before /api.
     */
    private String BOT_SERVER_API_HOST;

    public EventService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * Has three outcomes: the server's full response on success; a bodyless response with the
     * status on an HTTP error status; and null, after an info log, on any other failure, including
     * a null loginToken, whose dereference throws inside the try.
     */
    public ResponseEntity<EventStudioDTO> newEventStudio(EventStudioDTO dto, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            HttpEntity<EventStudioDTO> requestEntity = new HttpEntity<>(dto, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/log/studio", requestEntity, EventStudioDTO.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error creating event.", e);
            return null;
        }
    }

}
