/*
 * Builds a plain-text diagnostic report of the machine and the installation. run calls five
 * collectors: system info, screen resolution, read and write checks on the conf folder, studio
 * version, and server version. It then joins their results into CRLF-separated label lines,
 * followed by the properties.json and conf file contents. The collectors pass results only through
 * instance fields, so they must run before the text is formatted. A field a collector could not
 * fill prints as "null". main runs the report once and discards the text.
 */
package dev.pelderex.botstudio.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.management.OperatingSystemMXBean;

import dev.pelderex.botstudio.util.http.HttpUtils;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotController {

    private String os, osVersion, monitorResolution, currentFolder, currentProjectFolder, currentProjectFile, studioVersion, cookie, conf, properties, readPermission, writePermission, memory, cpu, maestroApi;
    
    public static void main(String[] args) {
        new SnapshotController().run();
    }

    public String run() {
        systemInfo();
        graphicResolution();
        readWriteTest();
        version();
        maestroVersion();

        String out = "OS: " + this.os + 
            "\r\nOS Version: "+ this.osVersion + 
            "\r\nCPU: " + this.cpu + 
            "\r\nMemory (Total/Free): " + this.memory + 
            "\r\nResolution: " + this.monitorResolution + 
            "\r\nStudio path: " +this.currentFolder + 
            "\r\nProject path: " + this.currentProjectFolder + 
            "\r\nCurrent source file path: "+ this.currentProjectFile +
            "\r\nStudio Version: '"+ this.studioVersion + "'" +
            "\r\nCookie:  " + this.cookie + 
            "\r\nRead permission: " + this.readPermission + 
            "\r\nWrite permission: " + this.writePermission + 
            "\r\nMaestro API connection: " + this.maestroApi + 
            "\r\n\r\nProperties.json (file):\r\n----------------------\r\n" + this.properties +
            "\r\n----------------------\r\n\r\nConf.bcf (file):\r\n---------------------\r\n"+ this.conf +
            "\r\n---------------------";
        return out;
    }

    /**
     * Stores the server's version response. When it has no "version" member, its timestamp is
     * replaced by local time and "path" is removed. An I/O failure or an answer that is not JSON is
     * recorded as a JSON object with status FAILED.
     */
    private void maestroVersion() {
    	// Day/month/year with a 24-hour clock; the same timestamp is used for both the success and
    	// the failure JSON.
    	SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Timestamp timestamp = new Timestamp (System.currentTimeMillis());
        try {
            this.maestroApi = HttpUtils.httpGetString(ServerController.getServer() + "/api/v2/maestro/version");
            JSONObject json = new JSONObject(this.maestroApi);
            if(!json.has("version")) {
            	json.remove("timestamp");
            	json.put("timestamp", sdf1.format(timestamp));
            	json.remove("path");
            	this.maestroApi = json.toString();
            }
        } catch (IOException | JSONException e) {

            JSONObject json = new JSONObject();
            json.put("status", "FAILED");
            json.put("exception", e.getMessage());
            json.put("timestamp", sdf1.format(timestamp));
            this.maestroApi = json.toString();
        }
	}

	private void systemInfo() {
            this.os = System.getProperty("os.name");
            this.osVersion = System.getProperty("os.version");
            this.currentFolder = System.getProperty("user.dir");
            
            // The com.sun.management variant of the bean is needed for the total and free physical
            // memory sizes.
            OperatingSystemMXBean os = 
                (OperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean();
            
            this.memory = humanReadableByteCountSI(os.getTotalMemorySize()) + " / " +
                humanReadableByteCountSI(os.getFreeMemorySize());
            
            this.cpu = System.getProperty("os.arch").toUpperCase() + ", " + os.getAvailableProcessors() + " Cores";
    }

    private void graphicResolution() {
        // Only the default screen's current display mode is reported, so other monitors are not
        // listed.
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        this.monitorResolution =  width + "x" + height;
    }

    /**
     * The read flag ends up reflecting the last file that was read or failed. Each successful read
     * sets it, an exception clears it, and a missing file leaves it unchanged.
     */
    private void readWriteTest() {
        boolean    read = false;
        boolean    write = false;

        File f = FileController.confFile;
        try {
            
            if(f.exists()) {
                this.conf = FileUtils.readFileToString(f, "UTF-8");
                read = true;
            }
            else {
                this.conf = "conf file dont exists";
            }
        } catch (Exception e) {
            read = false;
        }

        f = new File( FileController.confFolder.getPath() + "/.cookie");
        try {
            
            if(f.exists()) {
                this.cookie = FileUtils.readFileToString(f, "UTF-8");
                read = true;
            }
            else {
                this.cookie = "cookie file dont exists";
            }
        } catch (Exception e) {
            read = false;
        }
        
        f = new File(FileController.confFolder.getPath() + "/properties.json" );
        try {
            
            if(f.exists()) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                this.properties = FileUtils.readFileToString(f, "UTF-8");
                JsonElement je = JsonParser.parseString(properties);
                this.properties = gson.toJson(je);
                // The first recent project is the current one, matching the order
                // PropertiesController keeps.
                JsonArray arrayj = je.getAsJsonObject().getAsJsonArray("last_projects");
                
                this.currentProjectFolder = ( arrayj.size() == 0 ) ? " - "
                	: arrayj.get(0).getAsJsonObject().get("projectFile").getAsJsonObject().get("path").getAsString();
                this.currentProjectFile = ( arrayj.size() == 0 ) ? " - "
                	 : arrayj.get(0).getAsJsonObject().get("currentSourceFile").getAsJsonObject().get("path").getAsString();

                read = true;
            }
            else {
                this.properties = "properties file dont exists";
                this.currentProjectFolder = " - ";
                this.currentProjectFile = " - ";
            }
        } catch (Exception e) {
            read = false;
        }

        try {
            // Write access is tested by creating, writing and deleting a scratch file in the conf
            // folder; any IOException reports NO.
            FileWriter myWriter = new FileWriter( FileController.confFolder.getPath() + "/filename.txt");
            myWriter.write("test");
            myWriter.close();
            new File( FileController.confFolder.getPath() + "/filename.txt").delete();
            write = true;
        } catch (IOException e) {
            write = false;
        }
        

        this.readPermission = (read) ? "YES" : "NO";
        this.writePermission = (write) ? "YES" : "NO";
    }

    private void version(){
        Properties prop = new Properties();
        // The version comes from version.properties on the classpath; a failure only prints the
        // error and leaves the field null.
        try (InputStream in = getClass().getResourceAsStream("/version.properties")) {
			prop.load(in);
            this.studioVersion = prop.getProperty("version");
        } catch (IOException e2) {
			e2.printStackTrace();
		}
    }

    /**
     * Formats a byte count in SI units with one decimal. E.g. 16000000000 is divided twice, to
     * 16000 with unit G, and gives "16.0 GB".
     */
    private String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The loop stops below 999_950 rather than 1_000_000 so that a value which would round to
        // 1000.0 moves up a unit. E.g. 999960 becomes 999 with unit M and prints "1.0 MB", not
        // "1000.0 kB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            // Integer division drops the remainder at each step, so only the last division's three
            // digits reach the printed decimal.
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }
}
