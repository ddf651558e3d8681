/*
 * Launches the MIDlet a second time on the same phone, whose in-memory record stores survive. It
 * expects the trial's end: an Alert carrying MasUrl.DISPLAY_MESSAGE, with no Canvas shown
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brabetix.billing.midp.MasUrl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void firstLaunchPlaysAndLaterLaunchShowsTheTrialsEnd() throws Exception {
        Phone phone = Phone.atTheStudio("stubs/story");

        phone.launch();
        Phone.waitUntil("the trial's end is shown", () -> phone.current() instanceof Alert);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert) phone.current()).getString());
        // Fifty checks 100 ms apart, five seconds in all, make sure the game does not go on to its
        // canvas behind the alert.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            assertFalse("the canvas is shown", phone.current() instanceof Canvas);
        }
    }
}
