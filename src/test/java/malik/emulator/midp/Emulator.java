package malik.emulator.midp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.MIDletProxy;

import malik.emulator.application.Run;
import malik.emulator.fileformats.text.mapped.AttributableMappedTextDecoder;
import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.user.CustomizedSystemGUI;

/** Starts the emulator's parts in a test as the start does, and drives it by host keys. */
final class Emulator {
	static final int UP = 0x26, DOWN = 0x28, ENTER = 0x0D, LEFT_SOFT = 0x70, RIGHT_SOFT = 0x71, CONSOLE = 0x72, EXIT = 0x73, ESC = 0x1B;

	private Emulator() {
	}

	/** Prepared as the start does, in a new folder with red icons at the paths given; the descriptor from manifest; the launcher shown. */
	static SystemGUI start(String manifest, String... icons) throws Exception {
		Run.prepare(Files.createTempDirectory("emulator").toFile());
		for (String icon : icons) {
			writePng(icon);
		}
		AttributableMappedTextDecoder descriptor = new AttributableMappedTextDecoder();
		descriptor.loadFromInputStream(new ByteArrayInputStream(manifest.getBytes("UTF-8")));
		MIDletProxy.getInstance().setMIDletDescriptor(descriptor);
		final SystemGUI[] gui = new SystemGUI[1];
		Run.getInstance().setEvent(new Runnable() {
			public void run() {
				gui[0] = new CustomizedSystemGUI();
				ImplementationManager.setSystemGUI(gui[0]);
				gui[0].showStartScreen(getDisplay());
			}
		});
		settle();
		return gui[0];
	}

	static Display getDisplay() {
		return MIDletProxy.getInstance().getEmulatorScreen();
	}

	/** Waits until the events queued so far, and those they queue, have run. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 4 && !Run.getInstance().isTerminated(); i++) {
			final CountDownLatch done = new CountDownLatch(1);
			Run.getInstance().setEvent(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await(2, TimeUnit.SECONDS);
			Thread.sleep(20);
		}
	}

	/** Presses and releases host keys, one after another. */
	static void keys(int... hostKeys) throws InterruptedException {
		for (int key : hostKeys) {
			Run.getInstance().keyEvent(key, true);
			Run.getInstance().keyEvent(key, false);
			settle();
		}
	}

	/** Writes a small PNG into the file system. */
	static void writePng(String path) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			image.setRGB(i % 8, i / 8, 0xFF0000);
		}
		File file = CloudFileSystem.getFile(path);
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(image, "png", file);
	}
}
