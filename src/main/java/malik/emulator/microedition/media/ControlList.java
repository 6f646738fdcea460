/*
 * Subclasses fill controls, which starts empty; getControl loads the named class and returns the
 * first held control that is an instance of it.
 */
package malik.emulator.microedition.media;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;

/**
 * Holds the controls of a media object. A control type without a package names one in
 * javax.microedition.media.control.
 */
public abstract class ControlList implements Controllable {
	protected Control[] controls;

	protected ControlList() {
		controls = new Control[0];
	}

	public Control getControl(String controlType) {
		if (controlType == null) {
			throw new IllegalArgumentException("Controllable.getControl: аргумент controlType равен нулевой ссылке.");
		}
		Class<?> type;
		try {
			// For example "VolumeControl" loads javax.microedition.media.control.VolumeControl; a
			// name that cannot be loaded yields null.
			type = Class.forName(controlType.indexOf('.') < 0 ? "javax.microedition.media.control.".concat(controlType) : controlType);
		} catch (ClassNotFoundException e) {
			return null;
		}
		for (Control control : controls) {
			if (type.isInstance(control)) {
				return control;
			}
		}
		return null;
	}

	public Control[] getControls() {
		// The copy keeps callers from changing the held array.
		return controls.clone();
	}
}
