/*
 * Draws each instruction as a labelled box, stacked vertically; render swaps in a new list and
 * requests a repaint.
 */
package dev.pelderex.botstudio.code;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel for holding visual instructions.
 *
 */
public class VisualInstructionPanel extends JPanel {
    public List<Instruction> instructions = new ArrayList<>();

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;

        for (int i = 0; i < instructions.size(); i++) {
            Instruction instruction = instructions.get(i);

            // Boxes are 50 pixels high on a 70-pixel pitch, leaving 20 pixels between them; for i
            // = 2 the box top is at 170 and the label baseline at 200.
            g2.drawRect(50, 30 + (70 * i), 200, 50);
            g2.drawString(instruction.type.toString(), 70, 60 + (70 * i));
        }
    }

    public void render(List<Instruction> instructions) {
        this.instructions = instructions;
        repaint();
    }
}
