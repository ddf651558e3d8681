import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import org.junit.Test;

public class StoryTest {
    @Test
    public void theStoryPlaysPageByPage() throws Exception {
        Phone phone = Phone.atTheStudio("stubs/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("夜深了、街上只剩下路灯。");
        phone.press(KEY_NUM5);
        phone.waitForPage("远处传来一个声音。");
    }
}
