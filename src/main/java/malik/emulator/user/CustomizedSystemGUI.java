package malik.emulator.user;

import malik.emulator.midp.SystemGUI;

/**
 * This SystemGUI implementation shows what are the thirt parties APIs that are supported by the emulator.
 */
public class CustomizedSystemGUI extends SystemGUI {
	@Override
	public void onAboutImplementationScreenShow() {
		addThirdPartyLibraryInformation("Nokia UI 1.1 API");
		addThirdPartyLibraryInformation("Samsung API");
		
		// Entries are added before delegating, so they exist when the superclass handler runs.
		super.onAboutImplementationScreenShow();
	}
}
