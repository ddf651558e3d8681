/*
 * Plays src/test/story up to a download that the server answers with a not-found. It then expects
 * the error screen with a message naming the missing file. From there the left soft key should
 * open the game menu, the right soft key should return to the error screen, and 5 should end the
 * MIDlet.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorTest {
    /**
     * Colour of the error text, looked for anywhere on the screen.
     */
    private static final int ERROR_TEXT = 0xf00000;

    @Test
    public void aFailedDownloadShowsTheErrorScreenWhoseMenuOpensAndFiveEnds() throws Exception {
        Phone phone = Phone.atTheStudio("src/test/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("在这里存档。");
        phone.press(KEY_NUM5);
        phone.waitForPage("在这里读档。");
        phone.press(KEY_NUM5);
        Phone.waitUntil("the error screen", () -> phone.isIn(Phone.NOVEL_ERROR) && phone.shows(ERROR_TEXT));
        // String.valueOf turns a missing field into "null", so the assertion fails rather than
        // throwing.
        assertTrue(String.valueOf(phone.field("httpErrorMsg")).contains("missing.png"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the menu", () -> phone.isIn(Phone.GAME_MENU) && phone.shows(Phone.MENU));
        phone.press(Phone.RIGHT_SOFT);
        // The menu's background fills the top left corner; the error screen's is black.
        Phone.waitUntil("the error screen again", () -> phone.isIn(Phone.NOVEL_ERROR)
                && (phone.screen().getRGB(0, 0) & 0xffffff) == 0);
        phone.press(KEY_NUM5);
        Phone.waitUntil("the MIDlet ends", phone::ended);
    }
}
