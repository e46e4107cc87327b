/*
 * Client for the bot server's log endpoints: create or fetch a log schema, append an entry, list
 * or download entries over a window of days, and delete a log. Each method builds a fresh
 * RestTemplate and copies the organization and token headers from the LoginToken it receives. No
 * exception escapes: an HTTP error status is swallowed without a log, any other exception is
 * logged at info level, and the method returns null or false.
 */
package dev.pelderex.api.client.log;

import dev.pelderex.api.client.login.LoginToken;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class LogService {

    private String BOT_SERVER_API_HOST;

    public LogService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * Only logSchema.getId() is read, as a path segment; for example, id 42 requests
     * {host}/api/v2/log/42. The response body is returned as-is, so it can also be null when the
     * response has none.
     */
    public LogSchema getLog(LogSchema logSchema, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            return restTemplate.exchange(BOT_SERVER_API_HOST + "/api/v2/log/" + logSchema.getId(), HttpMethod.GET, new HttpEntity<>(headers), LogSchema.class).getBody();
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error getting log.", e);
        }
        // Reached from both catch blocks, so an error status and a transport failure both give the
        // same null.
        return null;
    }

    /**
     * Posts the whole schema to {host}/api/v2/log and returns the server's version from the
     * response body, or null on any failure.
     */
    public LogSchema createOnApi(LogSchema logSchema, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            HttpEntity<LogSchema> requestEntity = new HttpEntity<>(logSchema, headers);
            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/log", requestEntity, LogSchema.class).getBody();
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error creating log.", e);
        }
        return null;
    }

    /**
     * idLog goes into the path, and entry is posted unchanged as the entry body, for example JSON
     * text like {"teste": "ddas"}. Returns true only when the POST completes without an exception;
     * any error gives false.
     */
    public boolean addLogEntry(String idLog, String entry, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            HttpEntity requestEntity = new HttpEntity(entry, headers);
            // Void.class discards any response body, so success means only that no exception was
            // thrown; RestTemplate's default handler throws for 4xx and 5xx statuses.
            restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/log/" + idLog + "/entry", requestEntity, Void.class);
            return true;
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error creating log.", e);
        }
        return false;
    }

    /**
     * Sends a DELETE to {host}/api/v2/log/{activityLabel}; the path takes an activity label,
     * whereas getLog puts the schema id in that spot. Returns true when no exception occurs and
     * false otherwise.
     */
    public boolean delete(String activityLabel, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            restTemplate.exchange(BOT_SERVER_API_HOST + "/api/v2/log/" + activityLabel, HttpMethod.DELETE, new HttpEntity<>(headers), Void.class);
            return true;
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error deleting log.", e);
        }
        return false;
    }

    /**
     * Here logSchema is a plain path-segment string, not a LogSchema object. A null days falls
     * back to 30, so getLogEntries("x", t, null) requests .../x/entry-list?days=30; zero or
     * negative values are passed through unchanged.
     */
    public Data[] getLogEntries(String logSchema, LoginToken loginToken, Integer days) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            // Passing a built URI object to exchange makes RestTemplate use it as-is instead of
            // expanding the string as a URI template.
            URI uri = UriComponentsBuilder
                    .fromUriString(BOT_SERVER_API_HOST + "/api/v2/log/" + logSchema + "/entry-list")
                    .queryParam("days", days != null ? days : 30).build().toUri();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            return restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), Data[].class).getBody();
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error getting log entries.", e);
        }
        return null;
    }

    /**
     * Applies the same path and days rules as getLogEntries but reads .../csv and returns the raw
     * response bytes; decoding them, for example as UTF-8 text, is left to the caller.
     */
    public byte[] downloadLog(String logSchema, LoginToken loginToken, Integer days) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            URI uri = UriComponentsBuilder
                    .fromUriString(BOT_SERVER_API_HOST + "/api/v2/log/" + logSchema + "/csv")
                    .queryParam("days", days != null ? days : 30).build().toUri();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            return restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
        } catch (HttpStatusCodeException e) {

        } catch (Exception e) {
            log.info("Error downloading logs.", e);
        }
        return null;
    }

}
