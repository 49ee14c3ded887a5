/*
 * Session that opens, on first request, one mobile style storage and three image mapping storages,
 * general, iOS and Android, each read from its own XML file. Each getter caches its storage under
 * its own key, so later calls return the same opened instance.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.ImageMappingStorage;
import com.obnodor.visionx.persist.MobileStyleStorage;

import jvx.rad.persist.DataSourceException;

public class MobileApplicationSettings extends Session {

	public MobileStyleStorage getMobileStyle() throws DataSourceException {
		MobileStyleStorage lStyle = (MobileStyleStorage)get("mobileStyle");
		
		if (lStyle == null) {
			lStyle = new MobileStyleStorage();
			lStyle.open();
			put("mobileStyle", lStyle);
		}
		
		return lStyle;
	}
	
	public ImageMappingStorage getImageMappingGeneral() throws DataSourceException {
		ImageMappingStorage lImageMapping = (ImageMappingStorage)get("imageMappingGeneral");
		
		// A storage is created and opened only when none is cached; if open throws, nothing is
		// cached and the next call tries again.
		if (lImageMapping == null) {
			lImageMapping = new ImageMappingStorage();
			lImageMapping.setFileName("imagemapping_mobile.xml");
			lImageMapping.open();
			put("imageMappingGeneral", lImageMapping);
		}
		
		return lImageMapping;
	}	
	
	public ImageMappingStorage getImageMappingIOS() throws DataSourceException {
		ImageMappingStorage lImageMapping = (ImageMappingStorage)get("imageMappingIOS");
		
		if (lImageMapping == null) {
			lImageMapping = new ImageMappingStorage();
			lImageMapping.setFileName("imagemapping_mobile_iphoneos.xml");
			lImageMapping.open();
			put("imageMappingIOS", lImageMapping);
		}
		
		return lImageMapping;
	}
	
	public ImageMappingStorage getImageMappingAndroid() throws DataSourceException {
		ImageMappingStorage lImageMapping = (ImageMappingStorage)get("imageMappingAndroid");
		
		if (lImageMapping == null) {
			lImageMapping = new ImageMappingStorage();
			lImageMapping.setFileName("imagemapping_mobile_android.xml");
			lImageMapping.open();
			put("imageMappingAndroid", lImageMapping);
		}
		
		return lImageMapping;
	}	
	
}
