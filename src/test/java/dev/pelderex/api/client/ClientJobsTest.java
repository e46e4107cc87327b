/*
 * Runs each service of the Maestro client against a MaestroStandIn configured from
 * stubs/maestro.properties and started once for the whole class. The @BeforeAll step signs in
 * twice, once by password and once by workspace key, and keeps both tokens in static fields that
 * every test reuses. Data created by one test, such as bots, activities, logs, machines and tasks,
 * stays on that shared server until @AfterAll stops it, so each test works on its own ids. The
 * login and deploy helpers build request objects and are also called from ClientRulesTest.
 */
package dev.pelderex.api.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.api.client.activity.Activity;
import dev.pelderex.api.client.activity.ActivityService;
import dev.pelderex.api.client.agent.AgentService;
import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.api.client.bot.DeployService;
import dev.pelderex.api.client.event.EventService;
import dev.pelderex.api.client.event.EventStudioDTO;
import dev.pelderex.api.client.log.Data;
import dev.pelderex.api.client.log.LogSchema;
import dev.pelderex.api.client.log.LogService;
import dev.pelderex.api.client.login.Login;
import dev.pelderex.api.client.login.LoginCookie;
import dev.pelderex.api.client.login.LoginEmail;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.api.client.login.organization.LoginOrganizationDTO;
import dev.pelderex.api.client.login.organization.LoginOrganizationService;
import dev.pelderex.api.client.login.organization.OrganizationTokenDTO;
import dev.pelderex.api.client.machine.Machine;
import dev.pelderex.api.client.machine.MachineService;
import dev.pelderex.api.client.task.Task;
import dev.pelderex.api.client.task.TaskService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import maestro.MaestroStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L1..L7: each service of the Maestro client against the stand-in (user of stubs/maestro.properties). */
class ClientJobsTest {

    /**
     * These are shared by all tests: the server, its base URL, and the two sign-ins made in start.
     */
    static MaestroStandIn maestro;
    static String host;
    static LoginToken token;
    static OrganizationTokenDTO orgToken;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed, so host is built afterwards from maestro.port() rather than from a
        // fixed number.
        maestro = MaestroStandIn.start(0, MaestroStandIn.settings(Path.of("stubs/maestro.properties")));
        host = "http://localhost:" + maestro.port();
        token = new LoginService(host).login(login("teste", "YOUR_PASSWORD")).getBody();
        LoginOrganizationDTO key = new LoginOrganizationDTO();
        key.setLogin("teste");
        key.setKey("YOUR_API_KEY");
        // orgToken comes from the workspace-key login. The downloads, run, machine uploads, the
        // waiting task and the queue use it, while the other calls use the password token.
        orgToken = new LoginOrganizationService(host).loginCookieCli(key).getBody();
    }

    @AfterAll
    static void stop() {
        maestro.stop();
    }

    /**
     * ClientRulesTest also calls this, to build a login with a wrong password.
     */
    static Login login(String name, String password) {
        Login l = new Login();
        l.setLogin(name);
        l.setPassword(password);
        return l;
    }

    /**
     * The release calls below pass a null technology.
     */
    static Deploy deploy(String botId, String version, String technology) {
        Deploy d = new Deploy();
        d.setBotId(botId);
        d.setVersion(version);
        d.setTechnology(technology);
        return d;
    }

    @Test
    void l1Logins() {
        LoginService service = new LoginService(host);
        assertEquals("teste", token.getOrganizationLabel());
        assertNotNull(token.getCookie());
        LoginEmail email = new LoginEmail();
        email.setEmail("user@mail.example");
        email.setPassword("YOUR_PASSWORD");
        // The same email credentials go through both the studio and the CLI endpoints, which gives
        // two separate sessions.
        LoginToken studio = service.loginStudio(email).getBody(), cli = service.loginCli(email).getBody();
        assertNotNull(studio.getToken());
        assertNotNull(cli.getToken());

        // the cookie gives a new session with a new cookie, which works in turn
        LoginToken byCookie = service.loginCookie(new LoginCookie(studio.getCookie())).getBody();
        assertNotEquals(studio.getToken(), byCookie.getToken());
        assertNotNull(service.loginCookieCli(new LoginCookie(byCookie.getCookie())).getBody().getToken());

        // workspace key login
        assertEquals("teste", orgToken.getOrganizationLabel());
        assertNotNull(orgToken.getAccessToken());

        // after logout the token is refused
        DeployService deploys = new DeployService(host);
        // The listBot call returns 200 before logout, so the 401 after it comes from the logout
        // alone.
        assertEquals(200, deploys.listBot(cli, null).getStatusCode().value());
        // Only the separate cli session is logged out, so the static token that the other tests
        // use is left signed in.
        service.logout(cli);
        assertEquals(401, deploys.listBot(cli, null).getStatusCode().value());
    }

    @Test
    void l2Bots() throws Exception {
        DeployService service = new DeployService(host);
        // The ids bot2 and bot2b belong to this test alone, so they do not clash with data from
        // the others on the shared server.
        assertEquals("bot2", service.newDeploy(deploy("bot2", "1.0", "JAVA"), token).getBody().getBotId());
        service.newDeploy(deploy("bot2b", "1.0", "JAVA"), token);
        // Filtering by "bot2" yields one entry even though bot2b exists, so the filter does not
        // match by prefix.
        assertEquals(1, service.listBot(token, "bot2").getBody().length);
        assertTrue(Arrays.stream(service.listAllBots(token, null).getBody()).anyMatch(d -> d.getBotId().equals("bot2b")));
        // updateBot changes the technology of the existing 1.0 version, and getDeploy then reads
        // that change back.
        assertEquals("PYTHON", service.updateBot(deploy("bot2", "1.0", "PYTHON"), token).getBody().getTechnology());
        assertEquals("PYTHON", service.getDeploy("bot2", "1.0", token).getBody().getTechnology());

        File file = dir.resolve("bot2.zip").toFile();
        Files.write(file.toPath(), "zip bytes".getBytes(UTF_8));
        // The upload uses the password token and the download uses the organization token, and the
        // bytes must come back unchanged.
        assertTrue(service.uploadBot("bot2", "1.0", file, token));
        assertEquals("zip bytes", new String(service.downloadBotFile("bot2", "1.0", "bot2.zip", orgToken), UTF_8));

        // run: the released version of the activity's agent
        assertEquals(200, service.releaseBot(deploy("bot2", "1.0", null), token).getStatusCode().value());
        Activity activity = new Activity();
        activity.setAgentId("bot2");
        // act2 is linked to agent bot2, which is how run finds the bot and the version just
        // released.
        new ActivityService(host).updateActivity("act2", activity, token);
        Deploy run = service.run("act2", orgToken).getBody();
        assertEquals("bot2", run.getBotId());
        assertEquals("1.0", run.getVersion());
    }

    @Test
    void l3ActivitiesAndAgents() {
        ActivityService service = new ActivityService(host);
        Activity activity = new Activity();
        activity.setName("Invoices");
        // The six-field cron string must be stored and returned exactly as given.
        activity.setCron("0 0 0 1 * *");
        // The label returned is the id from the path, act3, not the name Invoices.
        assertEquals("act3", service.updateActivity("act3", activity, token).getBody().getLabel());
        Activity stored = service.getActivity("act3", token).getBody();
        assertEquals("Invoices", stored.getName());
        assertEquals("0 0 0 1 * *", stored.getCron());

        DeployService deploys = new DeployService(host);
        deploys.newDeploy(deploy("bot3", "2.0", "JAVA"), token);
        deploys.releaseBot(deploy("bot3", "2.0", null), token);
        // getAgent takes the organization label and the bot id but no token, and its release
        // version follows the releaseBot call just above.
        var agent = new AgentService(host).getAgent("teste", "bot3").getBody();
        assertEquals("2.0", agent.getReleaseVersion());
        assertNotNull(agent.getId());
    }

    @Test
    void l4StudioEvents() {
        EventStudioDTO event = new EventStudioDTO();
        event.setType("CLICK");
        event.setSource("STUDIO");
        event.setParams(Map.of("k", "v"));
        EventStudioDTO stored = new EventService(host).newEventStudio(event, token).getBody();
        assertEquals("CLICK", stored.getType());
        // The params map has to survive the round trip intact.
        assertEquals(Map.of("k", "v"), stored.getParams());
    }

    @Test
    void l5Logs() {
        LogService service = new LogService(host);
        LogSchema schema = new LogSchema();
        schema.setActivityLabel("log5");
        LogSchema created = service.createOnApi(schema, token);
        // The created schema takes its id from the activity label.
        assertEquals("log5", created.getId());
        assertEquals("log5", service.getLog(created, token).getActivityLabel());

        // The entry is sent as a raw JSON string, and its keys become the columns read back below.
        service.addLogEntry("log5", "{\"item\": \"ok\"}", token);
        Data[] entries = service.getLogEntries("log5", token, null);
        assertEquals(1, entries.length);
        assertEquals("ok", entries[0].getColumns().get("item"));
        String csv = new String(service.downloadLog("log5", token, 30), UTF_8);
        // The CSV has a date column before item, and the single entry's row ends in ",ok".
        assertTrue(csv.startsWith("date,item\n") && csv.trim().endsWith(",ok"), csv);

        assertTrue(service.delete("log5", token));
        // After delete, getLog returns null instead of throwing.
        assertNull(service.getLog(created, token));
    }

    @Test
    void l6Machines() throws Exception {
        MachineService service = new MachineService(host);
        Machine machine = new Machine();
        machine.setIdMachine("vm6");
        machine.setName("VM six");
        assertEquals("vm6", service.newMachine(machine, token).getBody().getIdMachine());
        Machine change = new Machine();
        change.setIdMachine("vm6");
        change.setStatus("ONLINE");
        // The update carries only the id and status, yet the returned machine keeps the name set
        // at creation, so the update merges fields rather than replacing them.
        assertEquals("VM six", service.updateMachinne(change, token).getBody().getName());
        assertEquals("ONLINE", service.getMachine("vm6", token).getStatus());

        File log = dir.resolve("vm6.log").toFile();
        Files.write(log.toPath(), "line 1\n".getBytes(UTF_8));
        assertTrue(service.uploadLog("vm6", log, orgToken));
        // The log uploaded with the organization token is read back as text with the password
        // token.
        assertEquals("line 1\n", service.downloadLog("vm6", token));
        assertTrue(service.uploadScreenshot("vm6", new byte[] { 1, 2 }, orgToken));

        assertTrue(service.deleteMachine("vm6", token));
        // Once the machine is deleted, getMachine returns null.
        assertNull(service.getMachine("vm6", token));
    }

    @Test
    void l7Tasks() throws Exception {
        TaskService service = new TaskService(host);
        Task task = new Task();
        task.setActivityLabel("act7");
        task.setTest(false);
        // The stored task replaces the local one so that it carries the id the server assigned,
        // which updateTask needs.
        task = service.createTask(task, token).getBody();
        task.setState("CANCELED");
        assertEquals("CANCELED", service.updateTask(task, token).getBody().getState());
        assertEquals("act7", service.getTask(task.getId(), token).getBody().getActivityLabel());

        // the queue hands out the oldest waiting task (the canceled one is not waiting)
        Task waiting = new Task();
        waiting.setActivityLabel("act7b");
        // This task is created with the organization token, and its id is the one the queue must
        // hand out.
        Integer id = service.createTask(waiting, orgToken).getBody().getId();
        // Asking on behalf of vm7 both returns the task and moves it to RUNNING.
        Task next = service.getTaskFromQueue("vm7", orgToken).getBody();
        assertEquals(id, next.getId());
        assertEquals("RUNNING", next.getState());
    }
}
