/*
 * Contract for turning one Instruction into source text for one of four target languages.
 */
package dev.pelderex.botstudio.code;

public interface CodeGenerator {
    enum Technology {
        JAVA, PYTHON, JAVASCRIPT, TYPESCRIPT
    }

    String gen(Instruction instruction);

    CodeGenerator.Technology getTechnology();
}
