package javax.microedition.lcdui;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import malik.emulator.fileformats.text.mapped.AttributableMappedTextDecoder;
import malik.emulator.io.cloud.FileInputStream;
import malik.emulator.io.cloud.FileOutputStream;
import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.VirtualSystemGUI;
import malik.emulator.media.text.RasterFont;
import malik.emulator.util.ThrowableStackTrace;

/**
 * The emulator's side of the MIDlet: its descriptor, starting and stopping it, and the settings of
 * the device. Device keys: 49-57 '1'-'9', 48 '0', 42 '*', 35 '#', 38 up, 36 down, 40 left, 41
 * right, 43 select, 37 left soft key, 39 right soft key, 44 console, 46 exit. Each is used as one
 * key of the host (a Windows virtual-key number) and gives the MIDlet one key code.
 */
public final class MIDletProxy {
	/** Runs the protected life cycle methods of a MIDlet. */
	public interface Lifecycle {
		public void startApp(MIDlet midlet) throws MIDletStateChangeException;
		public void destroyApp(MIDlet midlet, boolean unconditional) throws MIDletStateChangeException;
	}

	static final int DEVICE_CONSOLE = 44;
	static final int DEVICE_EXIT = 46;

	/** Device keys, with the host key each is used as and the key code it gives by default. */
	private static final int[] DEVICE_KEYS = { 38, 36, 40, 41, 43, 37, 39, 44, 46, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
	private static final int[] DEFAULT_HOST_KEYS = { 0x26, 0x28, 0x25, 0x27, 0x0D, 0x70, 0x71, 0x72, 0x73, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x60, 0x6F };
	private static final int[] DEFAULT_KEY_CODES = { -1, -2, -3, -4, -5, -6, -7, 0, 0, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
	private static final String[] DEVICE_KEY_NAMES = { "Вверх", "Вниз", "Влево", "Вправо", "Выбор", "Левая программная", "Правая программная", "Консоль", "Выход", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

	/** Names of the host keys; the others are named by their character or by number. */
	private static final int[] SYSTEM_KEYS = { 0x1B, 0x0D, 0x20, 0x2D, 0x2E, 0x24, 0x23, 0x21, 0x22, 0x26, 0x28, 0x25, 0x27, 0x6B, 0x6D, 0x6A, 0x6F, 0x6E, 0x08, 0x09 };
	private static final String[] SYSTEM_KEY_NAMES = { "ESC", "ENTER", "SPACE", "INSERT", "DELETE", "HOME", "END", "PAGE_UP", "PAGE_DOWN", "UP", "DOWN", "LEFT", "RIGHT", "NUM_PLUS", "NUM_MINUS", "NUM_STAR", "NUM_DIVIDE", "NUM_DECIMAL", "BACKSPACE", "TAB" };

	private static final String PROPERTIES = "/midlet.properties";
	private static final MIDletProxy INSTANCE = new MIDletProxy();
	private static Lifecycle lifecycle;

	public static MIDletProxy getInstance() {
		return INSTANCE;
	}

	public static void setLifecycle(Lifecycle midletLifecycle) {
		if (lifecycle == null) {
			lifecycle = midletLifecycle;
		}
	}

	public static String getSystemKeyName(int hostKey) {
		for (int i = SYSTEM_KEYS.length; i-- > 0;) {
			if (SYSTEM_KEYS[i] == hostKey) {
				return SYSTEM_KEY_NAMES[i];
			}
		}
		if (hostKey >= 0x70 && hostKey <= 0x87) {
			return "F" + (hostKey - 0x6F);
		}
		if (hostKey >= 0x60 && hostKey <= 0x69) {
			return "NUM_" + (hostKey - 0x60);
		}
		if (hostKey >= '0' && hostKey <= '9' || hostKey >= 'A' && hostKey <= 'Z') {
			return String.valueOf((char) hostKey);
		}
		return "KEY_" + hostKey;
	}

	/** The host key of a name that getSystemKeyName gives, or 0 for none. */
	public static int getSystemKeyCode(String name) {
		for (int hostKey = 1; hostKey < 0x100; hostKey++) {
			if (getSystemKeyName(hostKey).equals(name)) {
				return hostKey;
			}
		}
		return 0;
	}

	private final int[] hostKeys = DEFAULT_HOST_KEYS.clone();
	private final int[] keyCodes = DEFAULT_KEY_CODES.clone();
	/** Raster fonts by size (0 medium, 1 small, 2 large, as Font's size >> 3) and style (0-3). */
	private final RasterFont[][] fonts = new RasterFont[3][4];
	private final HashSet<Integer> keysDown = new HashSet<Integer>();
	private int maximumFrequency = 25;
	private boolean keyRepeatedEvent = true;
	private boolean serializeRepaint = true;
	private AttributableMappedTextDecoder descriptor = new AttributableMappedTextDecoder();
	private MIDlet midlet;

	private MIDletProxy() {
	}

	public Display getEmulatorScreen() {
		return Display.getEmulatorScreen();
	}

	public AttributableMappedTextDecoder getMIDletDescriptor() {
		return descriptor;
	}

	public void setMIDletDescriptor(AttributableMappedTextDecoder midletDescriptor) {
		descriptor = midletDescriptor;
	}

	/**
	 * Creates the MIDlet and runs its startApp on a thread of its own; whatever they throw ends
	 * that thread and reaches the run's thread proxy.
	 */
	public void startMIDlet(final Class midletClass) {
		Display.setClientStarted();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				MIDlet instance;
				try {
					instance = (MIDlet) midletClass.getDeclaredConstructor().newInstance();
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				synchronized (MIDletProxy.this) {
					midlet = instance;
				}
				try {
					lifecycle.startApp(instance);
				} catch (MIDletStateChangeException e) {
					throw new RuntimeException(e);
				}
			}
		}, "MIDlet");
		thread.start();
		VirtualSystemGUI gui;
		if ((gui = ImplementationManager.getSystemGUI()) != null) {
			gui.onMIDletStarted();
		}
	}

	/** Calls the MIDlet's destroyApp, then tells the system GUI the MIDlet is gone. */
	public void stopMIDlet() {
		MIDlet instance;
		synchronized (this) {
			instance = midlet;
		}
		if (instance != null) {
			try {
				lifecycle.destroyApp(instance, true);
			} catch (MIDletStateChangeException e) {
				ThrowableStackTrace.print(e);
			}
		}
		midletDestroyed(instance);
	}

	/** The MIDlet has ended itself (notifyDestroyed) or was stopped. */
	public void midletDestroyed(MIDlet instance) {
		synchronized (this) {
			midlet = null;
		}
		VirtualSystemGUI gui;
		if ((gui = ImplementationManager.getSystemGUI()) != null) {
			gui.onMIDletDestroyed();
		}
	}

	private int indexOf(int deviceKey) {
		for (int i = DEVICE_KEYS.length; i-- > 0;) {
			if (DEVICE_KEYS[i] == deviceKey) {
				return i;
			}
		}
		throw new IllegalArgumentException("MIDletProxy: неизвестная клавиша устройства " + deviceKey);
	}

	public synchronized int getKeyUsedAs(int deviceKey) {
		return hostKeys[indexOf(deviceKey)];
	}

	public synchronized void setKeyUsedAs(int deviceKey, int hostKey) {
		hostKeys[indexOf(deviceKey)] = hostKey;
	}

	public synchronized int getKeyCodeFor(int deviceKey) {
		return keyCodes[indexOf(deviceKey)];
	}

	public synchronized void setKeyCodeFor(int deviceKey, int keyCode) {
		keyCodes[indexOf(deviceKey)] = keyCode;
	}

	/** The device key that the host key is used as, or 0 for none. */
	public synchronized int getDeviceKey(int hostKey) {
		for (int i = hostKeys.length; i-- > 0;) {
			if (hostKeys[i] == hostKey) {
				return DEVICE_KEYS[i];
			}
		}
		return 0;
	}

	/** The name of the device key that gives keyCode. */
	public synchronized String getKeyName(int keyCode) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode && keyCode != 0) {
				return DEVICE_KEY_NAMES[i];
			}
		}
		return "Код " + keyCode;
	}

	/** The raster font for a size (Font's size >> 3) and style (bold 1, italic 2). */
	public synchronized RasterFont getFont(int size, int style) {
		RasterFont result = fonts[size][style];
		// By default the raster fonts go four styles to a size: small, medium, large.
		return result != null ? result : RasterFont.getRasterFontAtIndex((size == 1 ? 0 : size == 0 ? 1 : 2) * 4 + style);
	}

	public synchronized void setFont(int size, int style, RasterFont font) {
		fonts[size][style] = font;
	}

	public synchronized int getMaximumFrequency() {
		return maximumFrequency;
	}

	public synchronized void setMaximumFrequency(int frequency) {
		maximumFrequency = Math.max(frequency, 1);
	}

	public boolean isEnableStackTrace() {
		return ThrowableStackTrace.enabled();
	}

	public void setEnableStackTrace(boolean enable) {
		ThrowableStackTrace.enable(enable);
	}

	public synchronized boolean isKeyRepeatedEvent() {
		return keyRepeatedEvent;
	}

	public synchronized void setKeyRepeatedEvent(boolean enable) {
		keyRepeatedEvent = enable;
	}

	public synchronized boolean isSerializeRepaint() {
		return serializeRepaint;
	}

	public synchronized void setSerializeRepaint(boolean enable) {
		serializeRepaint = enable;
	}

	/**
	 * Writes the settings to /midlet.properties of the emulator's file system: host keys, key
	 * codes, fonts (by raster font index), frequency and the flags.
	 */
	public synchronized void saveMIDletProperties() {
		Properties properties = new Properties();
		for (int i = DEVICE_KEYS.length; i-- > 0;) {
			properties.setProperty("key." + DEVICE_KEYS[i], Integer.toString(hostKeys[i]));
			properties.setProperty("code." + DEVICE_KEYS[i], Integer.toString(keyCodes[i]));
		}
		for (int i = 12; i-- > 0;) {
			RasterFont font = getFont(i >> 2, i & 3);
			for (int index = RasterFont.getRasterFontsCount(); index-- > 0;) {
				if (RasterFont.getRasterFontAtIndex(index) == font) {
					properties.setProperty("font." + (i >> 2) + "." + (i & 3), Integer.toString(index));
				}
			}
		}
		properties.setProperty("frequency", Integer.toString(maximumFrequency));
		properties.setProperty("stackTrace", Boolean.toString(isEnableStackTrace()));
		properties.setProperty("keyRepeated", Boolean.toString(keyRepeatedEvent));
		properties.setProperty("serializeRepaint", Boolean.toString(serializeRepaint));
		FileOutputStream out = new FileOutputStream(PROPERTIES);
		try {
			out.checkOpenError();
			properties.store(out, null);
			out.close();
		} catch (IOException e) {
			ThrowableStackTrace.print(e);
		}
	}

	/** Reads the settings saveMIDletProperties wrote, if there are any. */
	public synchronized void loadMIDletProperties() {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(PROPERTIES);
		try {
			in.checkOpenError();
			properties.load(in);
			in.close();
		} catch (IOException e) {
			return;
		}
		for (int i = DEVICE_KEYS.length; i-- > 0;) {
			hostKeys[i] = Integer.parseInt(properties.getProperty("key." + DEVICE_KEYS[i], Integer.toString(hostKeys[i])));
			keyCodes[i] = Integer.parseInt(properties.getProperty("code." + DEVICE_KEYS[i], Integer.toString(keyCodes[i])));
		}
		for (int i = 12; i-- > 0;) {
			String index = properties.getProperty("font." + (i >> 2) + "." + (i & 3));
			if (index != null && Integer.parseInt(index) < RasterFont.getRasterFontsCount()) {
				fonts[i >> 2][i & 3] = RasterFont.getRasterFontAtIndex(Integer.parseInt(index));
			}
		}
		maximumFrequency = Integer.parseInt(properties.getProperty("frequency", Integer.toString(maximumFrequency)));
		setEnableStackTrace(Boolean.parseBoolean(properties.getProperty("stackTrace", Boolean.toString(isEnableStackTrace()))));
		keyRepeatedEvent = Boolean.parseBoolean(properties.getProperty("keyRepeated", Boolean.toString(keyRepeatedEvent)));
		serializeRepaint = Boolean.parseBoolean(properties.getProperty("serializeRepaint", Boolean.toString(serializeRepaint)));
	}

	/**
	 * A host key pressed or released, in the event thread. The console and exit keys call the
	 * system GUI; the others go to the screen shown, a key held down coming again as repeated.
	 */
	public void hostKeyEvent(int hostKey, boolean pressed) {
		int deviceKey = getDeviceKey(hostKey);
		boolean repeated = pressed && !keysDown.add(hostKey);
		if (!pressed) {
			keysDown.remove(hostKey);
		}
		if (deviceKey == DEVICE_CONSOLE || deviceKey == DEVICE_EXIT) {
			VirtualSystemGUI gui;
			if (pressed && !repeated && (gui = ImplementationManager.getSystemGUI()) != null) {
				if (deviceKey == DEVICE_CONSOLE) {
					gui.showConsole(getEmulatorScreen());
				} else {
					gui.showExitScreen(getEmulatorScreen());
				}
			}
			return;
		}
		Display.keyEvent(deviceKey, hostKey, pressed ? repeated ? Displayable.KEY_REPEATED : Displayable.KEY_PRESSED : Displayable.KEY_RELEASED);
	}
}
