/*
 * Pairs a command type with its parameter list, and maps command names such as find or
 * clickRelative to types.
 */
package dev.pelderex.botstudio.code;

import java.util.Arrays;
import java.util.List;

public class Instruction {

    public enum Type {
        CLICK_LAST("click"), PASTE("paste"), TYPE_ENTER("typeEnter"),
        TYPE_TAB("typeTab"), TYPE_DOWN("typeDown"), COMMENT("#"),
        FIND_TEXT("findText"), FIND_IMAGE("find"), CLICK_RELATIVE("clickRelative"),
        SELECT_ALL("selectAll"), WAIT("wait"), MOVE_LAST("move"),
        DOCUMENT_GET_FIRST_ENTRY("getFirstEntry"), DOCUMENT_READ("read");

        private String name;

        Type(String string) {
            this.name = string;
        }

        public static Type fromString(String text) throws Exception {
            for (Type b : Type.values()) {
                // Matching ignores case, so FIND resolves to FIND_IMAGE; unknown names throw a
                // plain Exception.
                if (b.name.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            throw new Exception("Command not Found: " + text);
        }
    }

    Type type;
    List<Object> params;

    /**
     * params stays null; the generators read no params only for CLICK_LAST and MOVE_LAST.
     */
    public Instruction(Type type) {
        this.type = type;
    }

    public Instruction(Type type, List<Object> params) {
        this.type = type;
        this.params = params;
    }

    public Instruction(Type type, Object... params) {
        this.type = type;
        // Arrays.asList yields a fixed-size list backed by the argument array.
        this.params = Arrays.asList(params);
    }
}
