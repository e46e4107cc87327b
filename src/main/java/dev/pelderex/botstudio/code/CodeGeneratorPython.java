/*
 * Renders each Instruction as Python for the script being edited in a text pane, so the output
 * depends on the pane's current text and caret. If the text defines a class extending WebBot or
 * DesktopBot, calls go through self. Otherwise the bot variable is the last WebBot or DesktopBot
 * assignment before the caret, or bot when there is none. Find builders record element ids in a
 * per-instance set.
 */
package dev.pelderex.botstudio.code;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

import org.apache.commons.lang3.StringUtils;

/**
 * Code Generator to Python.
 *
 */
public class CodeGeneratorPython implements CodeGenerator {
    private Set<String> resources;
    /**
     * Editor whose text and caret position are read again on every gen call.
     */
    private JTextPane textSourceCode;

    public CodeGeneratorPython(JTextPane codePanel) {
        this.textSourceCode = codePanel;
        resources = new HashSet<>();
    }

    @Override
    public Technology getTechnology() {
        return Technology.PYTHON;
    }

    @Override
    public String gen(Instruction instruction) {
        // Resolved before dispatch, though only the CLICK_LAST and MOVE_LAST cases use it
        // directly; each call rescans the editor text.
        String variable = getVariable();
        switch (instruction.type) {
            case FIND_IMAGE:
                return genFindImage(instruction);
            case FIND_TEXT:
                return genFindText(instruction);
            case CLICK_RELATIVE:
                return genClickRelative(instruction);
            case COMMENT:
                return genComment(instruction);
            case CLICK_LAST:
                return variable + ".click()";
            case MOVE_LAST:
                return variable + ".move()";
            case DOCUMENT_GET_FIRST_ENTRY:
                return genDocGetFirstEntry(instruction);
            case DOCUMENT_READ:
                return genDocRead(instruction);
            default:
                return null;
        }
    }

    private String genFindImage(Instruction instruction) {
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        if (isPythonClass()) {
            // Produces a two-line if block with a body indented four spaces; inside a bot class,
            // not_found is called as a method on self.
            return "if not self.find(\"" + elementId + "\", matching=0.97, waiting_time=" + maxSearchTime + "):" +
                    "\n    self.not_found(\"" + elementId + "\")";
        }
        // Outside a class, for variable b with "logo" and "3000", the result is if not
        // b.find("logo", matching=0.97, waiting_time=3000): followed by a newline and an indented
        // not_found("logo").
        return "if not " + getVariable() + ".find(\"" + elementId + "\", matching=0.97, waiting_time=" + maxSearchTime + "):" +
                "\n    not_found(\"" + elementId + "\")";
    }

    private String genFindText(Instruction instruction) {
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        if (isPythonClass()) {
            return "if not self.find_text(\"" + elementId + "\", threshold=230, waiting_time=" + maxSearchTime + "):" +
                    "\n    self.not_found(\"" + elementId + "\")";
        }
        return "if not " + getVariable() + ".find_text(\"" + elementId + "\", threshold=230, waiting_time=" + maxSearchTime + "):" +
                "\n    not_found(\"" + elementId + "\")";
    }

    private String genClickRelative(Instruction instruction) {
        // Text params such as " 15" are trimmed before parsing; text that is not an integer throws
        // NumberFormatException.
        int x = Integer.parseInt(instruction.params.get(0).toString().trim());
        int y = Integer.parseInt(instruction.params.get(1).toString().trim());
        return getVariable() + ".click_relative(" + x + ", " + y + ")";
    }

    private String genComment(Instruction instruction) {
        String s = (String) instruction.params.get(0);
        String url = (String) instruction.params.get(1);

        if (StringUtils.isEmpty(url)) {
            // Python uses # for the marker line; a null or empty url omits the url field.
            return "# #{image:\"" + s + "\"}\n";
        }
        return "# #{image:\"" + s + "\", url: \"" + url + "\"}\n";
    }

    private String genDocGetFirstEntry(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String anchorText = (String) instruction.params.get(1);
        return var + " = parser.get_first_entry(\"" + anchorText + "\")";
    }

    private String genDocRead(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String point1DiffX = (String) instruction.params.get(1);
        String point1DiffY = (String) instruction.params.get(2);
        String point2DiffX = (String) instruction.params.get(3);
        String point2DiffY = (String) instruction.params.get(4);

        return "value = parser.read(" + var + ", " + point1DiffX + ", " + point1DiffY + ", " + point2DiffX + ", " + point2DiffY + ")";
    }

    private String getVariable() {
        if (isPythonClass()) return "self";

        // Group 1 captures the run of non-blank characters just before =, and .* cannot cross a
        // line break, so the constructor call must close on the same line.
        String botVarRegex = "(\\S+)[\\s]*\\=[\\s]*(?:Web|Desktop)Bot\\(.*\\)";
        Pattern pattern = Pattern.compile(botVarRegex);
        // Only the text before the caret is scanned, so an assignment below the insertion point is
        // ignored.
        Matcher matcher = pattern.matcher(textSourceCode.getText().substring(0, textSourceCode.getCaretPosition()));

        // Getting last match
        String variable = null;
        // Keeping the last match lets a later assignment win: with a = WebBot() and then b =
        // DesktopBot() above the caret, b is returned.
        while (matcher.find()) {
            variable = matcher.group(1);
        }

        if (variable == null) {
            return "bot";
        }
        return variable;
    }

    private boolean isPythonClass() {
        // Scans the whole text regardless of the caret, so a matching class anywhere switches
        // every builder to self.
        String regex = "class [\\S]+\\((?:Web|Desktop)Bot\\):";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(textSourceCode.getText());

        return matcher.find();
    }
}
