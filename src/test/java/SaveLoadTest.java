/*
 * Plays src/test/story through the game menu. Entry 1 is chosen on the first page and entry 2 on
 * the second, after which the page showing the saved flag is expected. Entry 3 should then lead
 * back to the first page, and entry 0 should end the MIDlet, as the test's name reads.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSavedFlagComesBackOnLoadANewGameClearsItAndSaveAndQuitEnds() throws Exception {
        Phone phone = Phone.atTheStudio("src/test/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("在这里存档。");
        choose(phone, 1);
        // Both conditions are needed: the state alone can change before the menu is painted over
        // by the page.
        Phone.waitUntil("play goes on", () -> phone.isIn(Phone.NOVEL_INPUT) && phone.shows(Phone.TEXT));
        phone.press(KEY_NUM5);
        phone.waitForPage("在这里读档。");
        choose(phone, 2);
        // Script 00 again from its first line, where IF(A01) shows the saved flag.
        phone.waitForPage("旗还在。");
        choose(phone, 3);
        phone.waitForPage("在这里存档。");
        choose(phone, 0);
        Phone.waitUntil("the MIDlet ends", phone::ended);
    }

    /** Opens the menu and selects this entry. */
    private static void choose(Phone phone, int entry) throws InterruptedException {
        phone.press(Phone.LEFT_SOFT);
        // The state is awaited before the 8 presses so that none of them go to the page behind the
        // menu.
        Phone.waitUntil("the menu", () -> phone.isIn(Phone.GAME_MENU));
        // The menu opens on entry 0, so entry n takes n presses of 8.
        for (int i = 0; i < entry; i++) {
            phone.press(KEY_NUM8);
        }
        phone.press(KEY_NUM5);
    }
}
