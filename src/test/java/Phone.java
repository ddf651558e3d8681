import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final J2SEFontManager fontManager = new J2SEFontManager();
    private final Common emulator = new Common(this);

    Phone(String story) throws IOException {
        HttpServer server = GameServer.start(0, new File(story));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "Yasoukyoku3.jad", "Yasoukyoku3")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Text in the colour it is drawn in, so that a test finds it on the screen
        fontManager.setAntialiasing(false);
    }

    /** Starts the MIDlet as the launcher does, its classes loaded afresh. */
    void launch() {
        emulator.initMIDlet(true);
    }

    void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Whether the drawn screen holds a pixel of this colour. */
    boolean shows(int rgb) {
        J2SEMutableImage drawn = (J2SEMutableImage) display.getDisplayImage();
        if (drawn == null) {
            return false;
        }
        BufferedImage screen = (BufferedImage) drawn.getImage();
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            Assert.assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
        }
    }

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
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
