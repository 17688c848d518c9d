/*
 * Shows the device PIN and, depending on registration state, either the stored key read-only, a
 * confirmation label, or an editable key field. On save it tries to register any new key the user
 * typed. regKey links the two steps: it is created only when the user may enter a key, and save
 * leaves registration alone when it is null. Messages from save are returned for the base class to
 * show as an alert.
 */
package net.belrazo.podtrapper.screens.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.concrete.BBDataStoreOS;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.podtrapper.ui.widgets.PtReadOnlyEditField;
import net.belrazo.podtrapper.ui.widgets.PtRichTextField;

public class RegistrationSettingsScreen extends SettingsScreen {
    
	FieldWrapper.TextFieldWrapper regKey;
	private PodcatcherService service;
	
    @Override
    public void onCreate(Bundle b) 
    {
        super.onCreate(b);
        setTitle("Registration Settings");
        connectToService();
    }

    @Override
    protected void onServiceConnected(PodcatcherService service)
    {
    	this.service = service;
        super.onServiceConnected(service);
    	
        BBDataStoreOS store = null;
        // A failing store lookup is ignored. The device id is fetched in a separate try, so a
        // failure there falls back to the empty string on its own.
        try { store = service.getPlatform().getDataStore(); } catch (Exception e) { }

        String deviceId = "";
        try { deviceId = service.getPlatform().getDataStore().getDeviceId(); } catch (Exception e) { }

        addField(new PtReadOnlyEditField(this, "Your PIN:", deviceId));
 
        // A registered device with a valid key shows the key, and any other registered device
        // shows a label; both cases leave regKey null.
        if (store.isRegistered()) {
        	if (store.isKeyValid())
                addField(new PtReadOnlyEditField(this, "Registration key: ", store.getRegistrationKey()));
        	else 
        		addField(new PtLabelField(this, "You are properly registered"));
        } else {
        	// When the service reports the key invalid, the old key is prefilled so it can be
        	// corrected, and a notice explains why.
        	if (service.isInvalid()) {
                regKey = new PtEditField(this, "Registration key:", store.getRegistrationKey());
        		addField(new PtRichTextField(this, "Your registration code is in use on another device or is not longer valid. If this is in error please visit http://vendor.example/switch"));
        	} else {
                regKey = new PtEditField(this, "Registration key:", "");
        	}
        }
        if (regKey != null)
        	addField(regKey);
    }


	@Override
	protected void onCreateMenu(PtMenu menu) {
		super.onCreateMenu(menu);
		menu.add(new HelpMenuItem(this, "registrationsettings"));
	}

    @Override
    public String save()
    {
    	String msg=null;
        BBDataStoreOS store = service.getPlatform().getDataStore();
    	if (regKey != null) {
    		boolean keyValid = store.isKeyValid();
    		String curKey = store.getRegistrationKey();
    		// Proceeds when the stored key is not valid or a key is already stored. The typed key
    		// is then trimmed and must be non-empty and differ from the stored one, so typing '
    		// ABC ' against a stored 'ABC' does nothing.
    		if (!keyValid || (curKey != null && curKey.length() > 0)) {
    			String newRegKey = regKey.getText();
    			if (newRegKey != null) newRegKey = newRegKey.trim();
    			if (newRegKey != null && newRegKey.length() > 0 && !newRegKey.equals(curKey)) {
    				// The store's result picks the success or failure text, which is appended to
    				// msg.
    				if (store.setRegistrationKey(newRegKey))
    					msg = appendMsg(msg, "Successfully registered, thanks! ");
    				else
    					msg = appendMsg(msg, "Invalid registration key, mistyped some characters? If you need to switch devices please visit http://vendor.example/switch");
    			}
    		}
    	}
        service.getDownloadQueue().checkCurrentDownload(true);

        return msg;
    }

    /** Creates an intent that opens this screen. */
    public static Intent createIntent(Context context) {
        return new Intent().setClass(context, RegistrationSettingsScreen.class);
    }
}
