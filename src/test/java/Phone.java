/*
 * Runs a MicroEmulator phone with no window inside the test JVM, with this class as the
 * EmulatorContext that Common asks for its display, input method and fonts. Tests drive the game
 * through a handful of operations: launch, press a key, read a field of the current canvas by
 * reflection, and look for a colour in the drawn screen. The constructor must run before launch,
 * because it starts the story's server and points the JVM's HTTP proxy at it. Every wait polls
 * every 50 ms and fails the test after 20 seconds with the awaited thing named.
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A fresh phone: MicroEmulator headless in this JVM, as its Headless class builds it, with memory
 * record stores, the shipped JAD's properties and the stand-in game server as its HTTP proxy.
 */
class Phone implements EmulatorContext {
    /** The grey of the studio screen's "按左软键继续". */
    static final int STUDIO_TEXT = 0xbbbbbb;
    /** NovelCanvas's colours of story text, the page arrow and the menu's background; its states and keys. */
    static final int TEXT = 0xdcdcdc;
    static final int PAGE_ARROW = 0xdcdc00;
    static final int MENU = 0x000040;
    /**
     * Values of the canvas's state field, compared by isIn.
     */
    static final int NOVEL_CHOICE = 4;
    static final int NOVEL_INPUT = 5;
    static final int GAME_MENU = 6;
    static final int NOVEL_ERROR = 9;
    /**
     * Key codes press sends for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * The headless component the device paints into; screen() reads its image.
     */
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final J2SEFontManager fontManager = new J2SEFontManager();
    private final Common emulator = new Common(this);

    Phone(String story) throws IOException {
        // Port 0 lets the system pick a free port, so phones started one after another do not
        // clash. The chosen port is read back for the proxy setting.
        HttpServer server = GameServer.start(0, new File(story));
        // These are JVM-wide settings read by Java's HTTP handler, so every later HTTP connection,
        // the game's included, goes to this server. A later Phone repoints them at its own server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Command-line style arguments for MicroEmulator: record stores kept in memory, the JAD in
        // the working directory for the MIDlet's properties, and the MIDlet to run.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "Yasoukyoku3.jad", "Yasoukyoku3")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Text in the colour it is drawn in, so that a test finds it on the screen
        fontManager.setAntialiasing(false);
    }

    /** A fresh phone whose game, serving this story, has reached the studio screen. */
    static Phone atTheStudio(String story) throws Exception {
        Phone phone = new Phone(story);
        phone.launch();
        waitUntil("the studio screen is drawn", () -> phone.shows(STUDIO_TEXT));
        return phone;
    }

    /** Starts the MIDlet as the launcher does, its classes loaded afresh. */
    void launch() {
        // LaunchTest calls this a second time on the same phone, where the record stores left by
        // the first launch are still there.
        emulator.initMIDlet(true);
    }

    /** Presses a key and waits until the game has taken it. */
    void press(int keyCode) throws InterruptedException {
        // The key goes in through the display, as a real key event would, not straight to the
        // canvas.
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        // The key reaches the canvas through the display's event queue: wait until it is through,
        // unless the key ends the MIDlet and its queue with it.
        CountDownLatch delivered = new CountDownLatch(1);
        access.getDisplay().callSerially(delivered::countDown);
        // The await's result is not checked. After at most five seconds the wait below decides.
        delivered.await(5, TimeUnit.SECONDS);
        // The test treats the canvas's key field being back at 0 as the sign the key was handled.
        // An ended MIDlet has no such canvas, hence the second condition.
        waitUntil("the game takes key " + keyCode, () -> Integer.valueOf(0).equals(field("key")) || ended());
    }

    /** Whether the MIDlet has ended and the phone's launcher is back. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Waits until this text is drawn and the page arrow waits under it. */
    void waitForPage(String text) throws InterruptedException {
        // msgBuf must equal the whole text, and the state must be NOVEL_INPUT.
        waitUntil("the page " + text, () -> text.equals(field("msgBuf")) && isIn(NOVEL_INPUT));
        // Checked after the field, so the wait ends only once the page is painted, not merely set.
        waitUntil("the text and its arrow are drawn", () -> shows(TEXT) && shows(PAGE_ARROW));
    }

    boolean isIn(int state) {
        // Comparing through Integer.valueOf(state).equals keeps a null from field false instead of
        // unboxing it.
        return Integer.valueOf(state).equals(field("state"));
    }

    /** A field of the shown canvas, or null. */
    Object field(String name) {
        try {
            Object canvas = current();
            // getDeclaredField sees only fields declared by the canvas's own class, not inherited
            // ones. Any failure, including no current displayable, ends in the catch and gives
            // null.
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception e) {
            return null;
        }
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Whether the drawn screen holds a pixel of this colour. */
    boolean shows(int rgb) {
        BufferedImage screen = screen();
        if (screen == null) {
            return false;
        }
        // The scan stops at the first match, so an absent colour costs a pass over every pixel.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // getRGB returns ARGB, so the mask drops alpha before comparing: 0xffdcdcdc &
                // 0xffffff = 0xdcdcdc, which matches TEXT.
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    BufferedImage screen() {
        J2SEMutableImage drawn = (J2SEMutableImage) display.getDisplayImage();
        // Null until the display has painted something, which shows then treats as no colour
        // found.
        return drawn == null ? null : (BufferedImage) drawn.getImage();
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each 50 ms sleep, so one that is already true returns
        // without sleeping. The deadline is 20 s from the call.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            Assert.assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Common reads the phone's parts through these getters, each returning the single instance
     * built with the phone.
     */
    public DisplayComponent getDisplayComponent() {
        return display;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources are looked up through the current MIDlet's class, so they come from where that
        // class was loaded.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // Every platform request returns false and opens nothing.
        return false;
    }
}
