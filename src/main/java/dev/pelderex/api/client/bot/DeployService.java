/*
 * Client for the bot server's deployment endpoints: it creates, updates, releases, lists and
 * fetches Deploy records, triggers a run for an activity, and uploads and downloads a bot's file.
 * Every method builds a fresh RestTemplate against the host given to the constructor and sends
 * organization and token headers. Most take them from a LoginToken, while run and downloadBotFile
 * use an OrganizationTokenDTO and its access token. HTTP error statuses come back as an empty
 * response with that status, or as false and null for upload and download. Other failures are
 * logged and give null or false.
 */
package dev.pelderex.api.client.bot;

import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.api.client.login.organization.OrganizationTokenDTO;

import java.io.File;
import java.net.URI;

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
import org.springframework.web.util.UriComponentsBuilder;

public class DeployService {
    private static final Logger log = LoggerFactory.getLogger(DeployService.class);
    private String BOT_SERVER_API_HOST;

    public DeployService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * Posts the record to /api/v2/bot and returns the server's Deploy. An HTTP error status is
     * passed back as an empty response with that status; any other failure is logged and yields
     * null.
     */
    public ResponseEntity<Deploy> newDeploy(Deploy dto, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Deploy> requestEntity = new HttpEntity<>(dto, headers);

            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/bot", requestEntity, Deploy.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error deploying new bot.", e);
            return null;
        }
    }

    /**
     * botId is optional: null lists without a filter, while botId b1 yields the URL
     * host/api/v2/bot?botId=b1, with the value appended as given.
     */
    public ResponseEntity<Deploy[]> listBot(LoginToken loginToken, String botId) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            String url = BOT_SERVER_API_HOST + "/api/v2/bot";
            if (botId != null)
                url += "?botId=" + botId;

            return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Deploy[].class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error listing bots.", e);
            return null;
        }
    }

    /**
     * Same request and error handling as listBot, but against the /api/v2/bot/all path.
     */
    public ResponseEntity<Deploy[]> listAllBots(LoginToken loginToken, String botId) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            String url = BOT_SERVER_API_HOST + "/api/v2/bot/all";
            if (botId != null)
                url += "?botId=" + botId;

            return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Deploy[].class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error listing bots.", e);
            return null;
        }
    }

    /**
     * Posts the whole record to /api/v2/bot/update. It has the same shape as newDeploy and
     * releaseBot, which differ only in path.
     */
    public ResponseEntity<Deploy> updateBot(Deploy dto, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Deploy> requestEntity = new HttpEntity<>(dto, headers);

            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/bot/update", requestEntity,
                Deploy.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error updating bot.", e);
            return null;
        }
    }

    /**
     * Posts to /api/v2/bot/release; the response body is read back as a Deploy.
     */
    public ResponseEntity<Deploy> releaseBot(Deploy dto, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());

            HttpEntity<Deploy> requestEntity = new HttpEntity<>(dto, headers);

            return restTemplate.postForEntity(BOT_SERVER_API_HOST + "/api/v2/bot/release", requestEntity,
                Deploy.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error releasing bot.", e);
            return null;
        }
    }

    /**
     * Both ids go into the path, so botId b1 and version 2 request host/api/v2/bot/b1/version/2.
     */
    public ResponseEntity<Deploy> getDeploy(String botId, String botVersion, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            return restTemplate.exchange(
                BOT_SERVER_API_HOST + "/api/v2/bot/" + botId + "/version/" + botVersion, HttpMethod.GET,
                new HttpEntity<>(headers), Deploy.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error getting bot.", e);
            return null;
        }
    }

    /**
     * Calls the run endpoint with the activity label as a query value. It authenticates with the
     * OrganizationTokenDTO's access token rather than a LoginToken.
     */
    public ResponseEntity<Deploy> run(String activityLabel, OrganizationTokenDTO loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getAccessToken());

            return restTemplate.exchange(
                BOT_SERVER_API_HOST + "/api/v2/bot/run?activityLabel=" + activityLabel, HttpMethod.GET,
                new HttpEntity<>(headers), Deploy.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error getting bot.", e);
            return null;
        }
    }

    /**
     * Sends the file as multipart form data and reports the outcome as a boolean: true only when
     * the post completes without an exception. An HTTP error status returns false without logging;
     * other failures are logged and also return false.
     */
    public boolean uploadBot(String botId, String version, File file, LoginToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getToken());
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // The resource reads the file only when the request body is written, so a missing file
            // fails during the post and is caught by the general handler.
            FileSystemResource fileSystemResource = new FileSystemResource(file);

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            // The single form part is named file, and that part name is what the upload endpoint
            // receives.
            body.add("file", fileSystemResource);

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            String serverUrl = BOT_SERVER_API_HOST + "/api/v2/bot/upload/" + botId + "/version/" + version;

            // The response body is read as a String only to complete the call and is then
            // discarded.
            restTemplate.postForEntity(serverUrl, requestEntity, String.class);
            return true;
        } catch (HttpStatusCodeException ignore) {
        } catch (Exception e) {
            log.info("Error uploading bot.", e);
        }
        return false;
    }

    /**
     * Returns the raw bytes of one file from a deploy version. It returns null on an HTTP error
     * status, which is not logged, or on any other failure, which is logged.
     */
    public byte[] downloadBotFile(String idDeploy, String version, String fileName,
        OrganizationTokenDTO loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            // fileName is expanded into a URI template variable after encode(), so characters such
            // as & and + are percent-encoded. Because a URI object is passed to exchange,
            // RestTemplate uses it as built and does not expand it again.
            final URI uri = UriComponentsBuilder
                .fromUriString(
                    BOT_SERVER_API_HOST + "/api/v2/bot/" + idDeploy + "/version/" + version + "/download")
                .queryParam("fileName", "{fileName}").encode().buildAndExpand(fileName).toUri();

            // Authenticated with the OrganizationTokenDTO's access token, as in run.
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.getAccessToken());

            // getBody can also be null when the server answers without a body, so null alone does
            // not mean the call failed.
            return restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), byte[].class)
                .getBody();
        } catch (HttpStatusCodeException ignore) {
        } catch (Exception e) {
            log.info("Error downloading logs.", e);
        }

        return null;
    }
}
