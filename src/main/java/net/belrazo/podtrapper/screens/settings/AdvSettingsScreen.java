/*
 * Shows five yes/no toggles for connection types and writes them into the shared settings when the
 * screen is saved. The toggles are built only after the service connects, from the current setting
 * values, so save() relies on that callback having run first.
 */
package net.belrazo.podtrapper.screens.settings;

import android.os.Bundle;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;

public class AdvSettingsScreen extends SettingsScreen {
	/**
	 * Fetched from the service on connect and null before then.
	 */
	SettingsManager settings;
	
	YesNoField bisEnabled;
	YesNoField directTcpEnabled;
	YesNoField desktopEnabled;
	YesNoField mdsEnabled;
	YesNoField wap2Enabled;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setTitle("Advanced Settings");
		connectToService();
	}

	/**
	 * Writes each toggle back to its setter; desktopEnabled feeds the USB setting. Returning null
	 * means there is no message to show.
	 */
	@Override
	public String save() {
		settings.setBisEnabled(bisEnabled.getBoolValue());
		settings.setTcpEnabled(directTcpEnabled.getBoolValue());
		settings.setMdsEnabled(mdsEnabled.getBoolValue());
		settings.setWap2Enabled(wap2Enabled.getBoolValue());
		settings.setUsbEnabled(desktopEnabled.getBoolValue());
		return null;
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		super.onServiceConnected(service);
		settings = service.getSettings();
		bisEnabled = new YesNoField(this, "BIS Enabled", settings.getBisEnabled());
		directTcpEnabled = new YesNoField(this, "TCP Enabled", settings.getTcpEnabled());
		mdsEnabled = new YesNoField(this, "BES Enabled", settings.getMdsEnabled());
		wap2Enabled = new YesNoField(this, "WAP2 Enabled", settings.getWap2Enabled());
		desktopEnabled = new YesNoField(this, "USB Enabled", settings.getUsbEnabled());

		// These calls set the on-screen order (USB, BES, BIS, TCP, WAP2), not the construction
		// order above.
		addField(desktopEnabled);
		addField(mdsEnabled);
		addField(bisEnabled);
		addField(directTcpEnabled);
		addField(wap2Enabled);
	}

	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "advsettings"));
	}
}
