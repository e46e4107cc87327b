/*
 * Shows a modal form that sends a packaged bot to the command-line client, either as a new
 * deployment or as an update of an existing version. The constructor calls loadGUI, which takes
 * the bot id from the project's .botproj, asks the client for existing versions through
 * listDeploys, preselects a package via checkFile and searchFile, and then shows the dialog, so
 * the constructor blocks until it closes. Edits to the bot id restart a one-second timer whose
 * firing reloads the versions. process writes the bot id back to .botproj and calls the client on
 * a worker thread, then returns to the Swing thread to report and re-enable the controls.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dev.pelderex.api.client.bot.Deploy;
import dev.pelderex.botstudio.BotStudio;
import dev.pelderex.botstudio.code.CodeGenerator;
import dev.pelderex.botstudio.controller.CLIControler;
import dev.pelderex.botstudio.controller.PropertiesController;
import dev.pelderex.botstudio.util.file.BotprojUtil;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModalDeployUpdate extends JDialog implements ActionListener, FocusListener, DocumentListener {

    private JButton conButton, buttonLoadFile;
    private JTextField textBotId;
    private JComboBox versionList;
    private JComboBox tecList;
    private JLabel labelPathFile;
    private JPanel loadIconPanel;
    /**
     * Single-shot one-second delay: each edit to the bot id restarts it, so the versions are
     * reloaded once, a second after the last keystroke, not per character.
     */
    private final Timer botIdTimer;

    /**
     * Last answer of CLIControler.listBots for the typed bot id; each refresh replaces it.
     */
    private List<Deploy> listDeploys;
    /**
     * Name of a CodeGenerator.Technology, set by the constructor, replaced on each technology
     * selection, and switched from TYPESCRIPT to JAVASCRIPT by process before sending.
     */
    private String technology;
    /**
     * Package to send, filled by checkFile or loadFile; while it is null, process refuses to run.
     */
    private File file;
    private Mode formMode;

    /**
     * Only used in UPDATE mode, where it is true when listDeploys found at least one version. The
     * first listDeploys call runs before conButton exists, so the button reads this flag when it
     * is created.
     */
    private boolean UPDATE_ENABLED;

    public static enum Mode {
        DEPLOY, UPDATE;
    }

    public ModalDeployUpdate(JFrame parent, String technology, Mode formMode) {
        super(parent, (Mode.DEPLOY == formMode ? "Deploy" : "Update") + " Bot");
        this.technology = technology;
        this.formMode = formMode;
        // The dialog itself is the timer's listener; actionPerformed tells the timer apart by its
        // source.
        this.botIdTimer = new Timer(1000, this);
        this.botIdTimer.setRepeats(false);
        this.setResizable(false);
        loadGUI();
    }

    /**
     * Loads or reloads the graphic user interface.
     */
    private void loadGUI() {
        Container c = this.getContentPane();
        c.setLayout(new FlowLayout(FlowLayout.LEADING));
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel l;

        l = new JLabel("Bot Id:");
        l.setPreferredSize(new Dimension(110, 20));

        String botIdSug = "";

        // In DEPLOY mode the project name with whitespace removed is the first guess, e.g. My Bot
        // gives MyBot; a botId stored in .botproj overrides it in either mode.
        if (formMode == Mode.DEPLOY) {
            try {
                botIdSug = PropertiesController.gi().getCurrentProject().getName().replaceAll("\\s+", "");
            } catch (Exception e) {
                botIdSug = "";
            }
        }

        //get current project
        File botproj = BotprojUtil.findBotProjFile(PropertiesController.gi().getCurrentProject().getProjectFile());
        // A read or parse failure leaves the suggestion empty in both modes.
        try {
            JsonObject jsonElement = JsonParser.parseString(Files.readString(botproj.toPath())).getAsJsonObject();

            if (jsonElement.has("botId")) {
                botIdSug = jsonElement.get("botId").getAsString();
            }

        } catch (JsonIOException | JsonSyntaxException | IOException e) {
            botIdSug = "";
        }

        textBotId = new JTextField();
        textBotId.addFocusListener(this);
        // The listeners are attached before setText, so filling in the suggestion already restarts
        // the timer and triggers a second version lookup a second later.
        textBotId.getDocument().addDocumentListener(this);
        textBotId.setText(botIdSug);
        textBotId.setPreferredSize(new Dimension(233, 25));

        p.add(l);
        p.add(textBotId);
        c.add(p);

        p = new JPanel(new FlowLayout(FlowLayout.LEFT));

        l = new JLabel("Version:");
        l.setPreferredSize(new Dimension(110, 20));
        // listDeploys creates versionList on this first call, so it must run before the combo is
        // sized and added.
        listDeploys();
        versionList.setPreferredSize(new Dimension(233, 25));
        versionList.addActionListener(this);

        if (formMode == Mode.DEPLOY) {
            // Only a deploy may name a new version, so only then can the user type into the combo.
            versionList.setEditable(true);
        }

        p.add(l);
        p.add(versionList);
        c.add(p);

        p = new JPanel(new FlowLayout(FlowLayout.LEFT));

        l = new JLabel("Technology:");
        l.setPreferredSize(new Dimension(110, 20));
        String[] list = Arrays.stream(CodeGenerator.Technology.values()).map(Enum::name).toArray(String[]::new);

        tecList = new JComboBox(list);
        tecList.setPreferredSize(new Dimension(233, 25));
        tecList.addActionListener(this);
        tecList.setSelectedItem(technology);
        p.add(l);
        p.add(tecList);

        c.add(p);

        p = new JPanel(new FlowLayout(FlowLayout.LEFT));

        l = new JLabel("File:");
        l.setPreferredSize(new Dimension(110, 20));
        labelPathFile = new JLabel();
        labelPathFile.setPreferredSize(new Dimension(205, 25));
        labelPathFile.setBorder(UIManager.getBorder("TextField.border"));
        buttonLoadFile = new JButton("...");
        buttonLoadFile.addActionListener(this);
        buttonLoadFile.setPreferredSize(new Dimension(22, 25));
        // Runs after labelPathFile exists, because a found package is shown there.
        checkFile();

        p.add(l);
        p.add(labelPathFile);
        p.add(buttonLoadFile);
        c.add(p);

        //loading icon       
        loadIconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        loadIconPanel.setPreferredSize(new Dimension(406, 50));

        loadIconPanel.setBackground(new Color(120, 120, 120));
        ImageIcon imageIcon = new ImageIcon(BotStudio.class.getClassLoader().getResource("loading.gif"));

        l = new JLabel();
        l.setIcon(imageIcon);

        if (formMode == Mode.DEPLOY) {
            l.setText("  Deplyoing...  ");
        } else {
            l.setText("  Updating...  ");
        }

        l.setFont(new Font("SansSerif", Font.PLAIN, 20));

        imageIcon.setImageObserver(l);

        // Hidden until enableComponents(false) shows it while a request runs.
        loadIconPanel.setVisible(false);
        loadIconPanel.add(l);
        c.add(loadIconPanel);

        //button  
        p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p.setPreferredSize(new Dimension(410, 40));

        if (formMode == Mode.DEPLOY) {
            conButton = new JButton("Deploy");
        } else {
            conButton = new JButton("Update");
            // An update stays disabled unless the first lookup found a version for the bot id.
            conButton.setEnabled(UPDATE_ENABLED);
        }

        conButton.addActionListener(this);
        p.add(conButton);
        c.add(p);

        this.setSize(430, 300);
        UIUtils.centerWindow(this);
        this.setModal(true);
        // The dialog is modal, so this call blocks the constructor until the dialog is closed.
        this.setVisible(true);
    }

    /**
     * retrieves all the bot deployments and their versions and displays them in
     * the combo box list on the interface. The version list combo box also
     * serves as an editable box for writing the bot version.
     */
    private void listDeploys() {

        // On a refresh in UPDATE mode the bot id border is reset to the normal look before it may
        // be marked red again below.
        if (formMode == Mode.UPDATE && versionList != null) {
            textBotId.setBorder(versionList.getBorder());
        }

        // The client lookup runs synchronously on the calling thread.
        listDeploys = Arrays.asList(CLIControler.listBots(textBotId.getText()));

        DefaultArtifactVersion selectedItem = null;
        String[] list;

        // Without any existing deployment, a deploy offers 1.0.0 and an update offers nothing.
        if (formMode == Mode.DEPLOY) {
            list = new String[]{"1.0.0"};
        } else {
            list = new String[]{};
        }

        if (listDeploys.size() > 0) {
            List<String> temp = new ArrayList<>();

            // Versions are compared with Maven ordering rather than as text, so 1.10.0 ranks above
            // 1.9.0.
            for (Deploy deploy : listDeploys) {
                temp.add(deploy.getVersion());
                DefaultArtifactVersion version = new DefaultArtifactVersion(deploy.getVersion());

                if (selectedItem == null) {
                    selectedItem = version;
                }

                if (version.compareTo(selectedItem) > 0) {
                    selectedItem = version;
                }
            }

            if (formMode == Mode.DEPLOY) {

                //update version segment
                if (selectedItem != null) {
                    // Increments the highest version, from the last segment backwards. A segment
                    // that stays below 10, or the first segment, is stored and the loop stops.
                    // Otherwise it becomes 0 and the segment before it is bumped. Examples: 1.2.3
                    // gives 1.2.4, 1.2.9 gives 1.3.0, 1.9.9 gives 2.0.0, 9.9.9 gives 10.0.0.
                    String[] array = selectedItem.toString().split("\\.");

                    //iteracao devera ser inversa
                    for (int i = array.length - 1; i > -1; i--) {
                        try {
                            // Non-digits are stripped first, so a segment such as 3-beta counts as
                            // 3; a segment with no digits left fails to parse.
                            int number = Integer.parseInt(array[i].replaceAll("[^\\d.]", ""));
                            number++;

                            if ((number < 10) || (i == 0)) {
                                array[i] = number + "";
                                break;
                            } else {
                                array[i] = "0";

                                if (i - 1 > -1) { //adiciona mais um
                                    int prox = Integer.parseInt(array[i - 1].replaceAll("[^\\d.]", ""));
                                    prox++;

                                    if (prox < 10) {
                                        array[i - 1] = prox + "";
                                        break;
                                    }
                                }
                            }

                        } catch (NumberFormatException e) {
                            // An unparsable version gives no suggestion: selectedItem becomes
                            // null, so nothing is appended and nothing is preselected.
                            array = null;
                            break;
                        }
                    }

                    if (array != null) {
                        String extra = "";
                        // Short versions are padded to three segments after bumping, e.g. 2 gives
                        // 3.0.0 and 1.9 gives 2.0.0.
                        if (array.length < 3) {
                            extra = ".0";

                            if (array.length < 2) {
                                extra += ".0";
                            }
                        }

                        // parseVersion rewrites the highest existing version object in place, so
                        // from here selectedItem holds the suggested next version.
                        selectedItem.parseVersion(String.join(".", array) + extra);
                    }

                    if (array == null) {
                        selectedItem = null;
                    }
                } else {
                    selectedItem = new DefaultArtifactVersion("1.0.0");
                }

                if (selectedItem != null) {
                    // The suggestion is appended after the existing versions and is selected
                    // below, e.g. existing 1.0.0 and 1.2.9 give the list 1.0.0, 1.2.9, 1.3.0 with
                    // 1.3.0 selected.
                    temp.add(selectedItem.toString());
                }
            }

            list = new String[temp.size()];
            temp.toArray(list);
        } else if (!textBotId.getText().equals("") && formMode == Mode.UPDATE) {
            // In UPDATE mode a non-empty bot id without deployments is flagged with a red border.
            textBotId.setBorder(new LineBorder(Color.RED, 1));
        }

        // The first call creates the combo; later calls refill the same instance, so its place in
        // the layout and its listeners stay.
        if (versionList == null) {
            versionList = new JComboBox(list);
        } else {
            versionList.removeAllItems();

            for (String s : list) {
                versionList.addItem(s);
            }
        }

        // An update needs an existing version, so the combo and the button follow whether the list
        // is empty; conButton is still null on the first call from loadGUI.
        if (formMode == Mode.UPDATE) {
            UPDATE_ENABLED = list.length > 0;
            versionList.setEnabled(UPDATE_ENABLED);

            if (conButton != null) {
                conButton.setEnabled(UPDATE_ENABLED);
            }
        }

        if (selectedItem != null) {
            versionList.setSelectedItem(selectedItem.toString());
        }
    }

    /**
     * Perform deploy or update bot according to the chosen mode of the
     * interface.
     */
    private void process() {
        // Both the package file and a bot id are required; otherwise a message is shown and the
        // form stays open for correction.
        if (file == null || textBotId.getText().equals("")) {

            String errorMessage;
            String textMode;

            if (formMode == Mode.DEPLOY) {
                errorMessage = "Can't deploy without selecting the bot id and file.";
                textMode = "Deploy";
            } else {
                errorMessage = "Can't deploy without selecting the bot id, version and file.";
                textMode = "Update";
            }

            JOptionPane.showMessageDialog(this, errorMessage,
                    textMode + " Error", JOptionPane.INFORMATION_MESSAGE);

        } else {
            // Controls are locked and the loading panel is shown before the worker starts, so the
            // button cannot start a second request meanwhile.
            enableComponents(false);
            // The work runs off the Swing thread; the messages and the re-enabling are passed back
            // through SwingUtilities.invokeLater.
            new Thread(() -> {

                //file botproj --> get current project
                File botproj = BotprojUtil.findBotProjFile(PropertiesController.gi().getCurrentProject().getProjectFile());

                // Writes the chosen botId back into the .botproj before calling the CLI. If this
                // read or write fails, nothing is deployed or updated and the error is shown.
                try {
                    JsonObject jsonObj = JsonParser.parseString(Files.readString(botproj.toPath())).getAsJsonObject();
                    jsonObj.addProperty("botId", textBotId.getText());
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    Writer writer = Files.newBufferedWriter(Paths.get(botproj.toURI()));
                    // Round-tripping through a JsonElement lets the pretty-printing Gson rewrite
                    // the whole file with the new botId.
                    gson.toJson(gson.fromJson(jsonObj.toString(), JsonElement.class), writer);
                    writer.close();
                } catch (JsonIOException | JsonSyntaxException | IOException e) {
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(this, "Can't save the bot id in " + botproj.getName() + ".",
                                (formMode == Mode.DEPLOY ? "Deploy" : "Update") + " Error", JOptionPane.INFORMATION_MESSAGE);
                        enableComponents(true);
                    });
                    return;
                }

                //se for javascript ou typescript os dois serao despachados para a maquina como javscript
                if (technology.equals(CodeGenerator.Technology.TYPESCRIPT.toString())) {
                    // The field itself changes, so later actions in this dialog keep JAVASCRIPT.
                    technology = CodeGenerator.Technology.JAVASCRIPT.toString();
                }

                String ret;
                String textMode;

                if (formMode == Mode.DEPLOY) {
                    // Deploy reads the combo's editor so a typed version is sent; update reads the
                    // selected existing version.
                    ret = CLIControler.deploy(file, textBotId.getText(), (String) versionList.getEditor().getItem(), technology);
                    textMode = "Deployment ";
                    // The version list is then reloaded on the Swing thread, so the next
                    // suggestion follows the version just deployed.
                    SwingUtilities.invokeLater(this::listDeploys);
                } else {
                    ret = CLIControler.update(file, textBotId.getText(), (String) versionList.getSelectedItem(), technology);
                    textMode = "Update ";
                }

                SwingUtilities.invokeLater(() -> {
                    // Success is judged from the client's text alone: any case-insensitive
                    // occurrence of error gives an Error title and keeps the dialog open;
                    // otherwise the dialog is disposed.
                    JOptionPane.showMessageDialog(this, ret, textMode + (ret.toLowerCase().contains("error") ? "Error" : "Success"), JOptionPane.INFORMATION_MESSAGE);
                    enableComponents(true);
                    if (!ret.toLowerCase().contains("error")) {
                        this.dispose();
                    }
                });
            }).start();

        }
    }

    private void enableComponents(boolean enabled) {
        // The loading panel is the inverse of the controls: shown while they are locked and hidden
        // once they are usable again.
        loadIconPanel.setVisible(!enabled);
        tecList.setEnabled(enabled);
        buttonLoadFile.setEnabled(enabled);
        versionList.setEnabled(enabled);
        conButton.setEnabled(enabled);
        textBotId.setEnabled(enabled);
    }

    /**
     * Opens a file chooser to select the bot file to be sent.
     */
    private void loadFile() {

        // The chooser filter is keyed by the label BOT with the accepted package extensions.
        HashMap<String, String[]> extTypes = new HashMap<>();
        extTypes.put("BOT", new String[]{"tar.gz", "zip", "jar"});
        String projectPath;

        // The chooser starts next to the last chosen file, otherwise at the project path.
        if (this.file != null) {
            projectPath = this.file.getParent();
        } else { //caso contrario entrara na pasta padrao do projeto.
            projectPath = PropertiesController.gi().getCurrentProject().getProjectFile().getAbsolutePath();
        }

        File file = UIUtils.fileChooserLoad(projectPath, extTypes, this);

        // A null result from the chooser keeps the earlier file.
        if (file != null) {
            this.file = file;
            labelPathFile.setText(file.getAbsolutePath());
            labelPathFile.setToolTipText(file.getAbsolutePath());
        }
    }

    private void checkFile() {
        String[][] path = null;

        // Each technology lists search groups in priority order, each group being folder names
        // followed by a name suffix. For Java the fat jar under target is preferred over any jar
        // there; for Python a tar.gz under dist is preferred over a zip in the project folder. Any
        // other technology gives null and no preselection.
        if (CodeGenerator.Technology.JAVA.toString().equals(technology)) {
            path = new String[][]{{"target", "-jar-with-dependencies.jar"}, {"target", ".jar"}};
        } else if (CodeGenerator.Technology.PYTHON.toString().equals(technology)) {
            path = new String[][]{{"dist", ".tar.gz"}, {".zip"}};
        } else if ((CodeGenerator.Technology.JAVASCRIPT.toString().equals(technology)) || (CodeGenerator.Technology.TYPESCRIPT.toString().equals(technology))) {
            path = new String[][]{{".tar.gz"}, {".zip"}, {".rar"}};
        }

        File file = searchFile(path);

        if (file != null) {
            this.file = file;
            labelPathFile.setText(file.getAbsolutePath());
            labelPathFile.setToolTipText(file.getAbsolutePath());
        }

    }

    /**
     * Searches the project folder for the first file matching one of the given
     * groups; each group lists the folders to enter followed by the file
     * name or suffix.
     */
    private File searchFile(String[][] path) {
        if (path != null) {
            for (int group = 0; group < path.length; group++) {
                // Each group starts again from the project folder. When a named folder is missing,
                // the search goes on in the folder reached so far, e.g. without target the Java
                // groups look for jar files in the project folder.
                File folder = PropertiesController.gi().getCurrentProject().getProjectFile();

                for (int i = 0; i < path[group].length; i++) {

                    if (i != path[group].length - 1) {
                        for (File f : folder.listFiles()) {
                            if (f.isDirectory() && f.getName().equals(path[group][i])) {
                                folder = f;
                                break;
                            }
                        }
                    } else {
                        // The first match in listFiles order wins, and the platform does not
                        // define that order.
                        for (File f : folder.listFiles()) {
                            if (!f.isDirectory() && (f.getName().endsWith(path[group][i]) || f.getName().equals(path[group][i]))) {
                                return f;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no group matched or when no groups were given.
        return null;
    }

    /**
     * action controller and events responsible for triggering all actions in
     * the interface
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Each source has its own branch; events from versionList match none of them and do
        // nothing.
        if (this.botIdTimer == e.getSource()) {
            listDeploys();
        } else if (conButton == e.getSource()) {
            process();
        } else if (buttonLoadFile == e.getSource()) {
            loadFile();
        } else if (tecList == e.getSource()) {
            // Only the stored name changes; the preselected file is not searched again.
            technology = (String) tecList.getSelectedItem();
        }
    }

    /**
     * triggers the focus gained, starting the timer that reloads the bot
     * versions
     */
    @Override
    public void focusGained(FocusEvent e) {
        // Focusing the bot id field on its own schedules a version reload one second later.
        this.botIdTimer.start();
    }

    /**
     * triggers the focus lost event
     *
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Leaving the field cancels a reload that is still pending.
        this.botIdTimer.stop();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Each insertion, removal or attribute change restarts the one-second countdown, so typing
        // abc quickly causes a single lookup for abc.
        this.botIdTimer.restart();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        this.botIdTimer.restart();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        this.botIdTimer.restart();
    }
}
