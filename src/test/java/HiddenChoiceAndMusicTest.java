/*
 * Uses src/test/choice to check that a choice whose candidates are all hidden is still drawn
 * without any exception from the canvas's paint. It also checks that, past it, the sound field is
 * still set on the page drawn while music 9 plays.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HiddenChoiceAndMusicTest {
    @Test
    public void aChoiceWhoseCandidatesAreAllHiddenIsDrawnAndMusicNinePlaysOn() throws Exception {
        Phone phone = Phone.atTheStudio("src/test/choice");
        // The phone prints what the canvas's paint throws, and goes on.
        ByteArrayOutputStream thrown = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Stack traces printed meanwhile go into thrown, which the assertion below searches for a
        // NovelCanvas.paint frame. The finally restores System.err even when a wait times out.
        System.setErr(new PrintStream(thrown, true));
        try {
            phone.press(KEY_NUM5);
            Phone.waitUntil("the choice is drawn", () -> phone.isIn(Phone.NOVEL_CHOICE) && phone.shows(ChoiceTest.FIRST_CHOICE));
            phone.press(KEY_NUM5);
        } finally {
            System.setErr(err);
        }
        assertFalse(thrown.toString(), thrown.toString().contains("NovelCanvas.paint"));
        // DRAWPIC(9) again while music 9 plays
        phone.waitForPage("音乐还在。");
        assertNotNull(phone.field("sound"));
    }
}
