package dev.pelderex.botstudio.code;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory which knows how to parse strings and convert to instructions for renderer.
 *
 */
public class InstructionFactory {

    /**
     * Creates an Instruction based on the imput string.
     *
     * @param command the command
     * @return the instruction.
     */
    public Instruction parse(String command) throws Exception {
        Instruction.Type instructionType;
        List<Object> params = new ArrayList<>();
        // Removes every "#", not only the leading one, e.g. "#a#b" gives "ab".
        if (command.startsWith("#")) { // Exceção do comentário
            instructionType = Instruction.Type.COMMENT;
            params.add(command.replaceAll("#", ""));
        } else {
            // Text before the first "(", or the whole command when there is none, e.g. "find(a,5)"
            // gives "find".
            String commandName = command.split("\\(")[0];
            instructionType = Instruction.Type.fromString(commandName);
        }
        // Added after the comment text, so for a comment the text is param 0. Without parentheses
        // a single null is added.
        for (String param : this.getCommandParams(command)) {
            params.add(param);
        }
        return new Instruction(instructionType, params);
    }

    /**
     * Gets the command params.
     *
     * @param command
     */
    private String[] getCommandParams(String command) {
        // Splitting keeps surrounding spaces, e.g. "(a, 5)" gives "a" and " 5".
        String between = getBetween('(', ')', command);
        if (between != null && between.contains(",")) {
            return between.split(",");
        }
        return new String[]{between};
    }

    /**
     * Gets the text between the first occurrences of two characters.
     *
     * @param start     the opening character.
     * @param end       the closing character.
     * @param container the text to search in.
     * @return the text between both characters, or null if one is missing.
     */
    private String getBetween(char start, char end, String container) {
        int startIndex = container.indexOf(start);
        // Both indexes are first occurrences, so a value containing ")" is cut at that character.
        int endIndex = container.indexOf(end);

        if (startIndex != -1 && endIndex != -1) {
            return container.substring(startIndex + 1, endIndex);
        }

        return null;
    }
}
