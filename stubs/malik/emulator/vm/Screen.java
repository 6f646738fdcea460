/*
 * Stand-in for the original virtual machine: the device. It owns the screen buffer (240x320, or the
 * size the property malik.emulator.vm.screen gives as WIDTHxHEIGHT), shows it in a window at each
 * call 32 and turns the window's key presses and releases into host key codes (Windows virtual-key
 * numbers) for the key handler; a character typed comes as a press and release of 0x10000 plus
 * the character. With java.awt.headless=true there is no window and the buffer
 * stays in memory.
 */
package malik.emulator.vm;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

public final class Screen {
	/** Receives the host key code of each key press (pressed true) and release. */
	public interface KeyHandler {
		public void keyEvent(int hostKey, boolean pressed);
	}

	private static final int WIDTH;
	private static final int HEIGHT;
	private static final int[] PIXELS;
	private static BufferedImage image;
	private static Canvas view;
	private static volatile KeyHandler handler;

	static {
		String size = System.getProperty("malik.emulator.vm.screen", "240x320");
		int x = size.indexOf('x');
		WIDTH = Integer.parseInt(size.substring(0, x));
		HEIGHT = Integer.parseInt(size.substring(x + 1));
		PIXELS = new int[WIDTH * HEIGHT];
	}

	private Screen() {
	}

	public static void setKeyHandler(KeyHandler keyHandler) {
		handler = keyHandler;
	}

	/** Fills a GraphicBufferDescriptor with the screen buffer: base, scan and sizes. */
	static void describe(int descriptor) {
		AddressSpace.writeInt(descriptor, AddressSpace.addressOf(PIXELS));
		AddressSpace.writeInt(descriptor + 4, WIDTH);
		AddressSpace.writeInt(descriptor + 8, WIDTH | HEIGHT << 16);
	}

	static synchronized void show() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		if (view == null) {
			open();
		}
		image.setRGB(0, 0, WIDTH, HEIGHT, PIXELS, 0, WIDTH);
		view.repaint();
	}

	private static void open() {
		image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		view = new Canvas() {
			public void update(Graphics g) {
				paint(g);
			}

			public void paint(Graphics g) {
				synchronized (Screen.class) {
					g.drawImage(image, 0, 0, null);
				}
			}
		};
		view.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		view.setFocusTraversalKeysEnabled(false);
		Frame frame = new Frame("Malik Emulator");
		frame.add(view);
		frame.setResizable(false);
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				send(e, true);
			}

			public void keyReleased(KeyEvent e) {
				send(e, false);
			}

			public void keyTyped(KeyEvent e) {
				KeyHandler h = handler;
				char c = e.getKeyChar();
				if (h != null && c >= ' ' && c != 0x7F && c != KeyEvent.CHAR_UNDEFINED) {
					h.keyEvent(0x10000 | c, true);
					h.keyEvent(0x10000 | c, false);
				}
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		view.requestFocus();
	}

	private static void send(KeyEvent e, boolean pressed) {
		KeyHandler h = handler;
		int key = e.getKeyCode();
		switch (key) {
			case KeyEvent.VK_ENTER: key = 0x0D; break;
			case KeyEvent.VK_DELETE: key = 0x2E; break;
			case KeyEvent.VK_INSERT: key = 0x2D; break;
			case KeyEvent.VK_COMMA: key = 0xBC; break;
			case KeyEvent.VK_MINUS: key = 0xBD; break;
			case KeyEvent.VK_PERIOD: key = 0xBE; break;
			case KeyEvent.VK_SLASH: key = 0xBF; break;
			default:
		}
		if (h != null && key > 0 && key < 0x100) {
			h.keyEvent(key, pressed);
		}
	}
}
