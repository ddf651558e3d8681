/*
 * Opens the game menu on the first page and moves its selection with 8 and 2. It opens help with 5
 * and about with the left soft key, and closes each with the right soft key, landing on the entry
 * it came from. Finally it closes the menu, and the same page goes on.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;

import org.junit.Test;

public class MenuTest {
    /** The menu's selected entry. */
    private static final int SELECTED = 0xffff40;

    @Test
    public void theMenuMovesShowsHelpAndAboutAndClosesBackToPlay() throws Exception {
        Phone phone = Phone.atTheStudio("stubs/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("夜深了、街上只剩下路灯。");
        phone.press(Phone.LEFT_SOFT);
        waitForMenuAt(phone, 0);
        // Four presses of 8 move from entry 0, where the menu opens, to entry 4, which 5 then
        // opens as help.
        for (int i = 0; i < 4; i++) {
            phone.press(KEY_NUM8);
        }
        waitForMenuAt(phone, 4);
        phone.press(KEY_NUM5);
        waitForPage(phone, "showHelp");
        phone.press(Phone.RIGHT_SOFT);
        waitForMenuAt(phone, 4);
        phone.press(KEY_NUM8);
        // Here the left soft key, not 5, opens the selected entry 5, which the test expects to be
        // about.
        phone.press(Phone.LEFT_SOFT);
        waitForPage(phone, "showAbout");
        phone.press(Phone.RIGHT_SOFT);
        waitForMenuAt(phone, 5);
        phone.press(KEY_NUM2);
        waitForMenuAt(phone, 4);
        phone.press(Phone.RIGHT_SOFT);
        // After closing, the menu's background must be gone and story text drawn, not just the
        // state changed.
        Phone.waitUntil("play goes on", () -> phone.isIn(Phone.NOVEL_INPUT) && !phone.shows(Phone.MENU) && phone.shows(Phone.TEXT));
        phone.press(KEY_NUM5);
        phone.waitForPage("远处传来一个声音。");
    }

    private static void waitForMenuAt(Phone phone, int entry) throws InterruptedException {
        // Comparing through Integer.valueOf(entry).equals lets a null from a missing field count
        // as not yet, instead of throwing. SELECTED proves the highlight is painted too.
        Phone.waitUntil("the menu at entry " + entry, () -> phone.isIn(Phone.GAME_MENU)
                && Integer.valueOf(entry).equals(phone.field("selectIndex")) && phone.shows(Phone.MENU) && phone.shows(SELECTED));
    }

    /** Help and about cover the menu. */
    private static void waitForPage(Phone phone, String shown) throws InterruptedException {
        // The page's name is also the canvas's boolean field that flags it, such as showHelp.
        // Boolean.TRUE.equals treats a null from a missing field as false.
        Phone.waitUntil(shown, () -> Boolean.TRUE.equals(phone.field(shown)) && !phone.shows(Phone.MENU));
    }
}
