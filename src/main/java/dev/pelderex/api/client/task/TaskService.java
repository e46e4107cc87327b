/*
 * Client for the task resource: it creates, updates and fetches a task by id, and asks the queue
 * for a task for a given machine. Every call takes any GetToken, so an OrganizationTokenDTO from
 * login can be passed straight in, and sends its label and returnToken value as headers on a new
 * RestTemplate. Error statuses come back as empty responses with that status and other failures
 * are logged and give null; only the queue call treats 401 differently, by throwing.
 */
package dev.pelderex.api.client.task;

import dev.pelderex.api.client.exception.UnauthorizedException;
import dev.pelderex.api.client.login.GetToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class TaskService {
    private static final Logger log = LoggerFactory.getLogger(TaskService.class);
    private String BOT_SERVER_API_HOST;

    public TaskService(final String host) {
        this.BOT_SERVER_API_HOST = host;
    }

    /**
     * The path carries no id; the returned entity holds the server's copy of the task.
     */
    public ResponseEntity<Task> createTask(final Task dto, final GetToken loginToken) {
       try {
           RestTemplate restTemplate = new RestTemplate();
           HttpHeaders headers = new HttpHeaders();
           headers.add("organization", loginToken.getOrganizationLabel());
           headers.add("token", loginToken.returnToken());

           HttpEntity<Task> requestEntity = new HttpEntity<>(dto, headers);
           return restTemplate.postForEntity(
                   this.BOT_SERVER_API_HOST + "/api/v2/task",
                   requestEntity,
                   Task.class
           );
       } catch (HttpStatusCodeException e) {
           return ResponseEntity.status(e.getStatusCode()).build();
       } catch (final Exception e) {
           log.info("Error creating task", e);
       }
       return null;
    }

    /**
     * Updates by POST to a path built from dto.getId(), so the id must be set; a null id puts the
     * text null in the path.
     */
    public ResponseEntity<Task> updateTask(final Task dto, final GetToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.returnToken());

            HttpEntity<Task> requestEntity = new HttpEntity<>(dto, headers);
            return restTemplate.postForEntity(
                    this.BOT_SERVER_API_HOST + "/api/v2/task/" + dto.getId(),
                    requestEntity,
                    Task.class
            );
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Error updating task", e);
        }
        return null;
    }

    /**
     * Unlike MachineService.getMachine, this returns the whole ResponseEntity, so the caller can
     * read the status of an error reply instead of only getting null.
     */
    public ResponseEntity<Task> getTask(final Integer taskId, final GetToken loginToken) {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.returnToken());

            return restTemplate.exchange(
                    this.BOT_SERVER_API_HOST + "/api/v2/task/" + taskId,
                    HttpMethod.GET,
                    new HttpEntity(headers),
                    Task.class
            );
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Error getting task", e);
        }
        return null;
    }

    /**
     * Asks the queue for a task for machineId, which is concatenated into the query string as
     * given. A 401 is raised as UnauthorizedException, so the caller must handle it; any other
     * error status becomes an empty response.
     */
    public ResponseEntity<Task> getTaskFromQueue(final String machineId, final GetToken loginToken) throws UnauthorizedException {
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.add("organization", loginToken.getOrganizationLabel());
            headers.add("token", loginToken.returnToken());

            return restTemplate.exchange(
                    this.BOT_SERVER_API_HOST + "/api/v2/task/queue?machineId=" + machineId,
                    HttpMethod.GET,
                    new HttpEntity(headers),
                    Task.class
            );
        } catch (HttpStatusCodeException e) {
            // Only 401 becomes an exception; 403 and every other status fall through to the empty
            // response below.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                throw new UnauthorizedException();
            }
            return ResponseEntity.status(e.getStatusCode()).build();
        } catch (final Exception e) {
            log.info("Error getting task", e);
        }
        return null;
    }
}
