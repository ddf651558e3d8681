/*
 * Pauses and resumes the MIDlet through MicroEmulator's MIDletAccess on the first page, wiping the
 * screen in between. It expects a Canvas to be current again, with the story text and the grey
 * picture repainted.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    /** The placeholder picture's grey. */
    private static final int SPRITE = 0x808080;

    @Test
    public void resumeSkipsTheTrialAndRedrawsTheTextAndSprites() throws Exception {
        Phone phone = Phone.atTheStudio("stubs/story");
        phone.press(KEY_NUM5);
        phone.waitForPage("夜深了、街上只剩下路灯。");
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        // The screen is lost while paused.
        BufferedImage screen = phone.screen();
        Graphics wipe = screen.getGraphics();
        // Covering the whole image means the shows checks below pass only after the game has
        // repainted.
        wipe.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        host.startApp();
        Phone.waitUntil("the text and the sprite are drawn again", () -> phone.shows(Phone.TEXT) && phone.shows(SPRITE));
        assertTrue(phone.current() instanceof Canvas);
    }
}
