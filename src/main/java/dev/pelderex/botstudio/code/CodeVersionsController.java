/*
 * Keeps an undo and redo history of up to 20 code snapshots in slots 0 to 19, with a cursor moved
 * by addVersion, getPreviousVersion and getNextVersion. Adding below the last slot drops every
 * newer snapshot. Adding at a full last slot shifts all slots down by one, discarding slot 0.
 */
package dev.pelderex.botstudio.code;

import java.util.HashMap;

/**
 * Controller to edit actions.
 *
 */
public class CodeVersionsController {

    private static int BUFFER_LENGTH = 20;
    /**
     * Shared instance returned by gi(); initialize() replaces it, so references taken earlier keep
     * the old history.
     */
    private static CodeVersionsController instance = new CodeVersionsController();

    private HashMap<Integer, CodeVersion> buffer = new HashMap<>();
    private int currentIndex;

    public CodeVersionsController() {
        for (int i = 0; i < BUFFER_LENGTH; i++) {
            this.buffer.put(i, null);
        }
        currentIndex = 0;
    }

    public static CodeVersionsController gi() {
        return instance;
    }

    public void initialize() {
        instance = new CodeVersionsController();
    }

    public void addVersion(String code, int carretPosition) {
        CodeVersion newVersion = new CodeVersion(code, carretPosition);
        if (code != null) {
            if (this.currentIndex > 0 && this.currentIndex < BUFFER_LENGTH - 1) {
                // The first add leaves currentIndex at 1 over an empty slot, so the second add
                // writes slot 1 without advancing; from then on each add advances first. Three
                // adds fill slots 0, 1 and 2 and leave currentIndex at 2.
                if (this.currentIndex > 1 || (this.currentIndex == 1 && this.buffer.get(currentIndex) != null)) {
                    this.currentIndex++;
                }
            }
            
            // Below the last slot, or at the last slot while it is still empty, writes at
            // currentIndex and drops later entries; at the filled last slot, shifts everything down
            // and appends.
            if (this.currentIndex < BUFFER_LENGTH - 1 || this.buffer.get(this.currentIndex) == null) {
                this.addToListInTheMiddle(newVersion);
            } else {
                this.addAsCircularList(newVersion);
            }

            if (this.currentIndex == 0) {
                this.currentIndex++;
            }
        }
    }

    public CodeVersion getPreviousVersion() {
        int temp = this.currentIndex - 1;
        if (temp >= 0) {
            this.currentIndex = temp;
            return this.buffer.get(this.currentIndex);
        }
        return null;
    }

    public CodeVersion getNextVersion() {
        int temp = this.currentIndex + 1;
        // Moves forward only from a filled slot, and the slot it returns may itself be null.
        if (temp < BUFFER_LENGTH && this.buffer.get(this.currentIndex) != null) {
            this.currentIndex = temp;
            return this.buffer.get(this.currentIndex);
        }
        return null;
    }

    private void addAsCircularList(CodeVersion newVersion) {
        HashMap<Integer, CodeVersion> temp = new HashMap<>();
        for (Integer i: this.buffer.keySet()) {
            if (i != BUFFER_LENGTH - 1) {
                // Each slot takes its successor's snapshot, so the snapshot in slot 0 is discarded
                // and slot 19 is then refilled.
                temp.put(i, this.buffer.get(i + 1));
            }
        }
        this.buffer.clear();
        this.buffer = temp;
        this.buffer.put(BUFFER_LENGTH - 1, newVersion);
    }

    private void addToListInTheMiddle(CodeVersion newVersion) {
        this.buffer.put(currentIndex, newVersion);
        for (Integer i : this.buffer.keySet()) {
            if (i > this.currentIndex) {
                this.buffer.put(i, null);
            }
        }
    }
}
