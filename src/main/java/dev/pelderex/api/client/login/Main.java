/*
 * Runnable example of the client. main signs in through loginStudio, prints the access token and
 * logs out, and stops with an error message and exit status 1 when sign-in fails. The private test
 * methods drive the log, task, machine, activity and organization-login services with a token,
 * showing the order their calls take.
 */
package dev.pelderex.api.client.login;

import dev.pelderex.api.client.activity.Activity;
import dev.pelderex.api.client.activity.ActivityService;
import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.api.client.bot.DeployService;
import dev.pelderex.api.client.log.Data;
import dev.pelderex.api.client.log.LogSchema;
import dev.pelderex.api.client.log.LogService;
import dev.pelderex.api.client.login.organization.LoginOrganizationDTO;
import dev.pelderex.api.client.login.organization.LoginOrganizationService;
import dev.pelderex.api.client.login.organization.OrganizationTokenDTO;
import dev.pelderex.api.client.machine.Machine;
import dev.pelderex.api.client.machine.MachineService;
import dev.pelderex.api.client.task.Task;
import dev.pelderex.api.client.task.TaskService;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ResponseEntity;

public class Main {

    /**
     * Base URL passed to every service constructor in this class; the services append their
     * /api/v2 paths to it.
     */
    private static String serverUrl = "https://server.example";

    public static void main(String[] args) {
        LoginEmail login = new LoginEmail();
        login.setPassword("YOUR_PASSWORD");
        login.setEmail("user@mail.example");
        LoginService loginService = new LoginService(serverUrl);
        // loginStudio returns null on transport errors and a bodyless response on error statuses;
        // either ends the example with a message and exit status 1.
        ResponseEntity<LoginToken> response = loginService.loginStudio(login);
        if (response == null || response.getBody() == null) {
            System.err.println("Login failed: " + (response == null ? "server unreachable" : response.getStatusCode()));
            System.exit(1);
        }
        LoginToken token = response.getBody();
        // Reached only with a non-null body, because System.exit in the failure branch does not
        // return.
        System.out.println(token.getToken());
        // Sends a DELETE with this token's headers; logout returns nothing, so the example
        // continues the same way whether or not it succeeds.
        loginService.logout(token);
    }

    /**
     * Signs in with an organization login and key, then passes the returned organization token to
     * a screenshot upload and a task queue read. It calls getBody on the login response directly,
     * so it needs a non-null response.
     */
    private static void testRunner() {
        LoginOrganizationDTO loginOrganizationDTO = new LoginOrganizationDTO();
        loginOrganizationDTO.setLogin("teste");
        loginOrganizationDTO.setKey("YOUR_API_KEY");
        LoginOrganizationService service = new LoginOrganizationService(serverUrl);
        OrganizationTokenDTO token = service.loginCookieCli(loginOrganizationDTO).getBody();

        MachineService machineService = new MachineService(serverUrl);
        machineService.uploadScreenshot("vm01", "teste".getBytes(), token);

        TaskService taskService = new TaskService(serverUrl);
        try {
            Task body = taskService.getTaskFromQueue("machineID", token).getBody();

        } catch (Exception e) {

        }
    }

    private static void testDeploy(LoginToken token) {
        new DeployService(serverUrl);
        Deploy deploy = new Deploy();
        deploy.setBotId("teste250");
        deploy.setFile("teste");
        deploy.setOrganization("teste");
        deploy.setTechnology("JAVA");
        deploy.setVersion("2.0");
        System.out.println("list");
        token.setOrganizationLabel("teste");
    }

    /**
     * Reads activity aaaa and prints its label, then sends the locally built activity as the
     * update for that label; act and its body must be non-null for the print to work.
     */
    private static void testActivity(LoginToken token) {
        ActivityService activityService = new ActivityService(serverUrl);
        Activity activity = new Activity();
        activity.setName("aaaa");
        activity.setCron("0 0 0 1 * *");
        ResponseEntity<Activity> act = activityService.getActivity("aaaa", token);
        System.out.println(act.getBody().getLabel());
        activityService.updateActivity("aaaa", activity, token);
    }

    /**
     * Walks a log through its life in order: create the schema, append a JSON entry, list the
     * entries, download them as CSV, then delete by activity label. Each lookup uses the same
     * label string, teste. entries[0] needs at least one entry to come back, and csv must be
     * non-null before decoding.
     */
    private static void testLog(LoginToken token) {
        LogSchema log = new LogSchema();
        log.setActivityLabel("teste");
        LogService service = new LogService(serverUrl);
        service.createOnApi(log, token);
        service.addLogEntry("teste", "{\"teste\": \"ddas\"}", token);
        Data[] entries = service.getLogEntries(log.getActivityLabel(), token, 30);
        System.out.println(entries[0].getColumns());
        byte[] csv = service.downloadLog("teste", token, 30);
        System.out.println(new String(csv, StandardCharsets.UTF_8));
        service.delete(log.getActivityLabel(), token);
    }

    /**
     * Creates a task for activity aaaa, then reuses the server's returned copy to send two state
     * changes in order, CANCELED and then START, each as a full update.
     */
    private static void testTask(LoginToken token) {
        TaskService taskService = new TaskService(serverUrl);
        Task task = new Task();
        task.setActivityLabel("aaaa");
        task.setTest(false);
        task = taskService.createTask(task, token).getBody();

        task.setState("CANCELED");
        taskService.updateTask(task, token);
        task.setState("START");
        taskService.updateTask(task, token);
    }

    /**
     * Registers one machine, switches the token's organization label to teste before the remaining
     * calls, prints the log for VM_TEST_01, then updates a second machine and deletes it by its
     * id.
     */
    private static void testMachine(LoginToken token) {
        Machine machine = new Machine();
        machine.setIdMachine("new-machine-4");
        machine.setName("new-machine-3");
        machine.setLog("new-machine-3");
        MachineService machineService = new MachineService(serverUrl);
        machineService.newMachine(machine, token);
        token.setOrganizationLabel("teste");
        System.out.println(machineService.downloadLog("VM_TEST_01", token));
        Machine machine2 = new Machine();
        machine2.setIdMachine("new-machine-2");
        machine2.setRemoteAccess("new-machine-3");
        machine2.setLog("new-machine-4");
        machineService.updateMachinne(machine2, token);
        machineService.deleteMachine(machine2.getIdMachine(), token);
    }
}
