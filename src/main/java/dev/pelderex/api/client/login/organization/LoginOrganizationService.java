/*
 * Logs a CLI user in to a workspace by posting the login DTO to the server and returning the token
 * response. Only the host prefix is kept between calls; each request builds a fresh RestTemplate.
 */
package dev.pelderex.api.client.login.organization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * These endpoints are specific for Cli login.
 */
public class LoginOrganizationService {
    private static final Logger log = LoggerFactory.getLogger(LoginOrganizationService.class);
    private String BOT_SERVER_API_HOST;

    public LoginOrganizationService(final String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    public ResponseEntity<OrganizationTokenDTO> loginCookieCli(final LoginOrganizationDTO loginDTO) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            // The organization header gets a fixed value here; no label from the caller is sent.
            headers.add("organization", "no-org");

            HttpEntity<LoginOrganizationDTO> requestEntity = new HttpEntity<>(loginDTO, headers);
            return restTemplate.postForEntity(
                    this.BOT_SERVER_API_HOST + "/api/v2/workspace/login",
                    requestEntity,
                    OrganizationTokenDTO.class
            );
        } catch (HttpStatusCodeException e) {
            // A 4xx or 5xx reply becomes an empty response with that status; any other failure is
            // logged and the method returns null, so callers must check for both.
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Login error.", e);
        }
        return null;
    }
}
