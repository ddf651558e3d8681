import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Yasoukyoku3 extends MIDlet {
	private static boolean isMasTrialStarted = false;
	private boolean paused = false;
	private NovelCanvas scriptCanvas = new NovelCanvas(this);
	private Display display = Display.getDisplay(this);

	protected void startApp() throws MIDletStateChangeException {

		// The static flag limits the trial check to the first startApp in this VM, so a resume
		// after pauseApp skips it.
		if (!Yasoukyoku3.isMasTrialStarted) {
			Yasoukyoku3.isMasTrialStarted = true;
			// When the trial reports expiry, startApp returns early and the canvas is never shown.
			if (TrialOnLaunches.expirationOnLaunches(this))
				return;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		mas_startApp();
	}

	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		paused = true;
		notifyPaused();
	}

	public void mas_startApp() {
		// Throws unless the JAR URL starts with "http://"
		int[] gate = {0};
		gate[getAppProperty("MIDlet-Jar-URL").indexOf("http://")] = 1;
		display.setCurrent(scriptCanvas);
		// LoadingLogoAnan_exit is told whether this start follows pauseApp; the flag is then cleared so a
		// later start counts as fresh.
		boolean isPause = paused;
		paused = false;
		// The logos run on a thread of their own, so that startApp returns and the host can paint them.
		new Thread() { public void run() { scriptCanvas.LoadingLogoAnan_exit(isPause); } }.start();
	}

}
