/*
 * Renders each Instruction as one Java statement of a bot script. It dispatches on the
 * instruction's type to a private builder, which splices the params into a fixed call template.
 * The find builders also add each element id to a per-generator set, so one instance gathers ids
 * across every gen call made on it.
 */
package dev.pelderex.botstudio.code;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Code Generator to Java.
 *
 */
public class CodeGeneratorJava implements CodeGenerator {
    /**
     * Element ids seen by the find builders; it is a HashSet, so an id used repeatedly is stored
     * once.
     */
    private Set<String> resources;

    public CodeGeneratorJava() {
        resources = new HashSet<>();
    }

    @Override
    public Technology getTechnology() {
        return Technology.JAVA;
    }

    @Override
    public String gen(Instruction instruction) {
        // Types without a case here, such as PASTE, WAIT or TYPE_ENTER, fall to default and yield
        // null, so callers must handle a null result.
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
                return "click();";
            case MOVE_LAST:
                return "move();";
            case DOCUMENT_GET_FIRST_ENTRY:
                return genDocGetFirstEntry(instruction);
            case DOCUMENT_READ:
                return genDocRead(instruction);
            default:
                return null;
        }
    }

    private String genFindImage(Instruction instruction) {
        // Both params are cast to String, so they must be strings, as InstructionFactory produces
        // them. The search time is pasted unquoted and must already be a valid Java expression.
        // For "login" and "5000" the output is if(!find("login", 0.97, 5000))
        // {\tnotFound("login");\treturn;} on a single line.
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        return "if(!find(\"" + elementId + "\", 0.97, " + maxSearchTime + ")) {" +
                "\tnotFound(\"" + elementId + "\");" +
                "\treturn;" +
                "}";
    }

    private String genFindText(Instruction instruction) {
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        return "if(!findText(\"" + elementId + "\", 230, " + maxSearchTime + ")) {" +
                "\tnotFound(\"" + elementId + "\");" +
                "\treturn;" +
                "}";
    }

    private String genClickRelative(Instruction instruction) {
        // The offsets come as Integer objects from BotStudio or as text from InstructionFactory.
        int x = Integer.parseInt(instruction.params.get(0).toString().trim());
        int y = Integer.parseInt(instruction.params.get(1).toString().trim());
        return "clickRelative(" + x + ", " + y + ");";
    }

    private String genComment(Instruction instruction) {
        String s = (String) instruction.params.get(0);
        String url = (String) instruction.params.get(1);
        // isEmpty treats null and "" alike. A "#note" command from InstructionFactory has no
        // parentheses, so its second param is null and the url-less form is chosen.
        if (StringUtils.isEmpty(url)) {
            return "// #{image:\"" + s + "\"}\n";
        }
        return "// #{image:\"" + s + "\", url: \"" + url + "\"}\n";
    }

    private String genDocGetFirstEntry(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String anchorText = (String) instruction.params.get(1);
        return "Entry " + var + " = parser.getFirstEntry(\"" + anchorText + "\");";
    }

    private String genDocRead(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String point1DiffX = (String) instruction.params.get(1);
        String point1DiffY = (String) instruction.params.get(2);
        String point2DiffX = (String) instruction.params.get(3);
        String point2DiffY = (String) instruction.params.get(4);

        return "value = parser.read(" + var + ", " + point1DiffX + ", " + point1DiffY + ", " + point2DiffX + ", " + point2DiffY + ");";
    }

}
