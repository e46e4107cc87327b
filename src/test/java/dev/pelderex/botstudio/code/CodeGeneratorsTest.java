/*
 * Checks that the Java, JavaScript, TypeScript and Python code generators each turn the same
 * instructions into the expected line of source. genAll builds the instructions with the argument
 * types the studio passes: strings for the name and wait time, ints for the relative offsets, and
 * strings for the document read numbers. Each test compares the whole array in one assertion, so
 * the order of genAll's entries and of every expected array must stay matched. The Python
 * generator also reads the editor pane it is given to choose the bot variable, so its test sets
 * the pane text and caret before generating. The last test starts from parsed text instead of
 * constructed instructions.
 */
package dev.pelderex.botstudio.code;

import static dev.pelderex.botstudio.code.Instruction.Type.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The code each generator gives for the instructions the crop and document jobs insert. */
class CodeGeneratorsTest {

    /** The instructions BotStudio builds, with the argument types it passes. */
    private static String[] genAll(CodeGenerator g, String url) {
        // The expected arrays list their outputs in this same order. WAIT comes last because every
        // generator tested here returns null for it.
        return new String[] {
                g.gen(new Instruction(FIND_IMAGE, "btn", "10000")),
                g.gen(new Instruction(FIND_TEXT, "btn", "10000")),
                g.gen(new Instruction(CLICK_LAST)),
                g.gen(new Instruction(MOVE_LAST)),
                g.gen(new Instruction(CLICK_RELATIVE, 5, -3)),
                g.gen(new Instruction(COMMENT, "shot", url)),
                g.gen(new Instruction(DOCUMENT_GET_FIRST_ENTRY, "_total", "Total:")),
                g.gen(new Instruction(DOCUMENT_READ, "_total", "1.5", "0", "2", "3.25")),
                g.gen(new Instruction(WAIT)) };
    }

    @Test
    void java() {
        CodeGenerator g = new CodeGeneratorJava();
        assertEquals(CodeGenerator.Technology.JAVA, g.getTechnology());
        // Java's text search passes 230 where its image search passes 0.97. The comment line
        // carries the url as a second member when one is given.
        assertArrayEquals(new String[] {
                "if(!find(\"btn\", 0.97, 10000)) {\tnotFound(\"btn\");\treturn;}",
                "if(!findText(\"btn\", 230, 10000)) {\tnotFound(\"btn\");\treturn;}",
                "click();",
                "move();",
                "clickRelative(5, -3);",
                "// #{image:\"shot\", url: \"https://docs.example/a\"}\n",
                "Entry _total = parser.getFirstEntry(\"Total:\");",
                "value = parser.read(_total, 1.5, 0, 2, 3.25);",
                null }, genAll(g, "https://docs.example/a"));
        // An empty url gives the image comment without a url member.
        assertEquals("// #{image:\"shot\"}\n", g.gen(new Instruction(COMMENT, "shot", "")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "JAVASCRIPT", "TYPESCRIPT" })
    void javascriptAndTypescript(String tech) {
        // Both languages share one body because their expected output is identical. The parameter
        // string must equal the Technology enum name.
        CodeGenerator g = tech.equals("JAVASCRIPT") ? new CodeGeneratorJavascript() : new CodeGeneratorTypescript();
        assertEquals(tech, g.getTechnology().name());
        // Unlike Java, the clickRelative and parser lines have no trailing semicolon, and findText
        // passes 0.97 just as find does.
        assertArrayEquals(new String[] {
                "if (await bot.find(\"btn\", 0.97, 10000) === null) {\tnotFound(\"btn\");\treturn;}",
                "if (await bot.findText(\"btn\", 0.97, 10000) === null) {\tnotFound(\"btn\");\treturn;}",
                "await bot.click();",
                "await bot.move();",
                "await bot.clickRelative(5, -3)",
                "// #{image:\"shot\", url: \"https://docs.example/a\"}\n",
                "_total = parser.getFirstEntry(\"Total:\")",
                "value = parser.read(_total, 1.5, 0, 2, 3.25)",
                null }, genAll(g, "https://docs.example/a"));
        assertEquals("// #{image:\"shot\"}\n", g.gen(new Instruction(COMMENT, "shot", "")));
    }

    @Test
    void python() {
        JTextPane pane = new JTextPane();
        // The generator looks in this pane for the bot variable, so the pane's text and caret
        // drive every output below.
        CodeGenerator g = new CodeGeneratorPython(pane);
        assertEquals(CodeGenerator.Technology.PYTHON, g.getTechnology());
        // A script without a bot variable: "bot"
        assertArrayEquals(new String[] {
                "if not bot.find(\"btn\", matching=0.97, waiting_time=10000):\n    not_found(\"btn\")",
                "if not bot.find_text(\"btn\", threshold=230, waiting_time=10000):\n    not_found(\"btn\")",
                "bot.click()",
                "bot.move()",
                "bot.click_relative(5, -3)",
                "# #{image:\"shot\"}\n",
                "_total = parser.get_first_entry(\"Total:\")",
                "value = parser.read(_total, 1.5, 0, 2, 3.25)",
                null }, genAll(g, null));
        // genAll passed a null url above and got no url member. A real url adds it here, just as
        // in the other languages.
        assertEquals("# #{image:\"shot\", url: \"https://docs.example/a\"}\n", g.gen(new Instruction(COMMENT, "shot", "https://docs.example/a")));

        // The last WebBot/DesktopBot assignment above the caret names the bot
        pane.setText("web = WebBot()\ndesk = DesktopBot()\n");
        // "web = WebBot()" plus its newline is 15 characters, so offset 15 is the start of the
        // second line and only the WebBot assignment lies above the caret.
        pane.setCaretPosition(15);
        assertEquals("web.click()", g.gen(new Instruction(CLICK_LAST)));
        // With the caret at the end, both assignments lie above it and the later one, desk, is
        // used.
        pane.setCaretPosition(pane.getDocument().getLength());
        assertEquals("if not desk.find(\"btn\", matching=0.97, waiting_time=10000):\n    not_found(\"btn\")",
                g.gen(new Instruction(FIND_IMAGE, "btn", "10000")));

        // Inside a bot class: self
        pane.setText("class Bot(DesktopBot):\n    def action(self):\n        pass\n");
        // Inside a class that extends DesktopBot, both the bot call and not_found are prefixed
        // with self.
        assertEquals("if not self.find_text(\"btn\", threshold=230, waiting_time=10000):\n    self.not_found(\"btn\")",
                g.gen(new Instruction(FIND_TEXT, "btn", "10000")));
        assertEquals("self.click_relative(1, 2)", g.gen(new Instruction(CLICK_RELATIVE, 1, 2)));
    }

    /** InstructionFactory gives the offsets as text. */
    @Test
    void clickRelativeParsed() throws Exception {
        // The parser yields the offsets as text rather than ints, and every generator must still
        // print them unchanged.
        Instruction ins = new InstructionFactory().parse("clickRelative(5, -3)");
        assertEquals("clickRelative(5, -3);", new CodeGeneratorJava().gen(ins));
        assertEquals("await bot.clickRelative(5, -3)", new CodeGeneratorJavascript().gen(ins));
        assertEquals("await bot.clickRelative(5, -3)", new CodeGeneratorTypescript().gen(ins));
        assertEquals("bot.click_relative(5, -3)", new CodeGeneratorPython(new JTextPane()).gen(ins));
    }
}
