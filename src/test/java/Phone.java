/*
 * Gives the tests a windowless MicroEmulator so that MIDP classes such as Display, Image and
 * record stores can run under JUnit. start() builds the one Phone on its first call and makes it
 * the emulator context through Common, with the default device and record stores kept in memory.
 * It then makes a do-nothing MIDlet current. After that, the getters hand the emulator the
 * display, input and font parts that were created with the instance.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** Test helper: MicroEmulator's MIDP implementation without a window, record stores in memory. */
final class Phone implements EmulatorContext {
    /**
     * Stays null until the first start(); start() is synchronized, so test classes that start the
     * phone from their static initialisers still create only one.
     */
    private static Phone phone;
    private final DisplayComponent component = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    static synchronized void start() {
        if (phone == null) {
            // Set before Common builds the J2SE device, so the AWT classes it uses run without a
            // screen.
            System.setProperty("java.awt.headless", "true");
            phone = new Phone();
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            // The arguments are read like a command line: "--rms memory" keeps record stores in
            // memory for this JVM only.
            new Common(phone).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // A current MIDlet is needed by code that looks one up, such as Display.getDisplay for
            // the game's screen.
            org.microemu.MIDletBridge.setCurrentMIDlet(new javax.microedition.midlet.MIDlet() {
                protected void startApp() { }
                protected void pauseApp() { }
                protected void destroyApp(boolean b) { }
            });
        }
    }

    public DisplayComponent getDisplayComponent() { return component; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * A missing leading slash is added, so "a.png" and "/a.png" both resolve from the classpath
     * root.
     */
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
    public boolean platformRequest(String url) { return false; }
}
