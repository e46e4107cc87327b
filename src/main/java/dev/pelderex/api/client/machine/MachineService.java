/*
 * Client for the server's machine resource: it creates, updates, fetches and deletes machine
 * records and moves a machine's log file and screenshots in and out. Every method sends the
 * organization label and a token as headers, builds a new RestTemplate per call and shares only
 * the host prefix. Methods returning ResponseEntity turn an error status into an empty response
 * with that status, while the boolean and plain-value methods drop error statuses without logging;
 * all of them log other failures and return null or false.
 */
package dev.pelderex.api.client.machine;

import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.api.client.login.organization.OrganizationTokenDTO;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class MachineService {
    private static final Logger log = LoggerFactory.getLogger(MachineService.class);
    /**
     * Base URL; request paths are appended by plain concatenation, so a trailing slash here
     * doubles the slash in every request.
     */
    private String BOT_SERVER_API_HOST;

    public MachineService(final String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * Posts a new machine and returns the server's copy along with its status. A 4xx or 5xx reply
     * gives an empty response carrying that status, and anything else, such as a refused
     * connection, is logged and gives null.
     */
    public ResponseEntity<Machine> newMachine(final Machine dto, final LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Machine> requestEntity = new HttpEntity<>(dto, headers);
            return restTemplate.postForEntity(
                    this.BOT_SERVER_API_HOST + "/api/v2/machine",
                    requestEntity,
                    Machine.class
            );
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Error creating machine.", e);
        }
        return null;
    }

    /**
     * Sends the changed machine with POST to a path holding its idMachine, so the DTO must carry
     * the id; a null id puts the text null in the path. Errors map as in newMachine.
     */
    public ResponseEntity<Machine> updateMachinne(final Machine dto, final LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Machine> requestEntity = new HttpEntity<>(dto, headers);
            return restTemplate.postForEntity(
                    this.BOT_SERVER_API_HOST + "/api/v2/machine/" + dto.getIdMachine(),
                    requestEntity,
                    Machine.class
            );
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Error updating machine.", e);
        }
        return null;
    }

    /**
     * Returns true once the DELETE completes without an exception. An error status gives false
     * without logging, so the caller cannot tell a missing machine from a refused request; other
     * failures are logged and also give false.
     */
    public boolean deleteMachine(final String idMachine, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity requestEntity = new HttpEntity(headers);
            restTemplate.exchange(
                    this.BOT_SERVER_API_HOST + "/api/v2/machine/" + idMachine,
                    HttpMethod.DELETE,
                    requestEntity,
                    String.class
            );
            return true;
        } catch (HttpStatusCodeException ignored) {
        } catch (final Exception e) {
            log.info("Error deleting machine.", e);
        }
        return false;
    }

    /**
     * Returns only the body, so a caller cannot tell an error status (ignored and not logged) from
     * a failure that was logged: both give null. A successful reply with no body also gives null.
     */
    public Machine getMachine(final String idMachine, final LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity requestEntity = new HttpEntity(headers);
            return restTemplate.exchange(
                    this.BOT_SERVER_API_HOST + "/api/v2/machine/" + idMachine,
                    HttpMethod.GET,
                    requestEntity,
                    Machine.class
            ).getBody();
        } catch (HttpStatusCodeException ignored) {
        } catch (final Exception e) {
            log.info("Error getting machine.", e);
        }
        return null;
    }

    /**
     * Fetches the machine's log as one String from the log path; an error status gives null
     * without logging, and other failures are logged and give null.
     */
    public String downloadLog(final String machineId, final LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            return restTemplate.exchange(
                    this.BOT_SERVER_API_HOST + "/api/v2/machine/log/" + machineId,
                    HttpMethod.GET,
                    new HttpEntity(headers),
                    String.class).getBody();
        } catch (HttpStatusCodeException ignored) {
        } catch (final Exception e) {
            log.info("Error downloading logs.", e);
        }
        return null;
    }


    /**
     * Sends the file as a multipart form with one part named file, by POST to the same log path
     * that downloadLog reads with GET. Unlike the methods above, it takes an OrganizationTokenDTO
     * and sends its access token.
     */
    public boolean uploadLog(final String machineId, File file, final OrganizationTokenDTO loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getAccessToken());
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // The resource is only opened when the request body is written, so a missing or
            // unreadable file fails at that point and, not being an error status, is logged and
            // gives false.
            FileSystemResource fileSystemResource = new FileSystemResource(file);
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", fileSystemResource);

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            final String serverUrl = this.BOT_SERVER_API_HOST + "/api/v2/machine/log/" + machineId;
            restTemplate.postForEntity(serverUrl, requestEntity, String.class);
            return true;
        } catch (HttpStatusCodeException ignored) {
        } catch (final Exception e) {
            log.info("Error uploading bot.", e);
        }
        return false;
    }

    /**
     * Posts the raw screenshot bytes as the whole request body, not as a multipart part; no
     * content type is set, so the byte-array converter chooses it.
     */
    public boolean uploadScreenshot(final String machineId, byte[] file, final OrganizationTokenDTO loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getAccessToken());

            HttpEntity<byte[]> requestEntity = new HttpEntity<>(file, headers);

            final String serverUrl = this.BOT_SERVER_API_HOST + "/api/v2/machine/screenshot/" + machineId;
            restTemplate.postForEntity(serverUrl, requestEntity, String.class);
            return true;
        } catch (HttpStatusCodeException ignored) {
        } catch (final Exception e) {
            log.info("Error uploading bot.", e);
        }
        return false;
    }
}
