/*
 * Fetches one agent record from the bot server by label, sending the organization as a header.
 * Unlike the activity and deploy calls, it sends no token header.
 */
package dev.pelderex.api.client.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class AgentService {
    private static final Logger log = LoggerFactory.getLogger(AgentService.class);
    private String BOT_SERVER_API_HOST;

    public AgentService(String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * An HTTP error status is returned as an empty response with the same status. Any other
     * failure is logged and gives null, so callers must handle both outcomes.
     */
    public ResponseEntity<AgentDTO> getAgent(String organization, String label) {
        try {
            RestTemplate restTemplate = new RestTemplate();

            // Cabeçalho personalizado
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", organization);

            // Adicione o header ao request de requisicao
            return restTemplate.exchange(BOT_SERVER_API_HOST + "/api/v2/agent/" + label, HttpMethod.GET,
                new HttpEntity<>(headers), AgentDTO.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (Exception e) {
            log.info("Error getting agent.", e);
            return null;
        }
    }
}
