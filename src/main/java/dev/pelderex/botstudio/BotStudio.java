/*
 * Main window of a desktop tool that turns screen captures, image crops and document selections
 * into generated source lines inside a code editor. The constructor reads version and settings,
 * captures the screen once to size the image panels, builds menus, toolbar and tabs, then reopens
 * a project; start() registers a global key hook that routes every native key event to the frame.
 * A print-screen or custom shortcut release runs screenshot(), whose image goes to ImagePanel; its
 * callbacks crop and setClickRelative, and PdfModule's pdfScrapper, build code through
 * codeGenerator and splice it at the caret with insertIntoSourceCode. codeGenerator is chosen by
 * file extension in fileSelected, so code generation needs a selected source file first. Editor
 * text is always rendered through VisualCodeEngine, while sourceFile, FileMonitoring checkpoints
 * and CodeVersionsController keep disk state and undo/redo history in step with each save, reload
 * and insert.
 */
package dev.pelderex.botstudio;

import com.formdev.flatlaf.IntelliJTheme;
import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import dev.pelderex.botstudio.code.CodeGenerator;
import dev.pelderex.botstudio.code.CodeGeneratorJava;
import dev.pelderex.botstudio.code.CodeGeneratorJavascript;
import dev.pelderex.botstudio.code.CodeGeneratorPython;
import dev.pelderex.botstudio.code.CodeGeneratorTypescript;
import dev.pelderex.botstudio.code.CodeVersion;
import dev.pelderex.botstudio.code.CodeVersionsController;
import dev.pelderex.botstudio.code.Instruction;
import dev.pelderex.botstudio.code.VisualCodeEngine;
import dev.pelderex.botstudio.component.fileselector.FileSelector;
import dev.pelderex.botstudio.component.fileselector.FileSelectorListener;
import dev.pelderex.botstudio.component.listimage.ListImage;
import dev.pelderex.botstudio.component.listimage.ListImageItem;
import dev.pelderex.botstudio.controller.CLIControler;
import dev.pelderex.botstudio.controller.ExampleController;
import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.PreferencesController;
import dev.pelderex.botstudio.controller.ProjectController;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.controller.ServerController;
import dev.pelderex.botstudio.controller.SnapshotController;
import dev.pelderex.botstudio.controller.UserAnalyticsController;
import dev.pelderex.botstudio.model.BotProject;
import dev.pelderex.botstudio.model.LoggedUserInfo;
import dev.pelderex.botstudio.model.Project;
import dev.pelderex.botstudio.process.FileMonitoring;
import dev.pelderex.botstudio.ui.AboutForm;
import dev.pelderex.botstudio.ui.CreateProjectForm;
import dev.pelderex.botstudio.ui.CreateProjectListener;
import dev.pelderex.botstudio.ui.CropCommand;
import dev.pelderex.botstudio.ui.FrameSourceLink;
import dev.pelderex.botstudio.ui.ImagePanel;
import dev.pelderex.botstudio.ui.ImagePanelListener;
import dev.pelderex.botstudio.ui.LoadProjectForm;
import dev.pelderex.botstudio.ui.LoadProjectListener;
import dev.pelderex.botstudio.ui.ModalCrop;
import dev.pelderex.botstudio.ui.ModalDeployUpdate;
import dev.pelderex.botstudio.ui.ModalDownloadOcr;
import dev.pelderex.botstudio.ui.ModalPreferences;
import dev.pelderex.botstudio.ui.ModalRelease;
import dev.pelderex.botstudio.ui.OpenUrlAction;
import dev.pelderex.botstudio.ui.PdfModule;
import dev.pelderex.botstudio.ui.PdfModuleListener;
import dev.pelderex.botstudio.ui.ScrappingTipForm;
import dev.pelderex.botstudio.ui.TextScrollForm;
import dev.pelderex.botstudio.util.file.BotprojUtil;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;

import marvin.image.MarvinImage;
import marvin.io.MarvinImageIO;
import marvinplugins.MarvinPluginCollection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class BotStudio extends JFrame implements LoadProjectListener, CreateProjectListener, ActionListener, NativeKeyListener, ImagePanelListener,
        PdfModuleListener, MouseListener, KeyListener, FileSelectorListener, WindowListener {

    /**
     * Filled from the "version" property of version.properties in the constructor and shown in the
     * window title.
     */
    public static String VERSION;

    /**
     * When set before the frame is built, preLoadProject opens this project file instead of the
     * remembered current project and then clears it, so it is used once.
     */
    public static File paramBotProjectFile;

    /**
     * Mode read by the image panel through getAction: SAVE_SCREEN is entered by the screen button,
     * CLICK_RELATIVE by relativeClick after a crop, and resetAction always returns to DEFAULT.
     */
    public static enum Action {
        DEFAULT,
        SAVE_SCREEN,
        CLICK_RELATIVE
    }

    /**
     * Decides which tab screenshot() brings forward; showUIScrapper and showPdfScrapper switch it
     * together with the tabs.
     */
    enum ScrappingMode {
        UI,
        PDF
    }

    /**
     * Native hook virtual key codes, used as indexes into pressedKeyMap to detect combinations.
     */
    private static int K_CONTROL = NativeKeyEvent.VC_CONTROL;
    private static int K_C = NativeKeyEvent.VC_C;
    private static int K_S = NativeKeyEvent.VC_S;
    private static int K_Z = NativeKeyEvent.VC_Z;
    private static int K_Y = NativeKeyEvent.VC_Y;

    /**
     * Keys whose release triggers a capture; on Mac OS X the constructor replaces this list with a
     * media-next key and F9.
     */
    private static List<Integer> K_PRINT_SCREEN = Arrays.asList(NativeKeyEvent.VC_PRINTSCREEN);

    /**
     * Indexed by native key code: nativeKeyPressed sets an entry, nativeKeyReleased clears it, and
     * combinations are detected by reading several entries at once.
     */
    private boolean[] pressedKeyMap = new boolean[99999];

    /**
     * Indexed by Swing KeyEvent codes, and only for events from the editor. It is kept apart from
     * pressedKeyMap because the two code spaces differ. Swing key codes go up to 0xFFFF (e.g.
     * VK_ALT_GRAPH), so the size covers that range.
     */
    private boolean[] textSourceKeyMap = new boolean[65536];

    /**
     * Variável necessária já que o teclado está registrado globalmente; o ESC só reseta o zoom com a janela em foco.
     */
    private boolean windowFocused = true;

    /**
     * Atalho de tirar o print do screen customizado
     */
    private boolean customPrintShortCut;

    private JMenuBar menuBar;
    private JMenu menuFile;
    private JMenu menuProject;
    private JMenu menuDocuments;
    private JMenu menuMaestro;
    private JMenu menuDocumentation;
    private JMenu menuSupport;
    private JMenu menuExample;
    private JMenu menuHelp;
    private JMenu menuWindow;

    private JMenuItem menuItemNew;
    private JMenuItem menuItemLoad;
    private JMenuItem menuItemSave;
    private JMenuItem menuItemLogout;
    private JMenuItem menuItemExit;
    private JMenuItem menuItemBuild;
    private JMenuItem menuItemDeploy;
    private JMenuItem menuItemUpdate;
    private JMenuItem menuItemRelease;
    private JMenuItem menuItemLoadPDF;
    private JMenuItem menuItemAbout;
    private JMenuItem menuItemSnapshot;
    private JMenuItem menuItemAddOcrLanguage;
    private JMenuItem menuItemPreferences;

    private JPanel panelLeft;
    private JPanel panelRight;
    private JPanel panelUIScrapper;
    private JPanel panelIcons;
    private JPanel panelCode;

    private JComboBox<String> comboScreenZoom;

    private JLabel labelMouseCoords;

    private PdfModule pdfModule;

    private JScrollPane scrollIntermediary;

    private FileSelector fileSelector;

    private ListImage listCrops;

    /**
     * Created in load() and used only by captureScreenImage.
     */
    private Robot robot = null;

    /**
     * Last full-screen capture as an ARGB image; screenshot() shows it again instead of
     * recapturing when called within 300 ms of the previous capture.
     */
    private BufferedImage screen;

    private JTabbedPane tabbedPane;

    private ImagePanel imagePanel;

    /**
     * Pixel size of the capture taken in load(); loadGUI passes it to the ImagePanel and PdfModule
     * constructors, which is why load() must run first.
     */
    private Integer screenWidth;
    private Integer screenHeight;
    /**
     * Resource directory where crop PNGs are written; set by projectCreated and created on demand
     * in crop().
     */
    private File exportDir;
    /**
     * File currently shown in the editor; null until a project or file is loaded, which is what
     * the build, deploy and update guards test before acting.
     */
    private File sourceFile;

    private JButton buttonScreen;
    private JButton buttonScreenShot;
    private JButton buttonIconBuild;
    private JButton buttonIconDeploy;
    private JButton buttonIconRelease;
    private JButton buttonIconUpdate;

    /**
     * Mode shared with the image panel; see Action.
     */
    public Action currentAction;

    private ScrappingMode scrappingMode = ScrappingMode.UI;

    private JTextPane textSourceCode;

    /**
     * Set only by the environment methods, picked from the file extension in fileSelected; stays
     * null until a .java, .py, .js or .ts file is selected.
     */
    private  CodeGenerator codeGenerator;

    /**
     * Screen rectangle of the last crop that was confirmed and saved.
     */
    public Rectangle currentCrop;

    /**
     * Label of the last element crop; relativeClick enters relative-click mode only while this is
     * non-empty.
     */
    public String lastElement;

    public Icon iconBuild;

    public Icon iconVisual;

    public JButton test = new JButton();

    private VisualCodeEngine visualCodeEngine;

    /**
     * Time in milliseconds of the last real capture, used for the 300 ms debounce in screenshot().
     */
    private long lastScreenshot = 0L;

    /**
     * Watches sourceFile: checkpoint() is taken after every save or reload, and
     * hasChangedFromAnotherSource() is polled on editor clicks and window activation.
     */
    private FileMonitoring fileMonitoring;

    /**
     * Element-search code held between a crop confirmed with CLICK_RELATIVE and the later
     * setClickRelative, which appends the relative click and inserts both lines together.
     */
    private String tempClickRelativeCode;

    /**
     * Text read from the system clipboard after Ctrl or Meta plus C; recoverClipboard writes it
     * back after each capture.
     */
    private String tempClipboard;


    /**
     * Undo and redo only apply while this is true; keyTyped and the startup restore set it, and
     * changeCodeVersion clears it after applying a version.
     */
    private boolean codeChange = false;

    /**
     * Steps run in a fixed order: settings must be loaded before the GUI reads preferences, and
     * load() must capture the screen before loadGUI sizes the panels from it.
     */
    private BotStudio() {
        Properties prop = new Properties();
        try {
            prop.load(this.getClass().getResourceAsStream("/version.properties"));
            VERSION = prop.getProperty("version");
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        this.setTitle("Automation Studio " + VERSION);
        this.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("exec.png")).getImage());
        this.test.addActionListener(this);

        // The native print-screen code is swapped for other keys only when the OS name is exactly
        // "Mac OS X".
        if(System.getProperty("os.name").equals("Mac OS X")){
            K_PRINT_SCREEN = Arrays.asList(NativeKeyEvent.VC_MEDIA_NEXT, NativeKeyEvent.VC_F9);
        }

        this.visualCodeEngine = new VisualCodeEngine(this, this);

        ModalDownloadOcr.getDownloadLinks();
        this.currentAction = Action.DEFAULT;

        try {
            PropertiesController.gi().load();
        } catch (JsonIOException | JsonSyntaxException | IOException e1) {
            e1.printStackTrace();
        }

        // Creates the Robot and records screen size; loadGUI depends on both fields it sets.
        load();

        loadGUI();

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        this.setSize(800, 300);
        setVisible(true);

        // The theme is applied after the frame is visible, and preLoadProject then fills the
        // editor inside that themed window.
        PreferencesController.gi().updateTheme(this);
        try {
            preLoadProject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens a project from one of two sources, the passed project file or the remembered current
     * project; with neither, the editor stays empty. Paths are joined by plain string
     * concatenation, so a stored relative path must carry its own leading separator: base
     * "/home/u/bot" with "/src" gives "/home/u/bot/src".
     */
    private void preLoadProject() throws IOException {
        if (paramBotProjectFile != null ) {
            String basePath = paramBotProjectFile.getParentFile().getPath();
            String json = FileUtils.readFileToString(paramBotProjectFile, "UTF-8");
            BotProject proj = new Gson().fromJson(json, BotProject.class);

            // The stored source path is tried as given first, and prefixed with the project folder
            // only when it does not exist.
            File srcDir = new File(proj.getSourceDirPath());
            if (!srcDir.exists()) {
                srcDir = new File(basePath + proj.getSourceDirPath());
            }

            ProjectController.gi().load(new Project(proj.getName(), paramBotProjectFile.getParentFile(), srcDir), BotStudio.this);
            paramBotProjectFile = null;
        } else if (PropertiesController.gi().getCurrentProject() != null) {
            CodeVersionsController.gi().initialize();
            // Set so the first undo after reopening can apply, since no key has been typed yet.
            codeChange = true;
            String basePath = PropertiesController.gi().getCurrentProject().getProjectFile().getPath();
            File botprojFile = BotprojUtil.findBotProjFile(PropertiesController.gi().getCurrentProject().getProjectFile());
            // Without a project file on disk the remembered project is not reopened.
            if (botprojFile.exists()) {

                String json = FileUtils.readFileToString(botprojFile, "UTF-8");
                BotProject proj = new Gson().fromJson(json, BotProject.class);

                File srcDir = new File(proj.getSourceDirPath());
                // Unlike the passed-file branch, a directory flagged as relative is always
                // resolved against the project folder, even when the stored path exists as given.
                if (!srcDir.exists() || proj.isSourceDirRelative()) {
                    srcDir = new File(basePath + proj.getSourceDirPath());
                }

                File resDir = new File(proj.getResourceDirPath());
                if (!resDir.exists() || proj.isResourceDirRelative()) {
                    resDir = new File(basePath + proj.getResourceDirPath());
                }

                // projectCreated sets up the file tree and resource folder, then fileSelected
                // picks the remembered source file, choosing the code generator and loading its
                // text.
                BotStudio.this.projectCreated(srcDir, resDir);
                BotStudio.this.fileSelected(PropertiesController.gi().getCurrentProject().getCurrentSourceFile());
            }
        }
    }

    /**
     * Prepares the Robot, the screen dimensions and the file monitor that later steps read.
     */
    private void load() {
        try {
            this.robot = new Robot();
        } catch (AWTException e) {
            e.printStackTrace();
        }
        // Only the capture's dimensions are kept; the image itself is not stored here.
        Image img = captureScreenImage();
        this.screenWidth = img.getWidth(null);
        this.screenHeight = img.getHeight(null);

        fileMonitoring =  new FileMonitoring();
    }

    private void loadGUI() {

        this.addWindowListener(this);

        // The theme is installed before any component is created, so every component built below
        // takes it.
        com.formdev.flatlaf.IntelliJTheme.install(
                BotStudio.class.getClassLoader().getResourceAsStream(
                        "Cyan.theme.json"));

        List<String> fonts = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

        String wantedFont[] = {
                "Consolas",
                "Monaco",
                "Lucida Console",
                "Liberation Mono",
                "DejaVu Sans Mono",
                "Bitstream Vera Sans Mono",
                "Courier New"
        };

        String fontName = "";
        // Picks the first family in this preference list that the system has installed; the font
        // size comes from preferences.
        for (String f : wantedFont) {
            if (fonts.contains(f)) {
                fontName = f;
                break;
            }
        }
        Font font = new Font(fontName, Font.PLAIN, PreferencesController.gi().getFontSizeSource());


        this.iconBuild = new ImageIcon(BotStudio.class.getClassLoader().getResource("hammer.png"));
        this.iconVisual = new ImageIcon(BotStudio.class.getClassLoader().getResource("pencil.png"));

        Container c = this.getContentPane();
        c.setLayout(new BorderLayout());

        menuBar = new JMenuBar();

        menuFile = new JMenu("File");
        menuProject = new JMenu("Project");
        menuDocuments = new JMenu("Documents");
        menuMaestro = new JMenu("Maestro");
        menuDocumentation = new JMenu("Documentation");
        menuSupport = new JMenu("Support");
        menuExample = new JMenu("Examples");
        menuHelp = new JMenu("Help");

        menuWindow = new JMenu("Window");

        menuItemNew = new JMenuItem("New Project");
        menuItemNew.addActionListener(this);
        menuItemLoad = new JMenuItem("Load Project");
        menuItemLoad.addActionListener(this);
        menuItemSave = new JMenuItem("Save");
        menuItemSave.addActionListener(this);
        menuItemLogout = new JMenuItem("Logout");
        menuItemLogout.addActionListener(this);
        menuItemExit = new JMenuItem("Exit");
        menuItemExit.addActionListener(this);
        menuFile.add(menuItemNew);
        menuFile.add(menuItemLoad);
        menuFile.add(menuItemSave);
        menuFile.add(menuItemLogout);
        menuFile.add(menuItemExit);

        menuItemBuild = new JMenuItem("Build");
        menuItemBuild.addActionListener(this);
        menuProject.add(menuItemBuild);


        menuItemDeploy = new JMenuItem("Deploy New Version on Maestro");
        menuItemDeploy.addActionListener(this);
        menuProject.add(menuItemDeploy);

        menuItemUpdate = new JMenuItem("Update Existing Version on Maestro");
        menuItemUpdate.addActionListener(this);
        menuProject.add(menuItemUpdate);

        menuItemRelease = new JMenuItem("Release Version on Maestro");
        menuItemRelease.addActionListener(this);
        menuProject.add(menuItemRelease);

        menuItemLoadPDF = new JMenuItem("Load new Document");
        menuItemLoadPDF.addActionListener(this);

        // The document loader is enabled only when LoggedUserInfo.community is false; main sets it
        // false before starting.
        menuItemLoadPDF.setEnabled(!LoggedUserInfo.community);
        menuDocuments.add(menuItemLoadPDF);
        // A JMenu fires no action when opened: opening it logs the Documents menu event.
        menuDocuments.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) { menuDocumentsClicked(); }
            public void menuDeselected(MenuEvent e) { }
            public void menuCanceled(MenuEvent e) { }
        });
        menuMaestro.add(OpenUrlAction.createHyperLinkMenu(ServerController.getServer(), "Login", "CLICK_MENU_MAESTRO_ITEM_LOGIN"));
        menuMaestro.add(OpenUrlAction.createHyperLinkMenu("https://docs.studio.example/maestro", "Documentation", "CLICK_MENU_MAESTRO_ITEM_DOCUMENTATION"));


        menuDocumentation.add(OpenUrlAction.createHyperLinkMenu("https://docs.studio.example", "Developers Portal", "CLICK_MENU_DOCUMENTATION_ITEM_PORTAL"));
        menuDocumentation.addSeparator();

        menuDocumentation.add(OpenUrlAction.createHyperLinkMenu("https://docs.studio.example/frameworks/", "Automation Framework", "CLICK_MENU_DOCUMENTATION_ITEM_FRAMEWORK"));
        menuDocumentation.add(OpenUrlAction.createHyperLinkMenu("https://docs.studio.example/maestro/maestro-sdk/", "Maestro SDK", "CLICK_MENU_DOCUMENTATION_ITEM_MAESTRO_SDK"));
        menuDocumentation.addSeparator();
        menuDocumentation.add(OpenUrlAction.createHyperLinkMenu("https://docs.studio.example/maestro/maestro-api/", "Maestro API", "CLICK_MENU_DOCUMENTATION_ITEM_MAESTRO_API"));

        menuSupport.add(OpenUrlAction.createHyperLinkMenu("https://join.slack.com/t/community-workspace/shared_invite/SLACK_INVITE_ID", "Join Slack Channel", "CLICK_MENU_COMMUNITY_ITEM_SLACK"));
        menuSupport.add(OpenUrlAction.createHyperLinkMenu("https://community.studio.example/", "Forum", "CLICK_MENU_COMMUNITY_ITEM_FORUM"));

        menuItemAbout = new JMenuItem("About");
        menuItemAbout.addActionListener(this);
        menuItemSnapshot = new JMenuItem("Runtime Environment");
        menuItemSnapshot.addActionListener(this);

        menuHelp.add(menuItemSnapshot);
        menuHelp.add(OpenUrlAction.createHyperLinkMenu("https://www.studio.example/", "Automation Website"));
        menuHelp.add(menuItemAbout);

        menuItemAddOcrLanguage = new JMenuItem("Add OCR Language");
        menuItemAddOcrLanguage.addActionListener(this);

        menuItemPreferences = new JMenuItem("Preferences");
        menuItemPreferences.addActionListener(this);

        menuWindow.add(menuItemAddOcrLanguage);
        menuWindow.add(menuItemPreferences);

        menuBar.add(menuFile);
        menuBar.add(menuProject);
        menuBar.add(menuDocuments);
        menuBar.add(menuMaestro);
        menuBar.add(menuDocumentation);
        // Inserts the Examples menu at this point in the bar, between Documentation and Support.
        ExampleController.addMenuExamples(menuBar, menuExample, this);
        menuBar.add(menuSupport);
        menuBar.add(menuWindow);
        menuBar.add(menuHelp);
        setJMenuBar(menuBar);

        JToolBar toolBar = new JToolBar();
        toolBar.setRollover(true);

        // Horizontal glue before the buttons pushes all toolbar icons to the right edge.
        toolBar.add(Box.createHorizontalGlue());

        buttonScreenShot = new JButton();
        buttonScreenShot.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("toolbar-screenshot.png")));
        // Non-focusable buttons leave keyboard focus in the editor when clicked.
        buttonScreenShot.setFocusable(false);
        buttonScreenShot.addActionListener(this);
        buttonScreenShot.addMouseListener(this);
        buttonScreenShot.setMaximumSize(new Dimension(20, 20));
        buttonScreenShot.setToolTipText("Screenshot");
        toolBar.add(buttonScreenShot);

        toolBar.addSeparator(new Dimension(20, 20));

        buttonIconBuild = new JButton();
        buttonIconBuild.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("build.png")));
        buttonIconBuild.setFocusable(false);
        buttonIconBuild.addActionListener(this);
        buttonIconBuild.addMouseListener(this);
        buttonIconBuild.setMaximumSize(new Dimension(20, 20));
        buttonIconBuild.setToolTipText("Build");
        toolBar.add(buttonIconBuild);

        buttonIconDeploy = new JButton();
        buttonIconDeploy.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("deploy.png")));
        buttonIconDeploy.setFocusable(false);
        buttonIconDeploy.addActionListener(this);
        buttonIconDeploy.addMouseListener(this);
        buttonIconDeploy.setMaximumSize(new Dimension(20, 20));
        buttonIconDeploy.setToolTipText("Deploy");
        toolBar.add(buttonIconDeploy);

        buttonIconUpdate = new JButton();
        buttonIconUpdate.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("update.png")));
        buttonIconUpdate.setFocusable(false);
        buttonIconUpdate.addActionListener(this);
        buttonIconUpdate.addMouseListener(this);
        buttonIconUpdate.setMaximumSize(new Dimension(20, 20));
        buttonIconUpdate.setToolTipText("Update");
        toolBar.add(buttonIconUpdate);

        buttonIconRelease = new JButton();
        buttonIconRelease.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("release.png")));
        buttonIconRelease.setFocusable(false);
        buttonIconRelease.addActionListener(this);
        buttonIconRelease.addMouseListener(this);
        buttonIconRelease.setMaximumSize(new Dimension(20, 20));
        buttonIconRelease.setToolTipText("Release");
        toolBar.add(buttonIconRelease);

        c.add(toolBar, BorderLayout.NORTH);

        panelIcons = new JPanel();
        panelIcons.setLayout(new GridBagLayout());
        panelIcons.setPreferredSize(new Dimension(800, 30));

        panelUIScrapper = new JPanel(new BorderLayout());

        panelLeft = new JPanel();
        panelLeft.setPreferredSize(new Dimension(50, 500));
        panelLeft.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Toggles SAVE_SCREEN mode through buttonScreenClicked; the pressed icon shows while that
        // mode is active.
        this.buttonScreen = new JButton(new ImageIcon(BotStudio.class.getClassLoader().getResource("screenshot.png")));
        this.buttonScreen.setToolTipText("Activate to create documentation screen crop.");
        this.buttonScreen.setSelectedIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("screenshot_pressed.png")));
        this.buttonScreen.setFocusable(false);
        this.buttonScreen.addActionListener(this);

        panelLeft.add(buttonScreen, BorderLayout.NORTH);

        listCrops = new ListImage(200, 500);

        panelRight = createPanelCollectScreen();

        panelUIScrapper.add(panelLeft, BorderLayout.WEST);
        panelUIScrapper.add(panelRight, BorderLayout.CENTER);

        panelCode = new JPanel(new BorderLayout());

        pdfModule = new PdfModule(this.screenWidth, this.screenHeight, this);
        PreferencesController.gi().updateTheme(pdfModule);

        // A JTextPane wraps long lines by default; tracking the viewport width only while the
        // preferred width fits makes longer lines scroll horizontally instead of wrapping.
        textSourceCode = new JTextPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return getUI().getPreferredSize(this).width <= getParent().getSize().width;
            }
        };
        textSourceCode.setFont(new Font("Consolas", Font.PLAIN, 14));

        textSourceCode.addKeyListener(this);
        textSourceCode.addMouseListener(this);

        // Replaces the fixed font set just above with the family and size picked earlier.
        textSourceCode.setFont(font);

        scrollIntermediary = new JScrollPane(textSourceCode);
        scrollIntermediary.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollIntermediary.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        panelCode.add(scrollIntermediary, BorderLayout.CENTER);

        // The Code tab comes first and UI second; a PDF tab is added later by loadNewDocument or
        // showPdfScrapper.
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Code", panelCode);
        tabbedPane.addTab("UI", panelUIScrapper);

        c.add(tabbedPane, BorderLayout.CENTER);

    }

    /**
     * Builds the capture view: the image panel in a scroll pane with both bars always shown, above
     * a zoom selector and a live mouse-coordinate label that ImagePanel updates through
     * mouseMoved.
     */
    private JPanel createPanelCollectScreen() {
        JPanel panelRight = new JPanel(new BorderLayout());
        imagePanel = new ImagePanel(this.screenWidth, this.screenHeight, this);
        JScrollPane scroll = new JScrollPane(imagePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        JPanel panelSouth = new JPanel(new FlowLayout());

        // These strings are parsed by zoomScreenshot, which strips the percent sign, so any new
        // entry must keep the same "<number>%" form.
        this.comboScreenZoom = new JComboBox<>(new String[]{"50%", "100%", "150%", "200%"});
        this.comboScreenZoom.setSelectedItem("100%");
        this.comboScreenZoom.addActionListener(this);

        labelMouseCoords = new JLabel("X: 0, Y: 0");

        panelSouth.add(new JLabel("Zoom: "));
        panelSouth.add(comboScreenZoom);
        panelSouth.add(labelMouseCoords);

        panelRight.add(scroll, BorderLayout.CENTER);
        panelRight.add(panelSouth, BorderLayout.SOUTH);
        return panelRight;
    }

    private void updateImagePanel(BufferedImage image) {
        imagePanel.updateImage(image);
    }

    private void updatePdfModule(BufferedImage image){
        pdfModule.updateImage(image);
    }

    /**
     * Runs on the hook's thread for every key pressed anywhere on the system, not just in this
     * window. customPrintShortCut is recomputed as the AND of all keys in the configured shortcut,
     * so with Ctrl, Shift and P configured it becomes true only once all three are held; with an
     * empty list it stays true.
     */
    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        int keyCode = e.getKeyCode();
        this.pressedKeyMap[keyCode] = true;

        this.customPrintShortCut = true;
        for (Integer key : PreferencesController.gi().getCustomPrintShortcut()) {
            this.customPrintShortCut = this.customPrintShortCut && this.pressedKeyMap[key];
        }

        // Ctrl or Meta with C held means a copy in another program; after a 50 ms wait the
        // clipboard text is read into tempClipboard. Non-text contents raise an exception, which
        // is printed and leaves the previous value.
        if ((this.pressedKeyMap[K_CONTROL] || this.pressedKeyMap[NativeKeyEvent.VC_META]) && this.pressedKeyMap[K_C]) {
            try {
                Thread.sleep(50);
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = clip.getContents(this);
                if (t != null) {
                    this.tempClipboard = new String(((String) t.getTransferData(DataFlavor.stringFlavor)).getBytes("UTF-8"), "UTF-8");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Releasing a capture key, or any key while the custom shortcut flag from the last press is
     * set, triggers a capture. ESC resets zoom and mode only while the window is focused, since
     * the hook sees keys from all applications.
     */
    @Override
    public void nativeKeyReleased(NativeKeyEvent e) {

        int keyCode = e.getKeyCode();
        this.pressedKeyMap[keyCode] = false;

        if (K_PRINT_SCREEN.contains(keyCode) || this.customPrintShortCut) {
            screenshot();
        } else if (NativeKeyEvent.VC_ESCAPE == keyCode && this.windowFocused) {
            this.imagePanel.reset();
            this.pdfModule.reset();
            this.comboScreenZoom.setSelectedItem("100%");
            resetAction();
        }
    }

    /**
     * Writes tempClipboard back to the system clipboard after 50 ms; screenshot() calls this on
     * every capture.
     */
    public void recoverClipboard() {
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringSelection selection = new StringSelection(this.tempClipboard);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Switches tab after a 300 ms delay on a separate thread so the caller does not block; when a
     * component is given it also receives focus.
     */
    private void setSelectedTab(JPanel panel, JComponent textArea) {
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (Exception e) {}
            tabbedPane.setSelectedComponent(panel);
            if (textArea != null) {
                textArea.requestFocusInWindow();
                textArea.grabFocus();
            }
        }).start();
    }

    @Override
    public void nativeKeyTyped(NativeKeyEvent e) {

    }

    /**
     * Called by the image panel with the selected rectangle and the displayed image. The crop is
     * saved only when the ModalCrop dialog returns a command; a null command resets the panel and
     * the mode. What gets inserted depends on the mode: a comment in SAVE_SCREEN mode, otherwise
     * an element search plus an optional click or move, or a pending relative click.
     */
    @Override
    public void crop(int x, int y, int width, int height, BufferedImage image) {
        MarvinImage newImage = new MarvinImage(image);
        MarvinImage out = new MarvinImage(image.getWidth(), image.getHeight());
        MarvinPluginCollection.crop(newImage, out, x, y, width, height);
        if (!this.exportDir.exists()) {
            this.exportDir.mkdir();
        }

        boolean screenSave = this.currentAction == Action.SAVE_SCREEN;

        ModalCrop modal = new ModalCrop(this, screenSave);
        CropCommand cropCommand = modal.run();

        // Setting the combo fires actionPerformed and so zoomScreenshot, returning the image panel
        // to 100%.
        this.comboScreenZoom.setSelectedItem("100%");
        if (cropCommand != null) {
            // The file is named after the label the user typed: "login_button" becomes
            // <exportDir>/login_button.png, overwriting any crop with the same label.
            String path = this.exportDir.getAbsolutePath() + "/" + cropCommand.text + ".png";
            MarvinImageIO.saveImage(out, path);
            this.currentCrop = new Rectangle(x, y, width, height);
            this.listCrops.add(new ListImageItem(cropCommand.text, new File(path)));


            if (Action.SAVE_SCREEN == currentAction) {
                // In screen-documentation mode the crop becomes a comment carrying the label and
                // the URL from the dialog, and the Code tab is brought forward.
                String s = codeGenerator.gen(new Instruction(Instruction.Type.COMMENT, cropCommand.text, cropCommand.url));
                insertIntoSourceCode(s);
                this.imagePanel.reset();
                refreshCode();
                resetAction();
                setSelectedTab(panelCode, textSourceCode);
            } else {
                StringBuilder str = new StringBuilder();
                this.lastElement = cropCommand.text;
                // The dialog's mode string must equal an Instruction.Type constant name, otherwise
                // valueOf throws IllegalArgumentException.
                Instruction.Type type = Instruction.Type.valueOf(cropCommand.mode);
                Instruction ins = new Instruction(type, this.lastElement, "10000" );
                String code = codeGenerator.gen(ins);
                // For a relative click the search code is held in tempClickRelativeCode and
                // nothing is inserted yet; the mode is deliberately not reset, so the next point
                // picked on the image reaches setClickRelative.
                if (ModalCrop.CropActions.CLICK_RELATIVE == cropCommand.action) {
                    this.tempClickRelativeCode = code;
                    this.relativeClick();
                    this.imagePanel.reset();
                    refreshCode();
                } else {
                    switch (cropCommand.action) {
                        case CLICK:
                            code = code + "\n" + codeGenerator.gen(new Instruction(Instruction.Type.CLICK_LAST));
                            break;
                        case MOVE:
                            code = code + "\n" + codeGenerator.gen(new Instruction(Instruction.Type.MOVE_LAST));
                            break;
                        default:
                            break;
                    }

                    insertIntoSourceCode(code);
                    this.imagePanel.reset();
                    refreshCode();
                    resetAction();
                }
            }

        } else {
            this.imagePanel.reset();
            resetAction();
        }
    }

    @Override
    public void mouseMoved(int x, int y) {
        this.labelMouseCoords.setText("X: " + x + ", Y:" + y);
    }

    /**
     * Splices generated code at the caret. Carriage returns are dropped, a newline is appended,
     * and every line after the first gets the indentation of the caret's line; the first line is
     * inserted at the caret as is. With code "a\nb" and indentation of four spaces, the block
     * becomes "a\n    b\n    ", 12 characters long.
     */
    public void insertIntoSourceCode(String code) {

        code = code.replace("\r", "");
        code = code + "\n";
        String identation = UIUtils.getCurrentLineIdentation(this.textSourceCode);
        code = code.replace("\n", "\n" + identation);

        String text = this.textSourceCode.getText();
        text = text.replace("\r\n", "\n");
        int caret = this.textSourceCode.getCaretPosition();

        // One past the end of the inserted block: with the caret at 10 and the 12-character block,
        // newPos is 23.
        int newPos = caret + code.length() + 1;

        String newCodeVersion = "";
        // With an empty editor the block is the whole text, so newPos (0 + 12 + 1 = 13) exceeds
        // the length of 12 and the catch below pads one line break to make the caret valid.
        if (text.length() == 0) {
            this.textSourceCode.setText(code);
            newCodeVersion = code;
        } else {
            String before = text.substring(0, caret);
            String after = text.substring(caret, text.length());
            this.textSourceCode.setText(before + code + after);
            newCodeVersion = before + code + after;
        }

        try {
            this.textSourceCode.setCaretPosition(newPos);
        } catch (IllegalArgumentException e) {
            // Caret past the end of the document: pad with a line break and retry
            this.textSourceCode.setText(newCodeVersion + "\n");
            this.textSourceCode.setCaretPosition(newPos);
        }

        // The version is recorded without the padding newline, together with the intended caret
        // position.
        CodeVersionsController.gi().addVersion(newCodeVersion, newPos);
    }

    private void menuItemNewClicked() {
        new CreateProjectForm(this, this);
    }

    private void menuItemLoadClicked() {
        new LoadProjectForm(this, this);
    }

    private void menuItemSaveClicked() {
        saveCode();
        refreshCode();
    }

    /**
     * Enters SAVE_SCREEN mode at zoom 1.0 when the button is not selected; a second press leaves
     * the mode and resets the panel.
     */
    private void buttonScreenClicked() {
        if (!buttonScreen.isSelected()) {
            this.imagePanel.setZoomFactor(1.0);
            this.currentAction = Action.SAVE_SCREEN;
            this.buttonScreen.setSelected(true);
        } else {
            this.imagePanel.reset();
            resetAction();
        }
    }

    /**
     * crop() sets lastElement before calling this, so the mode switch happens unless the typed
     * label was empty.
     */
    private void relativeClick() {
        if (this.lastElement != null && !this.lastElement.isEmpty()) {
            this.imagePanel.setZoomFactor(1.0);
            this.currentAction = Action.CLICK_RELATIVE;
        }
    }

    private void menuDocumentsClicked() {
        try {
            UserAnalyticsController.gi().logEvent("CLICK_MENU_DOCUMENTS", "STUDIO");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses without a loaded source file; otherwise the build process and its output window are
     * started on the event thread.
     */
    private void cliBuild() {
        if (this.sourceFile == null) {
            JOptionPane.showMessageDialog(new JFrame(), "Warning: Don't have a project loaded to Build.", "Warning", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        BotStudio t = this;
        SwingUtilities.invokeLater(() -> {
            Process proc = CLIControler.build();
            TextScrollForm buildForm = new TextScrollForm(t, "Build", proc);
            buildForm.process();
        });
    }

    /**
     * The deploy dialog receives the technology name derived from the source file extension.
     */
    private void cliDeploy() {
        if (this.sourceFile == null) {
            JOptionPane.showMessageDialog(new JFrame(), "Warning: Don't have a project loaded to Deploy.", "Warning", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        new ModalDeployUpdate(this, getTechnology(), ModalDeployUpdate.Mode.DEPLOY);
    }

    private void cliUpdate() {
        if (this.sourceFile == null) {
            JOptionPane.showMessageDialog(new JFrame(), "Warning: Don't have a project loaded to Update.", "Warning", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        new ModalDeployUpdate(this, getTechnology(), ModalDeployUpdate.Mode.UPDATE);
    }

    /**
     * Unlike build, deploy and update, release opens its dialog without checking for a loaded
     * file.
     */
    private void cliRelease() {
        new ModalRelease(this);
    }

    private void showAbout() {
        new AboutForm(this);
    }

    private void showSnapshot() {
        new TextScrollForm(this, "Runtime Environment", new SnapshotController().run());
    }

    /**
     * Completes a relative click started in crop(): the offsets become a CLICK_RELATIVE line
     * appended after the held search code, and both lines are inserted together before the mode is
     * reset.
     */
    public void setClickRelative(int xdiff, int ydiff) {
        String code = codeGenerator.gen(new Instruction(Instruction.Type.CLICK_RELATIVE, xdiff, ydiff));
        this.tempClickRelativeCode += "\n" + code;
        insertIntoSourceCode(this.tempClickRelativeCode);
        resetAction();
        refreshCode();
    }

    /**
     * Lets the image panel decide how to treat the next selection or click.
     */
    @Override
    public Action getAction() {
        return this.currentAction;
    }

    /**
     * Also unselects the screen button, so its pressed icon matches the DEFAULT mode.
     */
    private void resetAction() {
        this.currentAction = Action.DEFAULT;
        this.buttonScreen.setSelected(false);
    }

    /**
     * Swaps the PDF tab for the UI tab and records the mode that screenshot() reads.
     */
    private void showUIScrapper() {
        tabbedPane.remove(pdfModule);
        tabbedPane.add("UI", panelUIScrapper);
        this.scrappingMode = ScrappingMode.UI;
    }

    private void showPdfScrapper() {
        tabbedPane.remove(panelUIScrapper);
        tabbedPane.add("PDF", pdfModule);
        this.scrappingMode = ScrappingMode.PDF;
    }

    /**
     * Flips the stored theme: "light" becomes "dark", and any other value becomes "light".
     * pdfModule is updated on its own because it may not be in the frame's component tree.
     */
    public void changeTheme() {
        String themeType = PreferencesController.gi().getTheme().equals("light") ? "dark" : "light";
        try {
            PreferencesController.gi().setTheme(themeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PreferencesController.gi().updateTheme(BotStudio.this);
        PreferencesController.gi().updateTheme(pdfModule);
    }

    /**
     * The preferences dialog is created in doInBackground; done then runs on the event thread
     * after doInBackground returns, applying the font size from preferences and re-rendering the
     * code.
     */
    private void openPreferencesModal() {
        new SwingWorker<String, Object>() {

            @Override
            protected String doInBackground() throws Exception {
                new ModalPreferences(BotStudio.this);
                return null;
            }

            @Override
            protected void done() {
                textSourceCode.setFont(textSourceCode.getFont().deriveFont((float) PreferencesController.gi().getFontSizeSource()));
                BotStudio.this.refreshCode();
            }

        }.execute();
    }

    private void openDownloadModal() {
        new ModalDownloadOcr(this);
    }

    /**
     * Deletes the .cookie file in the configuration folder, then closes the application.
     */
    private void logout() {
        File f = new File(FileController.confFolder.getPath()+"/.cookie");
        if (f.exists()) {
            f.delete();
        }
        exit();
    }

    /**
     * Posting WINDOW_CLOSING runs windowClosing, which logs and stores the current source file,
     * before EXIT_ON_CLOSE ends the program.
     */
    private void exit() {
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }


    /**
     * Opens the UI on loading a new document file for scrapping.
     */
    private void loadNewDocument() {
        HashMap<String, String[]> extTypes = new HashMap<String, String[]>();
        extTypes.put("PDF", new String[] { "pdf" });
        // Every format ImageIO can read is offered next to PDF, and the chosen file's folder is
        // remembered for the next dialog.
        extTypes.put("Image", ImageIO.getReaderFormatNames());
        File file = UIUtils.fileChooserLoad(PropertiesController.gi().getLastDocumentFolder(), extTypes, this);
        if (file != null) {
            try {
                PropertiesController.gi().setLastDocumentFolder(file.getParentFile().getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.pdfModule.loadDocumentFile(file);
            // The PDF tab is added alongside the existing tabs and brought forward after the usual
            // delay.
            tabbedPane.add("PDF", pdfModule);
            setSelectedTab(pdfModule, null);
            try {
                UserAnalyticsController.gi().logEvent("CLICK_MENU_DOCUMENTS_ITEM_LOAD_NEW_DOCUMENT", "STUDIO");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches by source identity; build, deploy, update and release are reached both from their
     * menu items and from the toolbar icons.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.menuItemNew == e.getSource()) {
            menuItemNewClicked();
        } else if (this.menuItemLoad == e.getSource()) {
            menuItemLoadClicked();
        } else if (this.menuItemSave == e.getSource()) {
            menuItemSaveClicked();
        } else if (this.buttonScreen == e.getSource()) {
            buttonScreenClicked();
        } else if (this.menuItemAbout == e.getSource()) {
            showAbout();
        } else if (this.menuItemSnapshot == e.getSource()) {
            showSnapshot();
        } else if (this.menuItemLoadPDF == e.getSource()) {
            loadNewDocument();
        } else if (this.menuItemExit == e.getSource()) {
            exit();
        } else if (this.menuItemLogout == e.getSource()) {
            logout();
        } else if (this.menuItemPreferences == e.getSource()) {
            openPreferencesModal();
        } else if (this.menuItemAddOcrLanguage == e.getSource()) {
            openDownloadModal();
        } else if (this.menuDocuments == e.getSource()) {
            menuDocumentsClicked();
        }  else if (this.buttonScreenShot == e.getSource()) {
            screenshotToolBar();
        } else if (this.menuItemBuild == e.getSource() || this.buttonIconBuild == e.getSource()) {
            cliBuild();
        } else if (this.menuItemDeploy == e.getSource() || this.buttonIconDeploy == e.getSource()) {
            cliDeploy();
        } else if (this.menuItemUpdate == e.getSource() || this.buttonIconUpdate == e.getSource()) {
            cliUpdate();
        } else if (this.menuItemRelease == e.getSource() || this.buttonIconRelease == e.getSource()) {
            cliRelease();
        } else if (this.comboScreenZoom == e.getSource()) {
            zoomScreenshot();
        }
    }

    /**
     * Resets history, sets up directories and the file tree, then opens the given source file.
     */
    @Override
    public void projectLoaded(File fileSource, File dirResource, File currentSourceFile) {
        CodeVersionsController.gi().initialize();
        projectCreated(fileSource, dirResource);
        fileSelected(currentSourceFile);
    }

    /**
     * Replaces any previous file tree with one rooted at fileSource, then reads fileSource into
     * the editor. When fileSource is a directory that read fails, so the editor is cleared and
     * disabled until fileSelected opens a file.
     */
    @Override
    public void projectCreated(File fileSource, File dirResource) {
        CodeVersionsController.gi().initialize();
        this.sourceFile = fileSource;
        this.exportDir = dirResource;

        this.visualCodeEngine.setExportDir(this.exportDir);

        if (fileSelector != null) {
            this.panelCode.remove(fileSelector);
        }

        fileSelector = new FileSelector(this.sourceFile.getAbsolutePath());
        this.fileSelector.addFileSelectorListener(this);
        panelCode.add(this.fileSelector, BorderLayout.WEST);
        validate();
        reloadSourceFromDisk();
    }

    /**
     * "150%" is chopped to "150" and divided by 100, giving a zoom of 1.5; "100%" resets the panel
     * instead of setting a factor.
     */
    private void zoomScreenshot() {
        String zFac = (String) comboScreenZoom.getSelectedItem();
        if (!zFac.equals("100%")) {
            double zFacNum = Integer.parseInt(StringUtils.chop(zFac)) / 100.;
            imagePanel.setZoomFactor(zFacNum);
            imagePanel.repaint();
        } else {
            this.imagePanel.reset();
        }
    }

    /**
     * Shows a capture and brings the window forward. Within 300 ms of the previous capture the
     * stored image is reused, so a burst of key releases produces a single capture. The image is
     * copied into an ARGB buffer before display.
     */
    private void screenshot() {
        if (System.currentTimeMillis() - this.lastScreenshot > 300) {
            Image img = captureScreenImage();
            screen = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D bGr = screen.createGraphics();
            bGr.drawImage(img, 0, 0, null);
            bGr.dispose();

            this.lastScreenshot = System.currentTimeMillis();
        }

        recoverClipboard();

        updateImagePanel(screen);
        // Restores the window if it is minimised, so the capture can be cropped at once.
        setState(JFrame.NORMAL);

        switch(this.scrappingMode) {
            case UI:
                setSelectedTab(this.panelUIScrapper, null);
                break;
            case PDF:
                setSelectedTab(this.pdfModule, null);
                break;
        }

        // The scrapping tip dialog appears on each capture while its preference stays visible.
        if (PreferencesController.gi().isTipVisible("scrapping_tip")) {
            new ScrappingTipForm(this);
        }
    }

    /**
     * Captures the primary screen at its toolkit size. When the capture has more than one
     * resolution variant, the second is used; otherwise the only one.
     */
    private Image captureScreenImage() {
        MultiResolutionImage mrImage = this.robot.createMultiResolutionScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));

        List<Image> resolutionVariants = mrImage.getResolutionVariants();
        Image img = null;
        if (resolutionVariants.size() > 1) {
            img = resolutionVariants.get(1);
        } else {
            img = resolutionVariants.get(0);
        }
        return img;
    }

    /**
     * Hides every visible frame, waits 700 ms so they leave the screen, captures, then shows again
     * only the frames that were visible before. wait() needs this object's monitor, hence
     * synchronized.
     */
    private synchronized void screenshotToolBar() {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                frames.add(frame);
            }
            frame.setVisible(false);
        }
        try {
            wait(700);
        } catch (InterruptedException e) {
        }

        screenshot();

        for (Frame frame : frames) {
            frame.setVisible(true);
        }
    }

    private void reloadSourceFromDisk() {
        // Labels are rebuilt by the render below, so the style map for old labels is discarded
        // first.
        this.visualCodeEngine.mapStylePerLabel = new HashMap<>();
        try {
            String source = FileUtils.readFileToString(this.sourceFile, "UTF-8");
            setSelectedTab(this.panelCode, this.textSourceCode);
            source = source.replace("\r", "");

            // The caret offset is kept but clamped to the new text: a caret at 500 in a file now
            // 320 characters long lands at 320.
            int caret = this.textSourceCode.getCaretPosition();
            refreshSourceCode(source);
            caret = Math.min(caret, source.length());
            this.textSourceCode.setCaretPosition(caret);

            this.fileMonitoring.checkpoint();
            // Editor and disk now match, so the monitor checkpoint is moved and the content counts
            // as saved.
            this.unsavedContent = false;
            this.textSourceCode.setEnabled(true);

        } catch (Exception e) {
            // Any failure, including a directory or missing file, leaves an empty, disabled
            // editor.
            refreshSourceCode("");
            this.textSourceCode.setEnabled(false);
        }
    }

    /**
     * Applies an undo or redo version while codeChange allows it, restoring that version's caret
     * and keeping the current scroll position.
     */
    private void changeCodeVersion(CodeVersion codeVersion) {
        if (codeVersion != null && codeChange) {
            Point p = scrollIntermediary.getViewport().getViewPosition();
            refreshSourceCode(codeVersion.getCode());
            this.textSourceCode.setCaretPosition(codeVersion.getCarretPosition());
            scrollIntermediary.getViewport().setViewPosition(p);
            codeChange = false;
        }
    }

    /**
     * Clears the crop list and the editor, then lets VisualCodeEngine rebuild both from source.
     */
    private synchronized void refreshSourceCode(String source) {
        try {
            this.listCrops.clear();
            this.textSourceCode.setText("");
            visualCodeEngine.refreshSourceCode(source, textSourceCode, listCrops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "\t\t\t=> " sequence is removed before writing, and refreshCode removes it in the same
     * way. The two must stay in step. A user line containing that exact sequence loses it on save.
     * A failed write is shown in an error dialog and leaves unsavedContent and the monitor
     * checkpoint unchanged.
     */
    private synchronized void saveCode() {
        try {
            String source = this.textSourceCode.getText();
            source = source.replace("\r", "");
            source = source.replace("\t\t\t=> ", "");
            FileUtils.write(this.sourceFile, source, "UTF-8");

            this.fileMonitoring.checkpoint();
            this.unsavedContent = false;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error: The file could not be saved.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Re-renders the current editor text through VisualCodeEngine after stripping the "\t\t\t=> "
     * sequence, restoring caret offset and scroll position around the rebuild.
     */
    private void refreshCode() {
        String source = this.textSourceCode.getText();
        source = source.replace("\r", "");
        source = source.replace("\t\t\t=> ", "");

        Point p = scrollIntermediary.getViewport().getViewPosition();
        int carretP = this.textSourceCode.getCaretPosition();
        refreshSourceCode(source);
        this.textSourceCode.setCaretPosition(carretP);
        scrollIntermediary.getViewport().setViewPosition(p);
    }

    /**
     * Put app in execution code
     */
    public static void start() {
        //Clear JNativeHook registered logs
        LogManager.getLogManager().reset();

        //Registering hook to listen to all key events
        try {
            GlobalScreen.registerNativeHook();
        } catch (NativeHookException ex) {
            System.err.println("There was a problem registering the native hook.");
            System.err.println(ex.getMessage());

            System.exit(1);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is built on the event thread and registered as the hook's key
                // listener, so native key events reach nativeKeyPressed and nativeKeyReleased.
                GlobalScreen.addNativeKeyListener(new BotStudio());
            }
        });
    }

    /**
     * Program main entry point
     *
     * @throws URISyntaxException
     */
    public static void main(String[] args) throws URISyntaxException {
        // Resources are loaded before start(), and the community flag is cleared so the document
        // loader menu item is enabled.
        FileController.loadResources();
        LoggedUserInfo.community = false;
        start();
    }

    /**
     * Scales the label's icon to the given height while keeping its aspect ratio: a 200 by 100
     * icon set to height 50 becomes 100 by 50.
     */
    private void resizeLabelIcon(JLabel label, int newHeight) {
        Icon icon = label.getIcon();
        if (icon != null) {
            ImageIcon imageIcon = (ImageIcon) icon;
            Image image = imageIcon.getImage();
            double factor = (double) icon.getIconWidth() / (double) icon.getIconHeight();
            int newWidth = (int) (factor * newHeight);
            Image newimg = image.getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH);
            icon = new ImageIcon(newimg);
            label.setIcon(icon);
            validate();
        }
    }

    /**
     * Expands outward from the caret until whitespace or a quote on each side, takes the
     * characters in between, and opens them in FrameSourceLink only when they start with http,
     * https, ftp or file followed by "://". A caret on a space skips the scan.
     */
    private void handleLinkClicks() {
        int caret = this.textSourceCode.getCaretPosition();
        String link = "";
        int initCaret = caret;
        int endCaret = caret;
        try {
            if (!this.textSourceCode.getText(caret, 1).equals(" ")) {
                char c = this.textSourceCode.getText(initCaret, 1).charAt(0);
                while (!Character.isWhitespace(c) && c != '"' && c != '\'') {
                    initCaret--;
                    c = this.textSourceCode.getText(initCaret, 1).charAt(0);
                }
                initCaret++;
                c = this.textSourceCode.getText(endCaret, 1).charAt(0);
                while (!Character.isWhitespace(c) && c != '"' && c != '\'') {
                    endCaret++;
                    c = this.textSourceCode.getText(endCaret, 1).charAt(0);
                }

                if (initCaret >= 0 && (endCaret - initCaret) > 0) {
                    link = this.textSourceCode.getText(initCaret, (endCaret - initCaret));
                }
            }
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }

        String pattern1 = "^(http|https|ftp|file)://.*$";
        if (link.matches(pattern1)) {
            new FrameSourceLink(link);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == this.textSourceCode) {
            handleLinkClicks();
        }

        if (e.getClickCount() == 2) {
            Object obj = e.getSource();
            if (obj instanceof JList) {
                String element = ((JList<String>) obj).getSelectedValue();
                insertIntoSourceCode(element);
            }
        }

        Object source = e.getSource();

        if (source instanceof JLabel) {
            String url = ((JLabel) source).getToolTipText();
            if (StringUtils.isEmpty(url)) {
                if ("component".equals(visualCodeEngine.mapStylePerLabel.get(source))) {
                    resizeLabelIcon((JLabel) source, 50);

                } else {
                    resizeLabelIcon((JLabel) source, 600);
                }
            } else {
                try {
                    String pattern = "^(http|https|ftp|file)://.*$";
                    if (!url.matches(pattern)) {
                        url = "http://" + url;
                    }

                    Desktop.getDesktop().browse(new URI(url));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks for an outside change before the user edits, so a reload or prompt comes first and
     * the result is recorded as a version.
     */
    @Override
    public void mousePressed(MouseEvent e) {

        if(this.textSourceCode == e.getSource()){

            if(fileMonitoring.hasChangedFromAnotherSource()){
                fileChanged();
                CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {


    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    /**
     * Shrinks labels back after a click enlarged them: height 18 for "component" labels, 300
     * otherwise.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        Object source = e.getSource();

        if (source instanceof JLabel) {
            if ("component".equals(visualCodeEngine.mapStylePerLabel.get(source))) {
                resizeLabelIcon((JLabel) source, 18);

            } else {
                resizeLabelIcon((JLabel) source, 300);
            }
        }
    }

    /**
     * For Python files a typed tab is replaced in the text with four spaces, moving the caret
     * three further; a typed Enter gets the current line's indentation inserted at the caret. Each
     * typed key then re-renders the code and re-enables undo through codeChange.
     */
    @Override
    public void keyTyped(KeyEvent e) {
        try {
            if (this.textSourceCode == e.getSource()) {
                if (e.getKeyChar() == '\t' && this.codeGenerator.getTechnology() == CodeGenerator.Technology.PYTHON) {
                    String text = getSourceCodeText();
                    int caret = this.textSourceCode.getCaretPosition();
                    String before = text.substring(0, caret - 1);
                    String after = text.substring(caret, text.length());
                    this.textSourceCode.setText(before + "    " + after);
                    this.textSourceCode.setCaretPosition(caret + 3);
                    refreshCode();
                } else if (e.getKeyChar() == '\n'){
                    int caret = this.textSourceCode.getCaretPosition();
                    String text = getSourceCodeText();
                    String before = text.substring(0, caret);
                    // getSourceCodeText includes the document's trailing implicit newline, which
                    // the length minus one leaves out.
                    String after = text.substring(caret, text.length() - 1);
                    String identation = UIUtils.getCurrentLineIdentation(this.textSourceCode);
                    this.textSourceCode.setText(before + identation + after);
                    this.textSourceCode.setCaretPosition(caret + identation.length());
                }
                refreshCode();
                codeChange = true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Reads up to the end position offset, which is one past the document length, so the returned
     * text ends with the document's implicit newline. Returns null if the read fails.
     */
    private String getSourceCodeText(){
        try {
            return this.textSourceCode.getDocument().getText(0, this.textSourceCode.getDocument().getEndPosition().getOffset());
        } catch (BadLocationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts true; a successful save or reload clears it and any non-shortcut key in the editor
     * sets it. fileChanged reads it to choose between a silent reload and asking the user.
     */
    private boolean unsavedContent = true;

    /**
     * Shortcuts are tested in order, with Ctrl or Meta combined with S (save), R (reload), Z
     * without Shift (undo), and Y or Shift+Z (redo). Save and reload also record a version. Any
     * other key, including a lone modifier, marks the content unsaved.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();

        if (this.textSourceCode == e.getSource()) {
            this.textSourceKeyMap[keyCode] = true;

            if((this.textSourceKeyMap[KeyEvent.VK_CONTROL] || this.textSourceKeyMap[KeyEvent.VK_META]) && this.textSourceKeyMap[KeyEvent.VK_S]){
                saveCode();
                refreshCode();
                CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
            }else if((this.textSourceKeyMap[KeyEvent.VK_CONTROL] || this.textSourceKeyMap[KeyEvent.VK_META]) && this.textSourceKeyMap[KeyEvent.VK_R]){
                reloadSourceFromDisk();
                CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
            }else if((this.textSourceKeyMap[KeyEvent.VK_CONTROL] || this.textSourceKeyMap[KeyEvent.VK_META]) && this.textSourceKeyMap[KeyEvent.VK_Z] && !this.textSourceKeyMap[KeyEvent.VK_SHIFT]){
                CodeVersion codeVersion = CodeVersionsController.gi().getPreviousVersion();
                changeCodeVersion(codeVersion);
            }else if((this.textSourceKeyMap[KeyEvent.VK_CONTROL] || this.textSourceKeyMap[KeyEvent.VK_META]) && (this.textSourceKeyMap[KeyEvent.VK_Y] || (this.textSourceKeyMap[KeyEvent.VK_SHIFT] && this.textSourceKeyMap[KeyEvent.VK_Z]))){
                CodeVersion codeVersion = CodeVersionsController.gi().getNextVersion();
                changeCodeVersion(codeVersion);
            }else{
                this.unsavedContent = true;
            }
        }

    }

    @Override
    public void keyReleased(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (this.textSourceCode == e.getSource()) {
            this.textSourceKeyMap[keyCode] = false;
        }
    }

    /**
     * Ignores null and directories. History is reset, and the file is stored as the project's
     * current source only when it lies inside the current project folder. The extension picks the
     * generator and render mode; other extensions keep the previous generator. After loading, the
     * monitor follows the new file and its first version is recorded.
     */
    @Override
    public void fileSelected(File file) {

        if (file == null || file.isDirectory()) {
            return;
        }

        CodeVersionsController.gi().initialize();
        this.sourceFile = file;

        if (this.sourceFile.toPath().startsWith(PropertiesController.gi().getCurrentProject().getProjectFile().toPath())) {
            try {
                PropertiesController.gi().setCurrentSourceFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String ext = FilenameUtils.getExtension(this.sourceFile.getName().toLowerCase());

        switch (ext) {
            case "java":
                environmentJava();
                break;
            case "py":
                environmentPython();
                break;
            case "js":
                environmentJavascript();
                break;
            case "ts":
                environmentTypescript();
                break;
        }

        reloadSourceFromDisk();

        this.fileMonitoring.setFile(this.sourceFile);

        CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
    }

    private void environmentJava() {
        this.codeGenerator = new CodeGeneratorJava();
        this.visualCodeEngine.modeJava();
    }

    /**
     * The Python generator is the only one given the editor pane.
     */
    private void environmentPython() {
        this.codeGenerator = new CodeGeneratorPython(textSourceCode);
        this.visualCodeEngine.modePython();
    }

    private void environmentJavascript() {
        this.codeGenerator = new CodeGeneratorJavascript();
        this.visualCodeEngine.modeJavascript();
    }

    private void environmentTypescript() {
        this.codeGenerator = new CodeGeneratorTypescript();
        this.visualCodeEngine.modeTypescript();
    }

    /**
     * Reloads silently when there are no unsaved edits. Otherwise it asks, and answering No keeps
     * the editor text and marks the disk state as seen, so the same change is not asked again.
     */
    public void fileChanged() {
        if(!this.unsavedContent){
            reloadSourceFromDisk();
        }else {
            int dialogButton = JOptionPane.YES_NO_OPTION;
            int dialogResult = JOptionPane.showConfirmDialog (null, "The file has been changed on the filesystem. Do you want to replace?","Warning",dialogButton);
            if(dialogResult == JOptionPane.YES_OPTION) {
                reloadSourceFromDisk();
            } else {
                this.fileMonitoring.checkpoint();
            }
        }
    }

    /**
     * Strips accents through NFD decomposition and maps spaces, hyphens and slashes to
     * underscores: "Preço Total" becomes "Preco_Total".
     */
    private String stringToVarName(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = text.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return text.replace(" ", "_").replace("-", "_").replace("/", "_").trim();
    }

    /**
     * Inserts the respective text that will allow the user to scrap the informated word
     * including the distances of the points located on the select rectangle
     *
     * @param anchorText Selected word
     * @param p1DiffX X distance from selected point 1
     * @param p1DiffY Y distance from selected point 1
     * @param p3DiffX X distance from selected point 3
     * @param p3DiffY Y distance from selected point 3
     */
    @Override
    public void pdfScrapper(String anchorText, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY) {
        anchorText = anchorText.trim();
        String var = stringToVarName(anchorText);
        // Punctuation is removed, and a leading underscore is added after lowercasing: "Preço
        // Total:" becomes "_preco_total".
        var = "_" + var.replaceAll("[{\\[}\\]()\\.:;,:\\\"'!@#$%&*\\-+=|\\\\/?ªº><§°]*", "").toLowerCase();

        //format distance to six decimal places
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        // Up to six decimals with a dot separator whatever the system locale: 0.1234567 prints as
        // "0.123457" and 12.5 as "12.5".
        DecimalFormat df = new DecimalFormat("#.######");
        df.setDecimalFormatSymbols(otherSymbols);

        String p1_diffX = df.format(p1DiffX);
        String p1_diffY = df.format(p1DiffY);
        String p3_diffX = df.format(p3DiffX);
        String p3_diffY = df.format(p3DiffY);

        String code = codeGenerator.gen(new Instruction(Instruction.Type.DOCUMENT_GET_FIRST_ENTRY, var, anchorText));
        code += "\n" + codeGenerator.gen(new Instruction(Instruction.Type.DOCUMENT_READ, var, p1_diffX, p1_diffY, p3_diffX, p3_diffY));
        insertIntoSourceCode(code);
        // insertIntoSourceCode leaves the caret one past the inserted block, so stepping back one
        // puts it at the block's end.
        this.textSourceCode.setCaretPosition(this.textSourceCode.getCaretPosition() - 1);
        refreshCode();
        resetAction();
    }

    /**
     * Logs the exit and stores the open source file as the project's current one, which
     * preLoadProject reopens on the next start.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        this.windowFocused = false;
        try {
            UserAnalyticsController.gi().logEvent("STUDIO_EXIT","STUDIO");
            PropertiesController.gi().setCurrentSourceFile(this.sourceFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {
        this.windowFocused = true;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        this.windowFocused = false;
    }

    @Override
    public void windowIconified(WindowEvent e) {
        this.windowFocused = false;
    }

    /**
     * Restoring the window checks for an outside change to the file and records the result as a
     * version.
     */
    @Override
    public void windowDeiconified(WindowEvent e) {
        this.windowFocused = true;

        if(this == e.getSource() && fileMonitoring.hasChangedFromAnotherSource()){
            fileChanged();
            CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
        }
    }

    /**
     * Activating the window performs the same outside-change check as restoring it.
     */
    @Override
    public void windowActivated(WindowEvent e) {
        this.windowFocused = true;

        if(this == e.getSource() && fileMonitoring.hasChangedFromAnotherSource()){
            fileChanged();
            CodeVersionsController.gi().addVersion(getSourceCodeText(), this.textSourceCode.getCaretPosition());
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        this.windowFocused = false;
    }

    /**
     * A null class loader means the bootstrap loader, and false skips initialisation, so only
     * classes that loader can see are found, such as "java.lang.String".
     */
    public boolean exists(String className) {
        try {
            Class.forName(className, false, null);
            return true;
        }
        catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public void setIcon(Image icn) {
        setIconImage(icn);
    }

    /**
     * retrieve the type of technology that is being used to create the bot.
     *
     * @return Type of technology that is being used to create the bot.
     */
    private String getTechnology() {
        String ext = FilenameUtils.getExtension(this.sourceFile.getName().toLowerCase());
        String technology = null;
        switch (ext){
            case "java":
                technology = "JAVA";
                break;
            case "py":
                technology = "PYTHON";
                break;
            case "js":
                technology = "JAVASCRIPT";
                break;
            case "ts":
                technology = "TYPESCRIPT";
                break;
        }
        return technology;
    }
}
