/*
 * Modal dialog that asks for an anchor text, prefilled with the given text, and passes the
 * submitted value to a PdfScrapperDialogListener. The constructor builds and shows the dialog, so
 * it returns only after the dialog closes. Closing it without pressing the button never calls the
 * listener.
 */
package dev.pelderex.botstudio.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PdfScrapperDialog extends JDialog implements ActionListener {

    private PdfScrapperDialogListener listener;

    private JTextField textAnchorText;

    private JButton buttonSubmit;

    public PdfScrapperDialog(Window owner, PdfScrapperDialogListener listener, String text) {
        super(owner, "PDF Operation");
        this.listener = listener;

        loadGUI(text);
    }

    /**
     * Carrega a GUI
     */
    private void loadGUI(String text) {
        Container c = getContentPane();
        // Each row is a panel 400 px wide, so the leading FlowLayout stacks the three rows
        // vertically in the 400 px window.
        c.setLayout(new FlowLayout(FlowLayout.LEADING));

        
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setPreferredSize(new Dimension(400, 35));
        JLabel l = new JLabel("Anchor Text:");
        l.setPreferredSize(new Dimension(70, 30));
        textAnchorText = new JTextField(20);
        textAnchorText.setText(text);
        p.add(l);
        p.add(textAnchorText);
        c.add(p);

        // This row holds only the "Type:" label.
        p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setPreferredSize(new Dimension(400, 35));
        l = new JLabel("Type:");
        l.setPreferredSize(new Dimension(70, 20));
        p.add(l);
        c.add(p);

        p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p.setPreferredSize(new Dimension(400, 35));
        buttonSubmit = new JButton("SUBMIT");
        buttonSubmit.addActionListener(this);
        p.add(buttonSubmit);
        c.add(p);

        // Modality is set before showing so setVisible blocks until dispose; showing comes last so
        // every component exists when it appears.
        setModal(true);
        setSize(new Dimension(400, 170));
        setVisible(true);

       
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (buttonSubmit == e.getSource()) {
            // The listener receives the field's current text, which may differ from the prefilled
            // value.
            listener.pdfScrapperAction(textAnchorText.getText());
            dispose();
        }
    }
}
