/*
 * Plays the story in stubs/story on a fresh phone and picks the second candidate at each choice.
 * The pages it reaches show which branch ran and what the flag set or cleared there changed next,
 * including in the script loaded during play.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.Test;

public class ChoiceTest {
    /**
     * Key code the test presses to move the highlight from the first candidate to the second.
     */
    private static final int RIGHT = -4;
    /** NovelCanvas.buttonColors of the first and the second choice. */
    static final int FIRST_CHOICE = 0x64c864;
    private static final int SECOND_CHOICE = 0xc86464;

    @Test
    public void aChoiceTakesItsBranchAndItsFlagDecidesWhatFollows() throws Exception {
        Phone phone = Phone.atTheStudio("stubs/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("夜深了、街上只剩下路灯。");
        phone.press(KEY_NUM5);
        phone.waitForPage("远处传来一个声音。");
        phone.press(KEY_NUM5);
        chooseTheSecond(phone);
        // The tower's branch sets A02: IF(A02) is drawn, IFNOT(A02) is not.
        phone.waitForPage("钟楼越来越近了。");
        phone.press(KEY_NUM5);
        // LOADSCRIPT(01) fetches the second script from the server.
        phone.waitForPage("夜更深了。");
        phone.press(KEY_NUM5);
        // The bell, LOADMENUITEM(A02), shows while A02 is set; its branch clears it.
        chooseTheSecond(phone);
        phone.waitForPage("钟声响彻夜空。");
        phone.press(KEY_NUM5);
        // Only the state is awaited here. RIGHT then 5 then pick the second candidate of the
        // choice shown again, which the test expects to lead to the last page.
        Phone.waitUntil("the choice is shown again", () -> phone.isIn(Phone.NOVEL_CHOICE));
        phone.press(RIGHT);
        phone.press(KEY_NUM5);
        phone.waitForPage("晚安。");
    }

    private static void chooseTheSecond(Phone phone) throws InterruptedException {
        // The first candidate's colour must be on screen before RIGHT is sent, so the key is not
        // taken before the choice is painted. The second colour must then appear before 5
        // confirms, which shows the highlight really moved.
        Phone.waitUntil("the first choice is drawn", () -> phone.isIn(Phone.NOVEL_CHOICE) && phone.shows(FIRST_CHOICE));
        phone.press(RIGHT);
        Phone.waitUntil("the second choice is drawn", () -> phone.shows(SECOND_CHOICE));
        phone.press(KEY_NUM5);
    }
}
