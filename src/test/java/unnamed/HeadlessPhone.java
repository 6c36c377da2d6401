package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.junit.runner.notification.RunListener;

// test helper: MicroEmulator's default phone (176x220) without a window, as org.microemu.app.Headless sets it up,
// so that canvases and images can be made. Display's class needs it (Board and GameMidlet reach Display), so the
// pom names this class as surefire's JUnit listener: it boots the phone before the first test class runs.
public final class HeadlessPhone extends RunListener {

	private static boolean booted;

	public HeadlessPhone() throws Exception {
		boot();
	}

	/**
	 * Synchronized so that concurrent callers still boot the device only once.
	 */
	public static synchronized void boot() throws Exception {
		if (booted)
			return;
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// A one-element array lets the context, made first, hand out the display that is built
		// from that same context.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Device resources are read from the test classpath.
				return HeadlessPhone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		DeviceFactory.setDevice(DeviceImpl.create(context, HeadlessPhone.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		// booted is set last, so a boot that throws is tried again on the next call.
		booted = true;
	}
}
