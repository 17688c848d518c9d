/*
 * Holds the app's lookup tables for podcasts, episodes, settings, playlists, bookmarks and
 * registration, and works out the registration state. The registration table, keyed by the
 * REGISTRATION_* indices, records install time, device id, the entered key and a list of invalid
 * keys. Subclasses supply saving, the device id and store keys. getRegState combines key validity,
 * the invalid list, the remote license flags and a 30-day trial into a bit mask cached in state
 * until invalidateRegState resets it to -1.
 */
package net.belrazo.podtrapper.plat.concrete;

import java.util.Hashtable;
import java.util.Vector;

import net.belrazo.podtrapper.CorpSettings;
import net.belrazo.podtrapper.app.Podcatcher;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.util.Utilities;
import net.belrazo.xui.XScreenManager;
import net.rim.device.api.util.IntHashtable;

public abstract class BBDataStore {
	
	private static char saltCharB = '(';
	private static String[] saltJ = {"ODk:I1f#[,(;481obN:c", "lu wTfs 3.(V^@0-%e r" };
	private static String saltF = "^7lt&@zt6/RPXky5voPr";
	
	public static char saltCharD = '8';
	public static String saltH = ".HP2593oSty5vONF&>{";
	public static String[] saltK = {"US<_Mj.&%4e5R[mcVJPh", "Sp?>fk_{d$9A-jw-PMfT" };

	public static final long SAVE_INTERVAL = 60000;
	
	IntHashtable podcasts = null; // maps podcast IDs to podcasts
	IntHashtable episodes = null; // maps episode IDs to episodes
	IntHashtable registration = null;
	IntHashtable newSettings = null;
	IntHashtable playlists = null;
	IntHashtable bookmarks = null;
	
	Hashtable settings = new Hashtable();
	
	/**
	 * Indices into the registration table; each slot holds the value its name gives.
	 */
	protected static final int REGISTRATION_INSTALL_TIME_KEY = 0;
	protected static final int REGISTRATION_KEY_KEY = 1;
	protected static final int REGISTRATION_KEY_INVALID = 2;
	protected static final int REGISTRATION_KEY_DEVICE = 3;
	protected static final int REGISTRATION_LAST_DEVICE = 4;
	protected static final int REGISTRATION_LAST_KEY = 5;
	protected static final int REGISTRATION_UNLOCK_CODE = 6;
	protected static final int REGISTRATION_INVALID_LIST = 7;
	
	/**
	 * Bit flags OR-ed into state, so one state can carry several: a valid entered key gives 4 | 8
	 * = 12.
	 */
	private static final int STATE_EXPIRED = 1;
	private static final int STATE_INVALID = 2;
	private static final int STATE_REGISTERED = 4;
	private static final int STATE_KEY_VALID = 8;
	private static final int STATE_REMOTE_LICENSED = 16;
	
	protected StoreSaver saver = null;
	protected String one = "1";
	protected String trueS = "true";
	
	protected boolean isRiskyStartup = false;
	
	public final boolean isRiskyStartup() {
		return this.isRiskyStartup;
	}
	
	
	/**
	 * Restarts the trial at now and records the current device. If a different device was stored,
	 * its id is kept as the last device, and an 8-character key that passes the check against it
	 * is kept as the last key.
	 */
	public final void regSetFirstInstall() {
		String prevDeviceId = (String)registration.get(REGISTRATION_KEY_DEVICE);
		if (prevDeviceId != null && !prevDeviceId.equals(getDeviceId())) {
			registration.put(REGISTRATION_LAST_DEVICE, prevDeviceId);
			String curKey = (String)registration.get(REGISTRATION_KEY_KEY);
			if (curKey != null && curKey.length() == 8) {
				if (checkRegistrationKey(curKey, prevDeviceId)) {
					registration.put(REGISTRATION_LAST_KEY, curKey);
				}
			}
		}
		registration.put(REGISTRATION_INSTALL_TIME_KEY, new Long(System.currentTimeMillis()));
		registration.put(REGISTRATION_KEY_DEVICE, getDeviceId());
		saveRegistration();
	}
	
	public final String getLastDevice() {
		return (String)registration.get(REGISTRATION_LAST_DEVICE);
	}
	
	public final String getLastRegCode() {
		return (String)registration.get(REGISTRATION_LAST_KEY);
	}
	
	/**
	 * With no stored device yet, stores and saves the current one and returns true.
	 */
	public final boolean isSameDeviceAsFirstInstall() {
		String savedDeviceId = (String)registration.get(REGISTRATION_KEY_DEVICE);
		if (savedDeviceId == null) {
			registration.put(REGISTRATION_KEY_DEVICE, getDeviceId());
			saveRegistration();
			return true;
		} 
		return getDeviceId().equals(savedDeviceId);
	}
	
	/**
	 * Whole days since install, rounded down at 86,400,000 ms per day, so 36 hours gives 1. A
	 * device change, a missing time or a time not in the past restarts the count and returns 0.
	 */
	public final int regDaysSinceInstall() {
		if (!isSameDeviceAsFirstInstall()) regSetFirstInstall();
		Long datetemp = (Long)registration.get(REGISTRATION_INSTALL_TIME_KEY);
		long tmp0 = System.currentTimeMillis();
		if (datetemp == null || datetemp >= tmp0) {
			regSetFirstInstall();
			return 0;
		}
		return (int)((System.currentTimeMillis() - datetemp)/(long)(1000*60*60*24));
	}
	
	/**
	 * Normalizes typed keys: " abOl " becomes " ab0l", then " ab01", then " AB01" after
	 * upper-casing, then "AB01" after trimming.
	 */
	public static String fixRegKey(String unfixed) {
		if (unfixed == null) return null;
		return unfixed.replace('O','0').replace('l','1').replace('L','1').toUpperCase().trim();
	}
	
	/**
	 * The normalized key is stored and saved even when it fails the check; only a passing key also
	 * sets the friendly name.
	 */
	public final boolean setRegistrationKey(String key) {
		String keyFixed = fixRegKey(key);
		registration.put(REGISTRATION_KEY_KEY, keyFixed);
		saveRegistration();
		if (checkRegistrationKey(keyFixed, getDeviceId())) {
			setFriendlyName(Podcatcher.APP_NAME);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A null key, a key on the invalid list or an 8-character key fails here; any other goes to
	 * checkNewRegKey.
	 */
	private final boolean checkRegistrationKey(String inputKey, String md5Key) {
		String regKey = fixRegKey(inputKey);
		if (regKey == null) return false;
		if (isInvalid(regKey)) return false;
		int regKeyLen = regKey.length();
		if (regKeyLen == 8) return false; // not allowing old regkeys
		else return checkNewRegKey(regKey);
	}
	
	private final boolean checkNewRegKey(String inputKey) {
		String regKey = fixRegKey(inputKey);
		// A key must have 12 characters: the first six go into the salted string, and the last six
		// must match the digest.
		if (regKey.length() != 12) return false;
		String[] saltN = {"^7lt&@zt6/RPXky5voPr", "RbJWYm9d5dH:H:fM+=ZD", ""};
		String[] saltO = new String[2];
		saltO[1] = "foo";
		String pre = regKey.substring(0,6);
		String suf = regKey.substring(6);
		char a1 = pre.charAt(0);
		char a2 = pre.charAt(1);
		char a3 = pre.charAt(2);
		char a4 = pre.charAt(3);
		char a5 = pre.charAt(4);
		char a6 = pre.charAt(5);
		// The six key characters sit between the salt fields in this fixed order; changing the
		// order or any salt value changes the digest, so keys that passed before would fail.
		StringBuffer sb = new StringBuffer();
		sb.append(saltCharA);
		sb.append(saltCharB);
		sb.append(a1);
		sb.append(saltCharC);
		sb.append(saltCharD);
		sb.append(a2);
		sb.append(saltE);
		sb.append(saltF);
		sb.append(a3);
		sb.append(saltG);
		sb.append(saltH);
		sb.append(a4);
		sb.append(saltJ[0]);
		sb.append(saltJ[1]);
		sb.append(a5);
		sb.append(saltK[0]);
		sb.append(saltK[1]);
		sb.append(saltL[0]);
		sb.append(saltL[1]);
		sb.append(saltM[1]);
		sb.append(a6);
		sb.append(saltN[1]);
		sb.append(saltO[0]); // unset entry, appends "null"
		
		String md5OfInputDigest = Utilities.md5Hex(sb.toString()).toUpperCase();
		
		// The digest is upper-case hex; its characters at 0, 3, 7, 9, 13 and 17 must equal the six
		// suffix characters in order.
		if (md5OfInputDigest.charAt(0) == suf.charAt(0) 
				&& md5OfInputDigest.charAt(3) == suf.charAt(1) 
				&& md5OfInputDigest.charAt(7) == suf.charAt(2) 
				&& md5OfInputDigest.charAt(9) == suf.charAt(3) 
				&& md5OfInputDigest.charAt(13) == suf.charAt(4) 
				&& md5OfInputDigest.charAt(17) == suf.charAt(5)) {
			return true;
		} 
		return false;
	}

	/* return the stored registration key, falling back to the corporate or app store key */
	public final String getRegistrationKey() {
		// A stored value that is not a String counts as missing. A store key is returned only if
		// setRegistrationKey accepts it, and that call saves it, so later calls take the first
		// branch.
		Object tmp = registration.get(REGISTRATION_KEY_KEY);
		if (tmp instanceof String) {
			String result = (String)tmp;
			return result;
		} else if (CorpSettings.CORPORATE_KEY != null && CorpSettings.CORPORATE_KEY.length() > 0) {
			return CorpSettings.CORPORATE_KEY;
		} else {
			// Try app world.
			String appWorldKey = getAppWorldRegKey();
			if (appWorldKey != null && appWorldKey.length() > 0 && setRegistrationKey(appWorldKey)) {
				XScreenManager.doGlobalAlert(null, Podcatcher.APP_NAME + " detected a registration key from the app store, you're now registered. Thanks!");
				return appWorldKey;
			}
			return "";
		}
	}
	
	/**
	 * Adds or removes the normalized key in the comma-separated invalid list. It saves and clears
	 * the cached state only when membership changes, and removal drops every matching entry.
	 */
	public final void setInvalid(String regCode, boolean invalid) {
		String thisReg = fixRegKey(regCode);
		if (invalid) {
			if (!isInvalid(thisReg)) {
				String prev = (String)registration.get(REGISTRATION_INVALID_LIST);
				if (prev == null) {
					registration.put(REGISTRATION_INVALID_LIST, thisReg);
				} else {
					Vector items = Utilities.splitOnChar(prev, ',');
					items.addElement(thisReg);
					registration.put(REGISTRATION_INVALID_LIST, Utilities.join(items, ','));
				}
				saveRegistration();
				invalidateRegState();
			}
		} else {
			if (isInvalid(thisReg)) {
				String prev = (String)registration.get(REGISTRATION_INVALID_LIST);
				if (prev != null) {
					Vector items = Utilities.splitOnChar(prev, ',');
					int sz = items.size();
					for (int i = sz - 1; i >= 0; i--) {
						if (thisReg.equals(items.elementAt(i))) items.removeElementAt(i);
					}
					registration.put(REGISTRATION_INVALID_LIST, Utilities.join(items, ','));
				}
				saveRegistration();
				invalidateRegState();
			}
		}
	}
	
	/**
	 * Looks for the normalized key anywhere in the comma-joined list string; a null key or no list
	 * gives false.
	 */
	private boolean isInvalid(String key) {
		if (key == null) return false;
		String thisReg = fixRegKey(key);
		String invalidList = (String)registration.get(REGISTRATION_INVALID_LIST);
		if (invalidList == null) return false;
		return invalidList.indexOf(thisReg) != -1;
	}
	
	protected abstract void saveRegistration();
	
	public final boolean isInvalid() {
		return (getRegState() & STATE_INVALID) != 0;
	}
	
	public boolean isRegistered() {
		return (getRegState() & STATE_REGISTERED) != 0;
	}
	
	public boolean isExpired() {
		return (getRegState() & STATE_EXPIRED) != 0;
	}
	
	/**
	 * Remaining trial days, 0 once registered: 12 days after install gives 18, and past day 30 the
	 * result is negative.
	 */
	public int daysTillExpires() {
		return isRegistered() ? 0 : 30 - regDaysSinceInstall();
	}
	
	/**
	 * -1 marks the cache stale, so the next getRegState recomputes it.
	 */
	public void invalidateRegState() { state = -1; }
	
	private int getRegState() {
		if (state == -1) {
			int state = 0;
			String key = getRegistrationKey(); // Will attempt AppWorld key if not already set.
			if (key != null) {
				if (isInvalid(key)) {
					state |= STATE_INVALID;
				} else if (checkRegistrationKey(key, getDeviceId())) {
					state |= STATE_REGISTERED | STATE_KEY_VALID;
				}
			}
			
			// A positive remote license, or a checker that has not finished, counts as registered,
			// so the trial cannot expire while a check runs.
			if (licenseServerAllowed || !checkerFinished()) {
				state |= STATE_REGISTERED | STATE_REMOTE_LICENSED;
			}
			
			// Only unregistered installs expire, and only after more than 30 whole days, so day 30
			// is still within the trial.
			if ((state & STATE_REGISTERED) == 0 && regDaysSinceInstall() > 30) {
				state |= STATE_EXPIRED;
			}
			this.state = state;
		}
		return state;
	}
	
	/**
	 * The default reports the check as finished; subclasses can report otherwise.
	 */
	protected boolean checkerFinished() {
		return true;
	}
	
	private int state = -1;
	/**
	 * When true, getRegState sets STATE_REGISTERED and STATE_REMOTE_LICENSED whatever the entered
	 * key.
	 */
	protected boolean licenseServerAllowed = false;
	protected boolean licenseServerDenied = false;
	
	public boolean isKeyValid() {
		return (getRegState() & STATE_KEY_VALID) != 0;
	}
	
	public abstract void setFriendlyName(String name);
	
	protected abstract String getAppWorldRegKey();
	
	/* Persistent identifier of this device */
	public abstract String getDeviceId();
	
	/**
	 * Built by buildLicenseChecker for a service; checkAccess is its single call.
	 */
	public interface PtLicenseChecker {
		public void checkAccess();
	};
	
	public abstract BBDataStore.PtLicenseChecker buildLicenseChecker(PodcatcherService svc);
	
	protected abstract String getOldRegKey(String deviceInfo);
	
	/**
	 * Salt values read by checkNewRegKey; together with the static salts above they must stay
	 * unchanged for existing keys to keep passing.
	 */
	private char saltCharA = '%';
	private String saltE = "RiV$1rn:M`A+s@TLAP";
	public char saltCharC = '@';
	public String saltG = "RbJWYm9d5dH:H:fM+=ZD";
	public String[] saltM = {"R}jh.M*)_+A`ks-&[U*W", "C$;GAJu;g9i6!A;)", "eK}4T 5-9uK^J?Zko[={pE#W$G</vw]I{%{BTB"};
	private String[] saltL = {"%];[v0[:37@-4M@Rk6U", "qCdD&YgKP_EC>!Vf,V" };
}
