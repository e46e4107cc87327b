/*
 * Checks how the client's services report failure. Against a MaestroStandIn, each call with bad
 * credentials returns a 4xx response without a body. Against a port where nothing listens, each
 * call returns null. getTaskFromQueue throws UnauthorizedException on 401 instead. calls builds
 * one response per service, so the same list can be run against both hosts.
 */
package dev.pelderex.api.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.api.client.activity.Activity;
import dev.pelderex.api.client.activity.ActivityService;
import dev.pelderex.api.client.agent.AgentService;
import dev.pelderex.api.client.bot.DeployService;
import dev.pelderex.api.client.event.EventService;
import dev.pelderex.api.client.event.EventStudioDTO;
import dev.pelderex.api.client.exception.UnauthorizedException;
import dev.pelderex.api.client.login.LoginCookie;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.api.client.login.organization.LoginOrganizationDTO;
import dev.pelderex.api.client.login.organization.LoginOrganizationService;
import dev.pelderex.api.client.machine.Machine;
import dev.pelderex.api.client.machine.MachineService;
import dev.pelderex.api.client.task.Task;
import dev.pelderex.api.client.task.TaskService;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** The client's error rules: an error status gives a bodyless response, no server gives null, 401 on the queue throws. */
class ClientRulesTest {

    /** Every ResponseEntity call of the services, with a token the server does not know. */
    static List<ResponseEntity<?>> calls(String host) {
        // The token keeps the real organization label but has an unknown token value, so only the
        // token itself is refused.
        LoginToken token = new LoginToken();
        token.setOrganizationLabel("teste");
        token.setToken("expired");
        LoginOrganizationDTO key = new LoginOrganizationDTO();
        key.setLogin("teste");
        key.setKey("wrong");
        // The order of this list matters, because index 6 is getAgent, whose exact status is
        // checked separately.
        return Arrays.asList( // List.of refuses the nulls
            new LoginService(host).login(ClientJobsTest.login("teste", "wrong")),
            new LoginService(host).loginCookie(new LoginCookie("unknown")),
            new LoginOrganizationService(host).loginCookieCli(key),
            new DeployService(host).newDeploy(ClientJobsTest.deploy("b", "1.0", "JAVA"), token),
            new DeployService(host).listAllBots(token, null),
            new ActivityService(host).updateActivity("a", new Activity(), token),
            new AgentService(host).getAgent("teste", "none"),
            new EventService(host).newEventStudio(new EventStudioDTO(), token),
            new MachineService(host).newMachine(new Machine(), token),
            new TaskService(host).createTask(new Task(), token));
    }

    @Test
    void errorStatusIsBodylessAndNoServerIsNull() throws Exception {
        // The server is stopped in finally, and the answers are checked only afterwards, so a
        // failed assertion never leaves it running.
        MaestroStandIn maestro = MaestroStandIn.start(0, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
        List<ResponseEntity<?>> answers;
        try {
            answers = calls("http://localhost:" + maestro.port());
        } finally {
            maestro.stop();
        }
        for (ResponseEntity<?> r : answers) {
            // Any 4xx code passes here, and only getAgent's code is pinned below.
            assertTrue(r.getStatusCode().is4xxClientError(), r.toString());
            assertFalse(r.hasBody(), r.toString());
        }
        assertEquals(404, answers.get(6).getStatusCode().value()); // getAgent sends no token: an unknown agent

        // Binding port 0 and closing the socket at once gives a port that was free a moment ago,
        // so the calls below find no server.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // With no server listening, each service returns null rather than a response or an
        // exception.
        calls("http://localhost:" + port).forEach(r -> assertNull(r));
    }

    @Test
    void queueUnauthorizedThrows() throws Exception {
        MaestroStandIn maestro = MaestroStandIn.start(0, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
        try {
            LoginToken token = new LoginToken();
            token.setOrganizationLabel("teste");
            token.setToken("expired");
            TaskService service = new TaskService("http://localhost:" + maestro.port());
            // Unlike the ResponseEntity calls, the queue call raises an exception on 401.
            assertThrows(UnauthorizedException.class, () -> service.getTaskFromQueue("vm", token));
        } finally {
            maestro.stop();
        }
    }
}
