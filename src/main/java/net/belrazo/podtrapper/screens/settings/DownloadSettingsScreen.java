/*
 * Edits the global download rules: a master switch, allowance per network, roaming, charging-only,
 * minimum battery level and pausing while listening. The fields are built in onServiceConnected
 * from the current settings. save() writes them back, returns a warning when the cellular
 * allowance is newly raised to full downloads, and asks the download queue to recheck the current
 * download under the new rules. The menu opens a diagnostic or the advanced connection screen.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.PtSeparatorField;

public class DownloadSettingsScreen extends SettingsScreen {
	/**
	 * Null until the service connects; save() relies on it.
	 */
	SettingsManager settings;
	YesNoField anyDownloads;
		
	EnumField otaDownloads;
	EnumField desktopDownloads;
	EnumField wifiDownloads;
	YesNoField allowRoaming;
	EnumField batteryLowLevel;
	YesNoField chargingOnly;
	YesNoField pauseWhileListening;

	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setTitle("Download Settings");
		connectToService();
	}
	
	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		super.onServiceConnected(service);
		settings = service.getSettings();
		anyDownloads = new YesNoField(this, "Downloading enabled:", settings.getDownloadsEnabled());
		
		// Options shared by the network fields, with value codes 0, 1 and 3. The last code is what
		// the bit test in save() checks for.
		EnumFieldObject downloadWhats[] = new EnumFieldObject[] { 
				new EnumFieldObject("No", 0),
				new EnumFieldObject("Updates only", 1),
				new EnumFieldObject("Yes", 3) 
		};
		// The final argument picks the initially shown entry from the stored setting.
		wifiDownloads = EnumField.build(this, "Allow downloads over wifi:", downloadWhats, settings.getGlobalWifiDownloadWhat());
		desktopDownloads = EnumField.build(this, "Allow downloads through desktop:", downloadWhats, settings.getGlobalDesktopDownloadWhat());
		otaDownloads = EnumField.build(this, "Allow downloads over cellular:", downloadWhats, settings.getGlobalOtaDownloadWhat());
		
		addField(anyDownloads);
		addField(wifiDownloads);
		addField(otaDownloads);
		
		allowRoaming = new YesNoField(this, "Allow roaming cell downloads: ", settings.getAllowRoaming());
		addField(allowRoaming);
		addField(new PtSeparatorField(this));
		
		chargingOnly = new YesNoField(this, "Only download when charging: ", settings.onlyDlWhenCharging());
		addField(chargingOnly);
	
		// Offers 5 to 95 in steps of 5; the plain percentage number is what gets stored.
		EnumFieldObject batteryLevels[] = new EnumFieldObject[] { 
				new EnumFieldObject("5%", 5),
				new EnumFieldObject("10%", 10),
				new EnumFieldObject("15%", 15),
				new EnumFieldObject("20%", 20),
				new EnumFieldObject("25%", 25),
				new EnumFieldObject("30%", 30),
				new EnumFieldObject("35%", 35),
				new EnumFieldObject("40%", 40),
				new EnumFieldObject("45%", 45),
				new EnumFieldObject("50%", 50),
				new EnumFieldObject("55%", 55),
				new EnumFieldObject("60%", 60),
				new EnumFieldObject("65%", 65),
				new EnumFieldObject("70%", 70),
				new EnumFieldObject("75%", 75),
				new EnumFieldObject("80%", 80),
				new EnumFieldObject("85%", 85),
				new EnumFieldObject("90%", 90),
				new EnumFieldObject("95%", 95),
		};
		batteryLowLevel = EnumField.build(this, "Min Battery Level: ", batteryLevels, settings.getBatteryLowLevel());
		addField(batteryLowLevel);
		
		pauseWhileListening = new YesNoField(this, "Pause downloads while listening: ", settings.getPauseDownloadWhileListening());
		addField(pauseWhileListening);
		addField(new PtSeparatorField(this));
	}

	/**
	 * Created at construction, but service is read only when the item runs, after the connect
	 * callback has set it.
	 */
	private MyMenuItem diagnostic = new MyMenuItem("Diagnostic", (short) 100, 1) {
		public void myRun() {
			service.getPlatform().startDiagnostic();
		}
	};
	
	private MyMenuItem advanced = new MyMenuItem("Advanced", (short) 100, 1) {
		public void myRun() {
			// Opens the advanced connection toggles.
			startActivity(new Intent()
				.setClass(DownloadSettingsScreen.this, AdvSettingsScreen.class)
			);
		}
	};

	
	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(diagnostic);
		menu.add(advanced);
		menu.add(new HelpMenuItem(this, "downloadsettings"));
	}

	@Override
	public String save() throws IOException {
		String msg = null;
		
		// Read before the stored value is overwritten, so the comparison below sees the old and
		// new values.
		int newOtaValue = otaDownloads.getValue();
		settings.setGlobalWifiDownloadWhat(wifiDownloads.getValue());
		settings.setGlobalDesktopDownloadWhat(desktopDownloads.getValue());
		
		settings.setDownloadsEnabled(anyDownloads.getBoolValue());
		settings.setAllowRoaming(allowRoaming.getBoolValue());
		settings.setBatteryLowLevel(batteryLowLevel.getValue());
		settings.setOnlyDlWhenCharging(chargingOnly.getBoolValue());
		settings.setPauseDownloadWhileListening(pauseWhileListening.getBoolValue());
		
		// bit 2 is only set by the "Yes" option (full downloads)
		if(newOtaValue != settings.getGlobalOtaDownloadWhat() 
				&& (newOtaValue & 2) != 0) {
			msg = "Warning: Cellular downloading transfers significant data over the wireless network. Some carriers and plans bill heavily for data, and some will terminate your contract if too much is downloaded.";
		}
		// Must stay after the comparison; writing first would make the old and new values always
		// equal and suppress the warning.
		settings.setGlobalOtaDownloadWhat(otaDownloads.getValue());
		
		// Makes the queue recheck its current download against the rules just saved.
		service.getDownloadQueue().checkCurrentDownload(true);
		return msg;
	}
	
	/**
	 * Set in onServiceConnected and used by the menu items and save().
	 */
	private PodcatcherService service;

	public static Intent createIntent(Context context) {
		return new Intent().setClass(context, DownloadSettingsScreen.class);
	}
}
