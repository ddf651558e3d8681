/*
 * Unit tests for ScriptParser on scripts given as UTF-8 bytes, covering command lookup, argument
 * reading, lettered byte arguments, label jumps and running to a closing brace. Each test moves
 * the parser's line index with advance and setIndex and checks what the calls return at that line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class ScriptParserTest {
    private static ScriptParser parse(String script) throws UnsupportedEncodingException {
        ScriptParser parser = new ScriptParser();
        parser.parseScript(script.getBytes("UTF-8"));
        return parser;
    }

    @Test
    public void readCommandTakesTheEarliestThenTheLongestNameAndEndsWithMinusOne() throws Exception {
        ScriptParser parser = parse("SETGIFXY(0, 36, 8)\r\nIFNOT(A02) {\n");
        // The first line ends in \r\n and the second in \n, so both endings split lines.
        assertEquals(18, parser.readCommand());
        parser.advance();
        // IF and IFNOT both start at column 0 of this line, so the longer name, IFNOT, decides the
        // value expected.
        assertEquals(8, parser.readCommand());
        parser.setIndex(2);
        // Index 2 is the empty rest after the final \n, where no command is found.
        assertEquals(-1, parser.readCommand());
        parser = parse("WAITKEY\nEND");
        parser.advance();
        assertEquals("a last line without a line end", 28, parser.readCommand());
    }

    @Test
    public void getArgumentReadsQuotedAndPlainArgumentsAndNullForMissingOnes() throws Exception {
        ScriptParser parser = parse("LOADMENUITEM(NON, \"回家：沿着 大路\")\nWAITKEY\n");
        assertEquals("NON", parser.getArgument(0));
        // The quotes keep the inner space and the full-width colon in one argument.
        assertEquals("回家：沿着 大路", parser.getArgument(1));
        // Index 2 is past the two arguments, and WAITKEY below has no parentheses at all; both
        // give null.
        assertNull(parser.getArgument(2));
        parser.advance();
        assertNull(parser.getArgument(0));
    }

    @Test
    public void parseByteArgCountsTheLetterAsHundreds() throws Exception {
        ScriptParser parser = parse("FLGON(A01)\nFLGON(C55)\nFLGON(C56)\n");
        // The letter counts hundreds from A = 0: A01 gives 1, and C55 gives 2 × 100 + 55 = 255,
        // the top of a byte. C56 would give 256, out of range, hence -1.
        assertEquals(1, parser.parseByteArg(0));
        parser.advance();
        assertEquals(255, parser.parseByteArg(0));
        parser.advance();
        assertEquals(-1, parser.parseByteArg(0));
    }

    @Test
    public void jumpToLabelLandsOnTheFirstDefinitionOfTheLabel() throws Exception {
        ScriptParser parser = parse("GOTO(ask)\n$asking:\n$ask:\n$ask:\nCALL(none)\n");
        // From GOTO(ask), $asking: is not taken for $ask:, and of the two $ask: lines the first,
        // index 2, is where the parser lands.
        assertTrue(parser.jumpToLabel());
        assertEquals(2, parser.getIndex());
        assertFalse("not a GOTO or CALL line", parser.jumpToLabel());
        parser.setIndex(4);
        // CALL(none) names a label the script lacks: false, and the index stays at 4.
        assertFalse(parser.jumpToLabel());
        assertEquals(4, parser.getIndex());
    }

    @Test
    public void runUntilEndStopsAtTheFirstClosingBraceOrTheScriptsEnd() throws Exception {
        ScriptParser parser = parse("IF(A02) {\nPRINTF(\"a\")\n}\nWAITKEY\n}\n");
        // From the IF line the parser runs to the first }, at index 2, and returns the value the
        // test expects for it. The second } at index 4 is never reached.
        assertEquals(30, parser.runUntilEnd());
        assertEquals(2, parser.getIndex());
        // With no } at all, reaching the script's end yields -1.
        assertEquals(-1, parse("IF(A02) {\nWAITKEY\n").runUntilEnd());
    }
}
