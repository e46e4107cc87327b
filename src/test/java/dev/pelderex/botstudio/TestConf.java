package dev.pelderex.botstudio;

import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.ProjectController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.controller.ServerController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Shared test base: conf/ goes to a temp folder once per JVM (never the repo's conf/), with a
 * conf.bcf whose server is http://localhost:PORT (nothing listens unless a test starts it). Call
 * apply() before anything touches PropertiesController, and again after code that runs
 * FileController.loadResources (App.main, BotStudio.main). The temp folder is deleted at exit.
 */
public final class TestConf {

    public static final File HOME;
    public static final int PORT;

    static {
        try {
            HOME = Files.createTempDirectory("studio-test").toFile();
            try (ServerSocket s = new ServerSocket(0)) {
                PORT = s.getLocalPort();
            }
            FileUtils.write(new File(HOME, "conf/conf.bcf"), "server=http://localhost:" + PORT + "\n", StandardCharsets.UTF_8);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(HOME)));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Examples and tesseract/ stay where FileController finds them. The conf folder is the one
     * PropertiesController read at its class init (its path is fixed then), so all code agrees.
     */
    public static synchronized File apply() throws Exception {
        File repoConf = new File("conf").getCanonicalFile();
        if (FileController.tesseractFolder == null)
            FileController.loadResources();
        if (FileController.confFolder == null || FileController.confFolder.getCanonicalFile().equals(repoConf))
            FileController.confFolder = new File(HOME, "conf");
        File conf = new File((String) field(PropertiesController.class, "PROPERTIES_PATH").get(PropertiesController.gi())).getParentFile();
        if (conf.getCanonicalFile().equals(repoConf))
            throw new IllegalStateException("PropertiesController was started on the repo's conf/");
        FileController.confFolder = conf;
        FileController.confFile = new File(HOME, "conf/conf.bcf");
        field(ServerController.class, "SERVER").set(null, null);
        return conf;
    }

    public static File properties() throws Exception {
        return new File(apply(), "properties.json");
    }

    /**
     * What a new start of the studio reads: properties.json is loaded again (written first when
     * json is not null; a missing file gives the defaults).
     */
    public static PropertiesController restart(String json) throws Exception {
        File file = properties();
        if (json != null)
            FileUtils.write(file, json, StandardCharsets.UTF_8);
        PropertiesController p = PropertiesController.gi();
        for (String name : new String[] { "lastProjects", "currentProject", "temporaryProject" })
            field(PropertiesController.class, name).set(p, null);
        field(PropertiesController.class, "loaded").set(p, false);
        p.load();
        return p;
    }

    /** A project folder with src/<name>.java, resources/ and <name>.botproj (ProjectController.create). */
    public static File project(String name) throws Exception {
        apply();
        File dir = Files.createTempDirectory(HOME.toPath(), name).toFile();
        FileUtils.write(new File(dir, "src/" + name + ".java"), "public class " + name + " {}\n", StandardCharsets.UTF_8);
        new File(dir, "resources").mkdirs();
        ProjectController.gi().create(name, new File(dir, "src"), new File(dir, "resources"), dir);
        return dir;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
