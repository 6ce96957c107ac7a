/*
 * Starts one headless MicroEmulator device per JVM so tests can run MIDP code without a window.
 * start builds an emulator context with a no-UI display, J2SE input, display and fonts, and
 * resources read from the test classpath. It wraps Common so entries in PROPS override app
 * properties, sizes the device to 320x240 with an in-memory record store, and registers an empty
 * MIDlet as current.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: a headless MicroEmulator 320x240 device with an in-memory RMS. */
public final class Emu {
    public static Common common;
    public static final Hashtable PROPS = new Hashtable(); // MIDlet.getAppProperty values for tests
    public static MIDlet midlet; // held so the emulator's weak midlet map keeps it

    public static synchronized void start() {
        // Only the first call builds the emulator, so every test may call start; synchronized
        // keeps two threads from building two.
        if (common != null) return;
        // Set before the emulator's J2SE display and font classes start AWT.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {
            public String getAppProperty(String key) {
                // A key put in PROPS, e.g. one a test sets, hides the emulator's own value; any
                // other key falls through.
                return PROPS.containsKey(key) ? (String) PROPS.get(key) : super.getAppProperty(key);
            }
        };
        // With the memory record store, saves last only as long as the JVM and never touch disk.
        common.initParams(new ArrayList(Arrays.asList("--resizableDevice", "320", "240", "--rms", "memory")),
                null, J2SEDevice.class);
        // the resizable device only sets the full-screen rectangle; make the normal one 320x240 too
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 0, 320, 240));
        // a current MIDlet: Image.createImage("/x") loads through its class
        midlet = new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean u) {}
        };
        MIDletBridge.setCurrentMIDlet(midlet);
    }
}
