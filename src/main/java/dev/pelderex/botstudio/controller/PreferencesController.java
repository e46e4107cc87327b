/*
 * Holds the editor preferences (theme, OCR language, source font size, tip visibility, print
 * shortcut) in one shared instance reached through gi(). Each setter except setTips stores its
 * value and then has PropertiesController rewrite properties.json, which reads these values back
 * through the getters. setTips only stores the map, so PropertiesController.load can fill it
 * before any save. updateTheme picks a FlatLaf look and feel from the theme string and repaints a
 * component tree on the Swing event thread.
 */
package dev.pelderex.botstudio.controller;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PreferencesController {

    /**
     * Default until properties.json is loaded; updateTheme treats only "light" as the light theme.
     */
    private String theme = "light";
    private String ocr_language = "por";
    private Integer fontSizeSource = 16;
    /**
     * Filled by setTips during PropertiesController.load; it stays null until then.
     */
    private Map<String, Boolean> tips;
    private Integer[] customPrintShortcut;
    private static PreferencesController instance = new PreferencesController();

    public static PreferencesController gi() {
        return instance;
    }

    public boolean isTipVisible(String tipName) {
        // The name must be a key of the map: a missing key gives null, and unboxing that to
        // boolean throws NullPointerException.
        return tips.get(tipName);
    }
    
    public void setVisibility(String tipName, boolean status) throws IOException {
    	tips.put(tipName, status);
    	PropertiesController.gi().upadteJsonFile();
    }
    
    public void setTips(Map<String, Boolean> tips) {
        this.tips = tips;
    }
    
    public Map<String, Boolean> getTips() {
    	return tips;
    }

    public String getOcrLanguage() {
        return ocr_language;
    }
    
    public void setOcrLanguage(String ocr_language) throws IOException {
        this.ocr_language = ocr_language;
        PropertiesController.gi().upadteJsonFile();
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) throws IOException {
    	this.theme = theme;
        PropertiesController.gi().upadteJsonFile();
    }
    
    public int getFontSizeSource() {
        return fontSizeSource;
    }

    public void setFontSizeSource(int fontSizeSource) throws IOException {
    	this.fontSizeSource = fontSizeSource ;
        PropertiesController.gi().upadteJsonFile();
    }
    
    public Integer[] getCustomPrintShortcut() {
        return customPrintShortcut;
    }

    public void setCustomPrintShortcut(Integer[] customPrintShortcut) throws IOException {
    	this.customPrintShortcut= customPrintShortcut;
        PropertiesController.gi().upadteJsonFile();
    }

    public void updateTheme(Object obj) {
        LookAndFeel theme;
        // Only the exact string "light" selects FlatLightLaf; any other value, e.g. "dark", gets
        // FlatDarkLaf.
        if(getTheme().equals("light"))
            theme = new FlatLightLaf();
        else
            theme = new FlatDarkLaf();
        
        try {
        	UIManager.setLookAndFeel( theme );
        } catch( UnsupportedLookAndFeelException e ) {
        	e.printStackTrace();
        }
        
        // The cast runs inside the task, so an argument that is not a Component fails later on the
        // event thread, not in this call.
        Runnable r = () -> {
            SwingUtilities.updateComponentTreeUI((Component)obj);
        }; 
        // setLookAndFeel affects components created from now on; existing ones change only when
        // updateComponentTreeUI runs on the event dispatch thread.
        SwingUtilities.invokeLater(r); 
    }
}
