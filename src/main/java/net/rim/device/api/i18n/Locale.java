package net.rim.device.api.i18n;

/**
 * The old platform's locale type. It only appears as a parameter (SyncItem.getSyncName), so it
 * carries no data.
 */
public class Locale {
}
