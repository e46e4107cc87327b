/*
 * Keeps the application's persisted state in properties.json in the conf folder. That state is the
 * recent projects with the current one first, the last document folder, and the preferences and
 * tips held by PreferencesController. load runs once: it creates the file from JSON_BASE when it
 * is missing, reads each value with JSON_BASE as fallback, pushes the preferences into
 * PreferencesController, and drops recent projects whose files are gone. Every change goes through
 * upadteJsonFile. It reads the existing file, replaces the members it manages, and writes it back
 * pretty-printed. It therefore needs the file to exist, which load ensures.
 */
package dev.pelderex.botstudio.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.util.file.BotprojUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PropertiesController {
    public static String TESSDATA_PATH = FileController.tesseractFolder.getPath();
    private String PROPERTIES_PATH = FileController.confFolder.getPath() + "/properties.json";
    /**
     * Default content and source of fallback values; Gson's lenient parser accepts the unquoted
     * names and single quotes, and the key "souce_font_size" must match the spelling used for
     * reading and writing.
     */
    private String JSON_BASE =  "{last_projects:[], preferences : {ocr_language: 'por', theme : 'light', custom_print_shortcut : [25, 29, 42], souce_font_size: 16 }, tips : { scrapping_tip : true }, last_document_folder: './'}";
    private  String lastDocumentFolder ="./";
    private List<Project> lastProjects;
    private Project currentProject;
    private Project temporaryProject;
    
    private static PropertiesController instance = new PropertiesController();

    /**
     * Set before any work, so a second call does nothing even if the first one threw partway.
     */
    private boolean loaded = false;
    private PropertiesController() {
    }

    public static PropertiesController gi() {
        return instance;
    }

    public void load() throws JsonIOException, JsonSyntaxException, IOException {
        if(!loaded) {
            loaded = true;
        
            
           // mkdir creates only the last folder, so the parent of the conf folder must already
           // exist.
           if(!new File(PROPERTIES_PATH).getParentFile().exists())
                new File(PROPERTIES_PATH).getParentFile().mkdir();

           if(!new File(PROPERTIES_PATH).exists()) {
                write(JsonParser.parseString(JSON_BASE));
            }
                
            JsonObject jsonObject = new JsonObject();
            JsonElement jsonElement;
            try (FileReader reader = new FileReader(PROPERTIES_PATH)) {
                jsonElement = JsonParser.parseReader(reader);
            }
            jsonObject = jsonElement.getAsJsonObject();
            JsonArray projectsArray = jsonObject.getAsJsonArray("last_projects");
            lastProjects = jsonToListProjects(projectsArray);
            // A file without last_document_folder falls back to "./" from JSON_BASE.
            lastDocumentFolder = jsonObject.get("last_document_folder") != null ? jsonObject.get("last_document_folder").getAsString() : JsonParser.parseString(JSON_BASE).getAsJsonObject().get("last_document_folder").getAsString();

    		// Tips are decoded with Jackson into name-to-boolean pairs; without a tips member the
    		// JSON_BASE default is used.
    		JsonElement jsonTips = jsonObject.get("tips") != null ? jsonObject.get("tips") : JsonParser.parseString(JSON_BASE).getAsJsonObject().get("tips");
    		Map<String, Boolean> tips = new ObjectMapper().readValue(jsonTips.toString(), new TypeReference<Map<String, Boolean>>(){});
    		// Tips must be set before the setters below: each of those setters saves through
    		// upadteJsonFile, which writes the tips map.
    		PreferencesController.gi().setTips(tips);
    		
    		// Each of the four setter calls rewrites the file. Earlier writes carry the defaults
    		// for preferences not read yet, and setCustomPrintShortcut writes the complete set.
    		String ocr_language = getFromJsonPreferences(jsonObject, "ocr_language").getAsString();
    		PreferencesController.gi().setOcrLanguage(ocr_language);
    		
    		String theme = getFromJsonPreferences(jsonObject, "theme").getAsString();
    		PreferencesController.gi().setTheme(theme);
    		
    		int fontSizeSource = getFromJsonPreferences(jsonObject, "souce_font_size").getAsInt();
    		PreferencesController.gi().setFontSizeSource(fontSizeSource);
    		
    		// The shortcut is read as an array of key codes, e.g. the default [25, 29, 42] becomes
    		// an Integer[3].
    		JsonArray keysArray = getFromJsonPreferences(jsonObject, "custom_print_shortcut").getAsJsonArray();
    		Integer[] customKeys = new Integer[keysArray.size()];
    		for (int i = 0; i < keysArray.size(); i++) {
    			customKeys[i] = keysArray.get(i).getAsInt();
			}
    		PreferencesController.gi().setCustomPrintShortcut(customKeys);
    		

            if(lastProjects.size() > 0 ) {
                boolean alt = false;
                // After a removal, i steps back so the entry that moved into that index is checked
                // too. E.g. with A missing and B present, i=0 removes A and i becomes -1, then the
                // next pass checks B at index 0.
                for(int i = 0; i < lastProjects.size(); i++) {
                    Project proj = lastProjects.get(i);
                    File temp = BotprojUtil.findBotProjFile(proj.getProjectFile());
                    if(!proj.getProjectFile().exists() || temp == null ) {
                        lastProjects.remove(i);
                        i--;
                        alt = true;
                    }
                }
                // The file is rewritten only when some entry was dropped.
                if(alt)
                    upadteJsonFile();
                if(lastProjects.size() > 0 ) {
                    // The first surviving entry, which is the most recently opened, becomes the
                    // current project.
                    currentProject = lastProjects.get(0);
                }
            }
        }
        
    }
    
    public  String getLastDocumentFolder() {
        return lastDocumentFolder;
    }

    public void setLastDocumentFolder(String documentFolder) throws IOException {
        lastDocumentFolder = documentFolder;
        upadteJsonFile();
    }
    
    /**
     * Builds a new list on each call, with the temporary project in front of the recent ones; the
     * temporary project is never saved.
     */
    public List<Project> getLastProjectsWithTemporary() {
    	List<Project> lsTemp = new ArrayList<Project>();
    	if(temporaryProject != null)
    		lsTemp.add(temporaryProject);
    	if(lastProjects != null)
    		lsTemp.addAll(lastProjects);
        return lsTemp;
    }
    
    public void setTemporaryProject(Project project){
    	this.temporaryProject = project;
     
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    public List<Project> getLastProjects() {
        return lastProjects;
    }

    /**
     * Projects are matched by project file. An entry already first leaves the list unchanged and
     * skips the save. An entry found further down is moved to the front. A new project is inserted
     * at the front.
     */
    public void setCurrentProject(Project project) throws IOException {
        boolean alt = true;
        
        if(lastProjects == null)
            lastProjects = new ArrayList<>();
        
        if(lastProjects.stream().anyMatch(item -> project.getProjectFile().equals( item.getProjectFile()) )) {
            // When the project is already first, currentProject is not reassigned here.
            if(!lastProjects.get(0).getProjectFile().equals(project.getProjectFile())) {
                Project tempProj = project;
                // The stored entry replaces the argument, so its remembered source file is kept;
                // breaking right after the removal keeps the loop off the changed list.
                for(Project proj : lastProjects) {
                    if(proj.getProjectFile().equals(tempProj.getProjectFile())) {
                        tempProj = proj;
                        lastProjects.remove(proj);
                        break;
                    }
                }
               
                List<Project> temp = new ArrayList<Project>();
                temp.add(tempProj);
                temp.addAll(lastProjects);
                lastProjects = temp;
                currentProject = tempProj;
            } else {
                alt = false;
            }
        } else {
            // With ten or more entries, index 9 is dropped before the insert, so a list of ten
            // stays at ten.
            if(lastProjects.size() >= 10)
                lastProjects.remove(9);
            
            List<Project> temp = new ArrayList<Project>();
            temp.add(project);
            temp.addAll(lastProjects);
            // Clearing and refilling keeps the same list object, unlike the reorder branch, which
            // replaces it.
            lastProjects.clear();
            lastProjects.addAll(temp);
            currentProject = project;
        }

        if(alt)
            upadteJsonFile();

    }

    
    public void setCurrentSourceFile(File file) throws IOException {
        // Nothing is stored or saved when the file is null or missing or when no project is
        // current.
        if(file != null && file.exists() && currentProject != null) {
            currentProject.setCurrentSourceFile(file);
            upadteJsonFile();    
        } 
    }

    /**
     * The file must already exist, since it is read first. Members it does not manage are kept,
     * while last_projects, last_document_folder, preferences and tips are replaced.
     */
    public void upadteJsonFile() throws IOException {
        JsonObject jsonObject = new JsonObject();
        JsonElement jsonElement;
        try (FileReader reader = new FileReader(PROPERTIES_PATH)) {
            jsonElement = JsonParser.parseReader(reader);
        }
        if(jsonElement == null)
            jsonElement = JsonParser.parseString(JSON_BASE);
        jsonObject = jsonElement.getAsJsonObject(); 
        jsonObject.add("last_projects", listProjectsToJson(lastProjects));
        jsonObject.addProperty("last_document_folder", lastDocumentFolder);
        // The preferences object is rebuilt from scratch, so any other members under preferences
        // in the file are dropped.
        JsonObject preferences = new JsonObject();
        preferences.addProperty("theme", PreferencesController.gi().getTheme());
        preferences.addProperty("ocr_language", PreferencesController.gi().getOcrLanguage());
        preferences.addProperty("souce_font_size", PreferencesController.gi().getFontSizeSource());
        preferences.add("custom_print_shortcut", new Gson().toJsonTree(PreferencesController.gi().getCustomPrintShortcut()));
        jsonObject.add("preferences", preferences );
        
        // The tips map is turned into a JSON string with org.json and parsed back into a Gson
        // element so it can be added to the object.
        jsonElement = new Gson().fromJson(new JSONObject(PreferencesController.gi().getTips()).toString(), JsonElement.class);
        jsonObject.add("tips", jsonElement );
        jsonElement = new Gson().fromJson(jsonObject.toString(), JsonElement.class);
        write(jsonElement);
    }

    /**
     * Returns the file itself when it is not a directory. For a directory it returns the first
     * direct file in listing order, else the first file found by searching its subdirectories
     * depth-first, else the directory itself. It returns null when the file does not exist.
     */
    public static File getTempSourceFile(File fileSource){
        File ft = null;
        if(fileSource.exists()) {
            ft = fileSource.isDirectory() 
                    ? fileSource.listFiles(f -> !f.isDirectory()).length > 0 
                        ?  fileSource.listFiles(f -> !f.isDirectory())[0] 
                        : fileSource  
                    : fileSource;

            // A directory without direct files: search its subdirectories
            if(ft.equals(fileSource) && fileSource.isDirectory()) {
                for(File fi : fileSource.listFiles(f -> f.isDirectory() )) {
                    File temp = getTempSourceFile(fi);
                    // The recursive call returns a directory only when that subtree has no file,
                    // so the search moves on to the next subdirectory. E.g. a folder holding only
                    // sub/a.txt yields a.txt.
                    if( ! temp.isDirectory()) {
                        ft = temp;
                        break;
                    }
                }
            }
        }    
       
        return ft;
    }

    /**
     * Replaces the file's whole content with the pretty-printed element.
     */
    private void write(JsonElement jsonElement) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Writer writer = Files.newBufferedWriter(Paths.get(PROPERTIES_PATH));
        gson.toJson(jsonElement, writer);
        writer.close();
    }
    
    /**
     * Each entry needs name, projectFile.path and currentSourceFile.path; the format is the one
     * listProjectsToJson writes.
     */
    private List<Project> jsonToListProjects(JsonArray jArray) {
        ArrayList<Project> lstProjects = new ArrayList<>();
        if(jArray != null) {
            jArray.forEach( it -> {
                JsonObject jsonOb = (JsonObject) it;
                File projectFile = new File(jsonOb.get("projectFile").getAsJsonObject().get("path").getAsString());
                File currentSourceFile = new File(jsonOb.get("currentSourceFile").getAsJsonObject().get("path").getAsString()); 
                Project p = new Project(jsonOb.get("name").getAsString(), projectFile, currentSourceFile);
                lstProjects.add(p);
            });
        }
        
        return lstProjects;
    }

    private JsonArray listProjectsToJson(List<Project> projects) {
        JsonArray array = new JsonArray();
        if(projects != null) {
            for(Project project : projects) {
                JsonObject jsonOb = new JsonObject();
                jsonOb.addProperty("name", project.getName());
                JsonObject jsonPath = new JsonObject();
                // Paths are written as absolute paths; each project must have a current source
                // file.
                jsonPath.addProperty("path",project.getCurrentSourceFile().getAbsolutePath());
                jsonOb.add("currentSourceFile", jsonPath);
                jsonPath = new JsonObject();
                jsonPath.addProperty("path",project.getProjectFile().getAbsolutePath());
                jsonOb.add("projectFile", jsonPath);
                array.add(jsonOb);
            }

        }
        return array;
    }

    /**
     * Takes the member from the file's preferences object when present and otherwise the JSON_BASE
     * default, so a file missing a key still loads.
     */
    private JsonElement getFromJsonPreferences(JsonObject jsonObject, String memberName) {
    	JsonElement temp = JsonParser.parseString(JSON_BASE).getAsJsonObject().getAsJsonObject("preferences").get(memberName);
    	JsonObject preferences = jsonObject.getAsJsonObject("preferences");
    	if(preferences != null) {
    		temp = preferences.get(memberName) != null ? preferences.get(memberName) : temp;
    	}
    	return temp;
    }
}
