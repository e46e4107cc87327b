/*
 * Reads the "server" property from the conf file on first use and caches it in a static field;
 * when reading fails or the key is absent it returns null and tries again on the next call.
 */
package dev.pelderex.botstudio.controller;

import java.io.FileInputStream;
import java.util.Properties;

public class ServerController {
    
    private static String SERVER;

    public static String getServer() {

        if(SERVER == null) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(FileController.confFile)) {
                properties.load(in);
                SERVER = properties.getProperty("server");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return SERVER;
    }

}
