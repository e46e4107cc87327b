/*
 * Holds one editor snapshot: the source text together with the caret position to restore with it,
 * both changeable through setters.
 */
package dev.pelderex.botstudio.code;

/**
 *  Code Version.
 *
 */
public class CodeVersion {
    private String code;
    /**
     * Caret offset into code.
     */
    private int carretPosition;

    public CodeVersion(String code, int carretPosition) {
        this.code = code;
        this.carretPosition = carretPosition;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCarretPosition() {
        return carretPosition;
    }

    public void setCarretPosition(int carretPosition) {
        this.carretPosition = carretPosition;
    }
}
