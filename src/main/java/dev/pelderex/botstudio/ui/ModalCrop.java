/*
 * Shows a modal form that collects one crop command and hands it back to the caller. The
 * constructor builds the controls through loadGUI. run() then shows the dialog, which blocks until
 * it is disposed, and returns what actionPerformed stored in command. A submit with a non-empty
 * name builds a CropCommand and closes the dialog. Closing the window goes through
 * actionPerformed(null), which clears the result so run() returns null.
 */
package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.component.textprompt.TextPrompt;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ModalCrop extends JDialog implements ActionListener {

    private JTextField nameText;
    private JTextField urlText;
    private JButton submitButton;

    private JComboBox<CropActions> actions;
    private ButtonGroup modeGroup;

    /**
     * Result read by run(); it stays null until a valid submit and is set back to null when the
     * window is closed.
     */
    private CropCommand command;
    /**
     * Fixed by the constructor; when true the form shows the URL row instead of the action and
     * mode rows, yet those hidden controls are still built and keep their defaults.
     */
    private Boolean screenSave;

    public ModalCrop(JFrame parent) {
        this(parent, false);
    }
    
    public ModalCrop(JFrame parent, boolean screenSave) {
        super(parent,"Crop Actions", true);
        this.screenSave = screenSave;
        setModal(true);

        loadGUI();
    }

    public void loadGUI() {
        /**
         * Create a custom panel so can have a variable sized layout.
         */
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JPanel namePanel = new JPanel();
        JLabel nameLabel = new JLabel("Name:");
        nameLabel.setPreferredSize(new Dimension(100, 20));

        nameText = new JTextField();
        nameText.setPreferredSize(new Dimension(200, 25));

        namePanel.add(nameLabel);
        namePanel.add(nameText);

        JPanel urlPanel = new JPanel();
        JLabel urlLabel = new JLabel("URL:");
        urlLabel.setPreferredSize(new Dimension(100, 20));

        urlText = new JTextField();
        urlText.setPreferredSize(new Dimension(200, 25));
        
        /**
         * Creates a placeholder for the url input text box.
         */
        TextPrompt urlTextPrompt = new TextPrompt("Optional", urlText);
        urlTextPrompt.changeAlpha(0.75f);

        urlPanel.add(urlLabel);
        urlPanel.add(urlText);

        /**
         * Creates the action panel block with it's components.
         */
        JPanel actionPanel = new JPanel();
        JLabel actionLabel = new JLabel("Action:");
        actionLabel.setPreferredSize(new Dimension(100, 20));

        // The dialog also listens to this combo box, so a selection change reaches
        // actionPerformed; with an empty name that only moves focus to the name field.
        actions = new JComboBox<>(CropActions.values());
        actions.addActionListener(this);
        actions.setPreferredSize(new Dimension(200,25));
        actionPanel.add(actionLabel);
        actionPanel.add(actions);

        /**
         * Creates the mode panel block with it's components.
         */
        JPanel modePanel = new JPanel();
        JLabel modeLabel = new JLabel("Mode:");
        modeLabel.setPreferredSize(new Dimension(100,20));

        modeGroup = new ButtonGroup();

        // The action command strings, not the labels, go into CropCommand, so Image yields
        // FIND_IMAGE and Text yields FIND_TEXT.
        JRadioButton modeImage = new JRadioButton("Image");
        modeImage.setSelected(true);
        modeImage.setActionCommand("FIND_IMAGE");

        modeGroup.add(modeImage);

        JRadioButton modeText = new JRadioButton("Text");
        modeText.setActionCommand("FIND_TEXT");

        modeGroup.add(modeText);

        modePanel.add(modeLabel);
        modePanel.add(modeImage);
        modePanel.add(modeText);

        /**
         * Creates the submit button panel block with it's components.
         */
        JPanel submitPanel = new JPanel();
        submitPanel.setPreferredSize(new Dimension(350, 30));

        submitButton = new JButton("Submit");
        submitButton.addActionListener(this);

        submitPanel.add(submitButton);

        /**
         *  Associate the frame fields with the custom panel.
         */
        panel.add(namePanel);
        
        // In screen-save mode the command still carries the first action, FIND, and the mode
        // FIND_IMAGE, because those controls exist but are not shown.
        if (screenSave) {
            panel.add(urlPanel);
        } else {
            panel.add(actionPanel);
            panel.add(modePanel);
        }
        
        /**
         * Defines the height of the frame according with the mode.
         */
        int screenHeight = screenSave ? 180 : 200;

        panel.add(submitPanel);

        // The single URL row fits in 180 pixels, while the action and mode rows need 200.
        setSize(350, screenHeight);

        getContentPane().add(panel);

        // A null reference centres the dialog on the screen rather than over the parent frame.
        setLocationRelativeTo(null);

        // Closing through the window decoration takes the cancel path, so run() returns null.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                actionPerformed(null);
            }
        });
    }

    public CropCommand run() {
        // The dialog is modal, so setVisible blocks here until dispose() runs in actionPerformed;
        // only then is command read.
        setVisible(true);
        return command;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null event means cancellation from the window listener; any real event first needs a
        // name, so an empty name never builds a command.
        if (e != null) {
            if (!nameText.getText().isEmpty()) {
                if (e.getSource() == submitButton) {
                    CropActions action = (CropActions) actions.getSelectedItem();
                    command = new CropCommand(nameText.getText(),
                            urlText.getText(),
                            action,
                            modeGroup.getSelection().getActionCommand());
                    dispose();
                }
            } else {
                nameText.requestFocusInWindow();
            }
        } else {
            command = null;
            dispose();
        }
    }

    public enum CropActions {
        FIND,
        CLICK,
        MOVE,
        CLICK_RELATIVE;

        /**
         * Updates the toString function, it transform the initial character in upper case and the rest characters in lower case.
         */
        @Override
        public String toString() {
            // Example: CLICK becomes click and then Click; CLICK_RELATIVE gives Click_relative,
            // since only the first character is raised.
            String temp = super.toString().toLowerCase();
            return temp.substring(0, 1).toUpperCase() + temp.substring(1);
        }
    }
}
