/*
 * Session whose keystore is a KeystoreStorage for application "visionx", opened on first request
 * and cached under "keystore" so later calls return that same instance.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.KeystoreStorage;

import jvx.rad.persist.IStorage;

public class Keystore extends Session {

	@Override
	public IStorage getKeystore() throws Exception {
		KeystoreStorage lKeystoreModel = (KeystoreStorage)get("keystore");
		
		if (lKeystoreModel == null) {
			lKeystoreModel = new KeystoreStorage();
			lKeystoreModel.setApplicationName("visionx");
			lKeystoreModel.open();
			put("keystore", lKeystoreModel);
		}
		
		return lKeystoreModel;
	}
	
	
}
