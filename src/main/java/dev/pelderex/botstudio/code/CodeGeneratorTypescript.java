/*
 * Renders each Instruction as one TypeScript statement awaiting a bot object, and its templates
 * produce the same text as the JavaScript generator. Dispatch by type sends each instruction to a
 * private builder that splices the params into a call template. Find builders record element ids
 * in a per-instance set.
 */
package dev.pelderex.botstudio.code;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 *  Code Generator to Typescript.
 *
 */
public class CodeGeneratorTypescript implements CodeGenerator {
    private Set<String> resources;

    public CodeGeneratorTypescript() {
        resources = new HashSet<>();
    }

    @Override
    public Technology getTechnology() {
        return Technology.TYPESCRIPT;
    }

    @Override
    public String gen(Instruction instruction) {
        // Types that lack a case, among them SELECT_ALL and TYPE_TAB, produce null.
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
                return "await bot.click();";
            case MOVE_LAST:
                return "await bot.move();";
            case DOCUMENT_GET_FIRST_ENTRY:
                return genDocGetFirstEntry(instruction);
            case DOCUMENT_READ:
                return genDocRead(instruction);
            default:
                return null;
        }
    }

    private String genFindImage(Instruction instruction) {
        // Both params are cast to String. For "ok" and "2000" the result is if (await
        // bot.find("ok", 0.97, 2000) === null) {\tnotFound("ok");\treturn;} on a single line.
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        return "if (await bot.find(\"" + elementId + "\", 0.97, " + maxSearchTime + ") === null) {" +
                "\tnotFound(\"" + elementId + "\");" +
                "\treturn;" +
                "}";
    }

    private String genFindText(Instruction instruction) {
        String elementId = (String) instruction.params.get(0);
        String maxSearchTime = (String) instruction.params.get(1);
        resources.add(elementId);
        // Text search passes 0.97 as its second argument here, the same value as the image search.
        return "if (await bot.findText(\"" + elementId + "\", 0.97, " + maxSearchTime + ") === null) {" +
                "\tnotFound(\"" + elementId + "\");" +
                "\treturn;" +
                "}";
    }

    private String genClickRelative(Instruction instruction) {
        // toString handles Integer or String params, and trim lets " 7" parse as 7; non-numeric
        // text throws NumberFormatException. No semicolon is appended.
        int x = Integer.parseInt(instruction.params.get(0).toString().trim());
        int y = Integer.parseInt(instruction.params.get(1).toString().trim());
        return "await bot.clickRelative(" + x + ", " + y + ")";
    }

    private String genComment(Instruction instruction) {
        String s = (String) instruction.params.get(0);
        String url = (String) instruction.params.get(1);
        // A null or empty url gives the short marker; either form ends with a newline.
        if (StringUtils.isEmpty(url)) {
            return "// #{image:\"" + s + "\"}\n";
        }

        return "// #{image:\"" + s + "\", url: \"" + url + "\"}\n";
    }

    private String genDocGetFirstEntry(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String anchorText = (String) instruction.params.get(1);
        // Assigns to the given name without let or const.
        return var  + " = parser.getFirstEntry(\"" + anchorText + "\")";
    }

    private String genDocRead(Instruction instruction) {
        String var = (String) instruction.params.get(0);
        String point1DiffX = (String) instruction.params.get(1);
        String point1DiffY = (String) instruction.params.get(2);
        String point2DiffX = (String) instruction.params.get(3);
        String point2DiffY = (String) instruction.params.get(4);

        // The offsets are inserted unquoted, so they must already be valid TypeScript expressions.
        return "value = parser.read(" + var + ", " + point1DiffX + ", " + point1DiffY + ", " + point2DiffX + ", " + point2DiffY + ")";
    }
}
