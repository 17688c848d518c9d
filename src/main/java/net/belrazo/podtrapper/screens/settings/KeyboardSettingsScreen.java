/*
 * Lets the user map hardware keys and seek steps to player actions. Each choice is read from
 * SettingsManager when the service connects and written back in save(). All key fields share one
 * list of action codes. The seek fields share a second list whose values mix track fractions,
 * seconds and the same special codes that end the action list. Each list pairs a label with a
 * stored value, so values, not positions, are what get saved.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.SettingsManager;
import net.belrazo.podtrapper.ShortcutValues;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;

public class KeyboardSettingsScreen extends SettingsScreen implements ShortcutValues {
	
	/**
	 * Three sets of key mappings: the Locked, Bg and Fg groups each cover the mute key and both
	 * convenience keys, with a separate stored setting for each.
	 */
	private EnumField 
	speakerPhoneLocked,
	conv1Locked,
	conv2Locked,
	speakerPhoneBg,
	conv1Bg,
	conv2Bg,
	speakerPhoneFg,
	conv1Fg,
	conv2Fg,
	ffLittle,
	ffLots,
	rwLittle,
	rwLots,
	skipEnd;
	
	private YesNoField androidCameraPlayPause;
	private YesNoField androidPowerPlayPause;
	
	/**
	 * Assigned only in onServiceConnected, just before the fields are built, so while it is null
	 * none of the fields exist.
	 */
	private SettingsManager settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle("Keyboard Settings");
		
		connectToService();
	}
	
	@Override
	protected void onServiceConnected(PodcatcherService service) {
		super.onServiceConnected(service);
		
		settings = service.getSettings();
		
		// Values are stored codes, not indices: Pause Only is 11 though it sits third, and the
		// last three codes also appear in the seek list.
		EnumFieldObject actions[] = {
				new EnumFieldObject("None", 0),
				new EnumFieldObject("Play/Pause", 1),
				new EnumFieldObject("Pause Only", 11),
				new EnumFieldObject("Vol Up", 2),
				new EnumFieldObject("Vol Down", 3),
				new EnumFieldObject("Skip a Little", 4),
				new EnumFieldObject("Skip a Lot", 5),
				new EnumFieldObject("Skip to End", 16685586),
				new EnumFieldObject("Rewind a Little", 6),
				new EnumFieldObject("Rewind a Lot", 7),
				new EnumFieldObject("Play Next", 16685585),
				new EnumFieldObject("Play Next (Delete)", 16685584)
		};
		
		speakerPhoneLocked = EnumField.build(this, "Mute Key: ", actions, settings.getKbSpkLock());
		conv1Locked = EnumField.build(this, "Right Conv Key: ", actions, settings.getKbConv1Lock());
		conv2Locked = EnumField.build(this, "Left Conv Key: ", actions, settings.getKbConv2Lock());
		
		speakerPhoneBg = EnumField.build(this, "Mute key: ", actions, settings.getKbSpkBg());
		conv1Bg = EnumField.build(this, "Right Conv Key: ", actions, settings.getKbConv1Bg());
		conv2Bg = EnumField.build(this, "Left Conv Key: ", actions, settings.getKbConv2Bg());
		
		speakerPhoneFg = EnumField.build(this, "Mute key: ", actions, settings.getKbSpkFg());
		conv1Fg = EnumField.build(this, "Right Conv Key: ", actions, settings.getKbConv1Fg());
		conv2Fg = EnumField.build(this, "Left Conv Key: ", actions, settings.getKbConv2Fg());
		
		
		androidCameraPlayPause = new YesNoField(this, "Camera Button Play/Pause (when unlocked): ", settings.getAndroidCameraPlayPause());
		androidPowerPlayPause = new YesNoField(this, "Power Button Double-Press Play/Pause: ", settings.getAndroidPowerPlayPause());
		
		addField(androidCameraPlayPause);
		addField(androidPowerPlayPause);		
		
				
		addField(new PtLabelField(this, "Seek settings: "));
		
		// Negative values are fractions of the track (1/n), positive ones are seconds
		EnumFieldObject seekTimesAll[] = {
				new EnumFieldObject("1%", -100),
				new EnumFieldObject("2.5%", -40),
				new EnumFieldObject("5%", -20),
				new EnumFieldObject("10%", -10),
				new EnumFieldObject("20%", -5),
				new EnumFieldObject("33%", -3),
				new EnumFieldObject("50%", -2),
				
				new EnumFieldObject("5s", 5),
				new EnumFieldObject("10s", 10),
				new EnumFieldObject("15s", 15),
				new EnumFieldObject("20s", 20),
				new EnumFieldObject("30s", 30),
				new EnumFieldObject("45s", 45),
				new EnumFieldObject("60s", 60),
				new EnumFieldObject("90s", 90),
				new EnumFieldObject("2min", 2*60),
				new EnumFieldObject("5min", 5*60),
				new EnumFieldObject("10min", 10*60),
				new EnumFieldObject("30min", 30*60),
				new EnumFieldObject("1hr", 60*60),
				
				new EnumFieldObject("Skip to end", 16685586),
				new EnumFieldObject("Play next", 16685585),
				new EnumFieldObject("Play next (delete)", 16685584)
		};
		
		// Worked example of the encoding: 2.5% is stored as -40, one fortieth of the track, while
		// 2min is stored as 120 seconds. Rewind and fast-forward fields draw from the same list,
		// so any entry, including the special codes, can be picked for either direction.
		rwLittle = EnumField.build(this, "Rewind a Little: ", seekTimesAll, settings.getRwLittle());
		addField(rwLittle);
		rwLots = EnumField.build(this, "Rewind a Lot: ", seekTimesAll, settings.getRwLots());
		addField(rwLots);
		
		ffLittle = EnumField.build(this, "Fast Forward a Little: ", seekTimesAll, settings.getFfLittle());
		addField(ffLittle);
		ffLots = EnumField.build(this, "Fast Forward a Lot: ", seekTimesAll, settings.getFfLots());
		addField(ffLots);
		
		// The end-skip setting uses the same list, so it too can be a fraction, a time or one of
		// the special codes.
		skipEnd = EnumField.build(this, "Fast Forward End: ", seekTimesAll, settings.getFfEnd());
		addField(skipEnd);

	}
	
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "keyboardsettings"));
	}

	/**
	 * The null check skips all writes when the service never connected. Otherwise each field's
	 * current value goes to its matching setter, and null is returned as the message.
	 */
	public String save() {
		if (settings != null) {
			settings.setKbSpkLock(speakerPhoneLocked.getValue());
			settings.setKbConv1Lock(conv1Locked.getValue());
			settings.setKbConv2Lock(conv2Locked.getValue());
			
			settings.setKbSpkBg(speakerPhoneBg.getValue());
			settings.setKbConv1Bg(conv1Bg.getValue());			
			settings.setKbConv2Bg(conv2Bg.getValue());
			
			settings.setKbSpkFg(speakerPhoneFg.getValue());
			settings.setKbConv1Fg(conv1Fg.getValue());
			settings.setKbConv2Fg(conv2Fg.getValue());
			
			settings.setFfLittle(ffLittle.getValue());
			settings.setFfLots(ffLots.getValue());
			settings.setRwLittle(rwLittle.getValue());
			settings.setRwLots(rwLots.getValue());
			settings.setFfEnd(skipEnd.getValue());
			
			settings.setAndroidCameraPlayPause(androidCameraPlayPause.getBoolValue());
			settings.setAndroidPowerPlayPause(androidPowerPlayPause.getBoolValue());
		}
		return null;		
	}

	/**
	 * Explicit intent for this screen, used by the Keyboard Settings button in MainSettingsScreen.
	 */
	static public Intent createIntent(Context c) {
		return new Intent().setClass(c, KeyboardSettingsScreen.class);
	}
}
