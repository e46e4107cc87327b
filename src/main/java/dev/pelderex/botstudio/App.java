/*
 * Starts the studio: resources are loaded, the command-line arguments are checked, and only if
 * they allow it is a login tried. The login first reuses the cookie stored in the .cookie file of
 * the configuration folder. On success the cookie from the server replaces the stored one, the
 * user info is initialized and the studio starts; otherwise the login form is created. reLogin
 * repeats the same cookie-then-form sequence.
 */
package dev.pelderex.botstudio;

import dev.pelderex.api.client.login.LoginCookie;
import dev.pelderex.api.client.login.LoginService;
import dev.pelderex.api.client.login.LoginToken;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.controller.SnapshotController;
import dev.pelderex.botstudio.model.LoggedUserInfo;
import dev.pelderex.botstudio.ui.LoginForm;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.http.ResponseEntity;

public class App {
    public static void main(String[] args) throws URISyntaxException {   	
    	FileController.loadResources();
    	// A false result, as for -runtime_env or a bad project path, ends main without opening any
    	// window.
    	if (checkParameters(args)) {
    		App app = new App();
    		app.start();
    	}
    }

	private void start() {
		// Check if we have a cookie to login
    	if (!loginCookie(readCookie())) {
    		LoginForm loginForm = new LoginForm();
    		// Closing the form ends the whole process.
    		loginForm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	}
	}

	/**
	 * Try to Log in using the cookie saved
	 */
	private boolean loginCookie(String cookie) {
		if (cookie != null) {
			LoginService loginService = new LoginService(ServerController.getServer());
			
			// Any exception thrown in this block is swallowed without printing and reported as a
			// failed login, so the form is created instead.
			try {
				ResponseEntity<LoginToken> restoken = loginService.loginCookie(new LoginCookie(cookie));
				
				if (restoken == null) return false;
				
				if (!restoken.hasBody()) return false;
				
				LoginToken token = restoken.getBody();
				
				if (token.getToken() == null) {
					return false;
				}
				
				// The stored cookie is replaced with the one in the token before the studio
				// starts, so the next launch uses the newer value.
				writeCookie(token.getCookie());
				LoggedUserInfo.initialize(token);
				
				// A failure while starting the studio is printed and counts as a failed login, so
				// the login form is shown.
				try {
					BotStudio.start();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}																
										
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
    
    /**
     * Check for valid parameters
     * 
     * @param args Command line arguments from Main
     * @return True if success, False if validation fail
     */
    private static boolean checkParameters(String[] args) {
    	String ANSI_RESET = "\u001B[0m";
    	String ANSI_RED = "\u001B[31m";    	
    	// With no arguments the studio starts normally, with no preset project.
    	if (args == null || args.length == 0) {
    		return true;
    	} else if (args[0].equals("-runtime_env")) {
    		// This option only prints the snapshot result and returns false, so main exits without
    		// starting the studio.
    		System.out.println(new SnapshotController().run());
    		return false;
    	} else {
    		boolean isPath = true;
	    	try {
	    	    // Paths.get is called only to catch strings the file system cannot parse; its
	    	    // result is discarded.
	    	    Paths.get(args[0]);
	    	} catch (InvalidPathException ex) {
	    	    isPath = false;
	    	}
    		
    		if (isPath) {
    			File paramBotProjectFile = new File(args[0]);
    			
	    		if (paramBotProjectFile.exists()) {
		    		// The extension is compared without its dot and case-sensitively, so
		    		// project.BOTPROJ is rejected.
		    		if (FilenameUtils.getExtension(paramBotProjectFile.getAbsolutePath()).equals("botproj")) {
		    			// The accepted file reaches the studio through a static field, set before
		    			// any login happens.
		    			BotStudio.paramBotProjectFile = paramBotProjectFile;
		    			return true;
		    		} else {
		    			System.out.println(ANSI_RED + "Error: The file is not valid (only accept .botproj files)." + ANSI_RESET);
		    		}
	    		} else {
	    			System.out.println(ANSI_RED +"Error: The path does not exist." + ANSI_RESET);
	    		}
    		} else {
    			System.out.println(ANSI_RED + "Error: parameter does not exist." + ANSI_RESET);
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Return the cookie saved
     */
    public static String readCookie() {
    	File f = new File(FileController.confFolder.getPath() + "/.cookie");
    	try {
			// A missing or unreadable file gives null, which makes loginCookie fail at once; the
			// content is returned untrimmed, so a trailing newline stays part of the cookie.
			if (!f.exists()) return null;
			else return FileUtils.readFileToString(f, "UTF-8");
    	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		    	
    }
    
    /**
     * Save a cookie
     */
    public static void writeCookie(String cookie) {
    	try {
			// Any earlier cookie is overwritten; a write failure is only printed, so the login
			// still goes on.
			FileUtils.write(new File(FileController.confFolder.getPath() + "/.cookie"), cookie, "UTF-8");
		} catch (Exception e) {			
			e.printStackTrace();
		}
    }
    
    public void reLogin() {
    	this.start();
    }
}
