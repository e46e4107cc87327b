/*
 * Static actions for running the current project's build script and for talking to the bot server
 * through DeployService. build starts the script as a separate process; when it cannot, it returns
 * null and leaves the reason in BUILD_ERROR. The server calls take the token from LoggedUserInfo
 * and the address from ServerController. Each one returns a message string, or the server's array
 * in the case of listBots. On a 401 they start a new login through App and stop.
 */
package dev.pelderex.botstudio.controller;

import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.api.client.bot.DeployService;
import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.botstudio.App;
import dev.pelderex.botstudio.model.LoggedUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.ResponseEntity;

public class CLIControler {

	/**
	 * Written by build only when it returns null and never cleared on success, so it is meaningful
	 * only right after a null return.
	 */
	public static String BUILD_ERROR;

	/**
	 * Returns the started Process without waiting for it, so the script's output and exit status
	 * are read from that Process.
	 */
	public static Process build() {
		File projectFolder = PropertiesController.gi().getCurrentProject().getProjectFile();
		if (projectFolder.exists()) {
			String buildFileName = "build.bat";
			// Any os.name without "windows", such as "Linux" or "Mac OS X", selects build.sh.
			if(!System.getProperty("os.name").toLowerCase().contains("windows")) {
				buildFileName = "build.sh";
			}
			File fileBuild = new File(projectFolder.getAbsolutePath() + "/" + buildFileName);
			if (fileBuild.exists()) {
				Runtime rt = Runtime.getRuntime();
				System.out.println(fileBuild.getAbsolutePath());
				try {
					// The one-element array runs the path as a single argument, so spaces in it
					// are kept, and the script's folder becomes the working directory.
					return rt.exec(new String[] { fileBuild.getAbsolutePath() }, null, fileBuild.getParentFile());
				} catch (IOException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					BUILD_ERROR = sw.toString();
					return null;
				}
			} else {
				// file not found
				BUILD_ERROR = "Error: The project doesn't have a build file(.bat -> windows, .sh -> unix) inside the project.";
				return null;
			}
		} else {
			// Project folder not found.
			BUILD_ERROR = "Error: Doesn't currently have any project loaded in Studio";
			
			return null;
		}
	
		
	}

	/**
	 * Creates the deploy record first and uploads the file only afterwards. Failures are appended
	 * to a common header: for a missing file with bot "b1" and version "1.0", the result is "Error
	 * while deploying b1 version 1.0:\nFile don't exist."
	 */
	public static String deploy(File file, String botId, String version, String technology) {
		LoginToken token = LoggedUserInfo.token;
		String status;
		if (token != null) {
			if (file.exists()) {
				Deploy deploy = new Deploy();
				deploy.setBotId(botId);
				deploy.setVersion(version);
				deploy.setTechnology(technology);
				// The organization comes from the login token, not from the caller.
				deploy.setOrganization(token.getOrganizationLabel());
				try {
					DeployService deployService = new DeployService(ServerController.getServer());
					ResponseEntity<Deploy> response = deployService.newDeploy(deploy, token);
					// A 401 returns early without the error header, after a new login has been
					// started.
					if (response.getStatusCodeValue() == 401) {
						new App().reLogin();
						return "Can't reach " + ServerController.getServer() + ", token expired.";
					}
					// A 409 means this version of the bot is already on the server: nothing is
					// uploaded. Otherwise the upload runs after the record call.
					if (response.getStatusCodeValue() == 409) {
						status = "Bot already exists in " + ServerController.getServer();
					} else if (deployService.uploadBot(botId, version, file, token)) {
						return botId + " version " + version + " was deployed Successful!";
					} else {
						status = "Error: the file could not be uploaded to " + ServerController.getServer();
					}
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					status = "Error: " + sw.toString();
				}
			} else {
				status = "File don't exist.";
			}
		} else {
			status = "Invalid Login. Check your credentials.";
		}

		return "Error while deploying " + botId + " version " + version + ":\n" + status;
	}

	/**
	 * Any response other than 401 yields the success message; only an exception or a missing token
	 * yields the error text.
	 */
	public static String release(String botId, String version) {
		LoginToken token = LoggedUserInfo.token;
		String status;
		if (token != null) {
			try {
				Deploy deploy = new Deploy();
				deploy.setVersion(version);
				deploy.setBotId(botId);
				DeployService deployService = new DeployService(ServerController.getServer());
				ResponseEntity<Deploy> response = deployService.releaseBot(deploy, token);
				if (response.getStatusCodeValue() == 401) {
					new App().reLogin();
					return "Can't reach " + ServerController.getServer() + ", token expired.";
				}
				return deploy.getBotId() + " version " + deploy.getVersion() + " was released Successful!";
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				status = "Error: " + sw.toString();
			}
		} else {
			status = "Invalid Login. Check your credentials.";
		}

		return "Error while releasing " + botId + " version " + version + ":\n" + status;
	}

	/**
	 * Follows the same steps as deploy but through updateBot and without a 409 branch, so the
	 * upload runs after every non-401 response.
	 */
	public static String update(File file, String botId, String version, String technology) {
		LoginToken token = LoggedUserInfo.token;
		String status;
		if (token != null) {
			if (file.exists()) {
				Deploy deploy = new Deploy();
				deploy.setBotId(botId);
				deploy.setVersion(version);
				deploy.setTechnology(technology);
				deploy.setOrganization(token.getOrganizationLabel());
				try {
					DeployService deployService = new DeployService(ServerController.getServer());
					ResponseEntity<Deploy> response = deployService.updateBot(deploy, token);
					if (response.getStatusCodeValue() == 401) {
						new App().reLogin();
						return "Can't reach " + ServerController.getServer() + ", token expired.";
					}

					if (deployService.uploadBot(botId, version, file, token))
						return botId + " version " + version + " was updated Successfull!";
					status = "Error: the file could not be uploaded to " + ServerController.getServer();
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					status = "Error: " + sw.toString();
				}
			} else {
				status = "File don't exist.";
			}
		} else {
			status = "Invalid Login. Check your credentials.";
		}

		return "Error while updating " + botId + " version " + version + ":\n" + status;

	}

	/**
	 * Returns the server's array for botId, or null when no token is held or the server answers
	 * 401.
	 */
	public static Deploy[] listBots(String botId) {
		LoginToken token = LoggedUserInfo.token;
		if (token != null) {
			DeployService deployService = new DeployService(ServerController.getServer());
			ResponseEntity<Deploy[]> response = deployService.listAllBots(token, botId);
			if (response.getStatusCodeValue() == 401) {
				new App().reLogin();
				return null;
			}
			return response.getBody();
		}
		return null;

	}

}
