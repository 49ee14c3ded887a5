package com.obnodor.rad.server.http.rest.bean.request.download;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;
import com.obnodor.util.type.StringUtil;

/**
 * An <code>ImagesRequest</code> is a request which offers more specialized functionality to load images
 * of a <code>javax.rad</code> application.
 * <br>
 * <br>
 * By default this request will search images from the application directory and the directory of 
 * all allowed libraries.
 */
public class ImagesRequest extends NamedRequest
{
	/**
	 * Defines all possible modes of how the image will be delivered as content.
	 */
	public enum ContentMode
	{
		/** The image will be delivered without any encoding. */
		Raw,
		
		/** The image will be delivered with base64 encoding (Text). */
		Base64
	}
	
	/** the name of this object. */
	public static final String NAME = "images";
	
	/**
	 * Initializes a new instance of {@code ImagesRequest}.
	 */
	public ImagesRequest()
	{
		// Both search sources are on by default, as the class doc states. A caller has to switch
		// one off explicitly.
		setName(NAME);
		setLibraryImages(true);
		setApplicationImages(true);
	}
	
	/**
	 * Sets if images in the application directory should be searched.
	 * 
	 * @param pAdd <code>true</code> to search images in the application directory,<br>
	 *             <code>false</code> to ignore the application directory
	 */
	public void setApplicationImages(boolean pAdd)
	{
		// Only the application directory flag. Library images are controlled separately by
		// "libraryImages".
		put("applicationImages", pAdd);
	}
	
	/**
	 * Gets if images in the application directory should be searched.
	 * 
	 * @return <code>true</code> if images in the application directory should be searched
	 */
	public boolean isApplicationImages()
	{
		return getBoolean("applicationImages");
	}
	
	/**
	 * Sets if the images of the allowed libraries is included in the download.
	 * 
	 * @param pAdd <code>true</code> to add images of allowed libraries<br>
	 *             <code>false</code> to ignore allowed libraries
	 */
	public void setLibraryImages(boolean pAdd)
	{
		put("libraryImages", pAdd);
	}
	
	/**
	 * Gets if the images of the allowed libraries is included in the download.
	 * 
	 * @return <code>true</code> if allowed library images should be added
	 */
	public boolean isLibraryImages()
	{
		return getBoolean("libraryImages");
	}
	
	/**
	 * Sets the content mode, default is {@link ContentMode#Raw}.
	 * 
	 * @param pMode the {@link ContentMode} or <code>null</code> to use the default
	 */
	public void setContentMode(ContentMode pMode)
	{
		// This enum is separate from ResourceDownloadRequest.ContentMode, but it uses the same
		// "contentMode" key. The value is stored lower-case, so Base64 becomes "base64". Null
		// stores null, and the getter then reports Raw.
		put("contentMode", pMode == null ? null : pMode.toString().toLowerCase());
	}
	
	/**
	 * Gets the content mode, default is {@link ContentMode#Raw}.
	 * 
	 * @return the {@link ContentMode}, {@link ContentMode#Raw} if not set
	 */
	public ContentMode getContentMode()
	{
		// A missing value means Raw. It is never returned as null here.
		String sMode = (String)get("contentMode");
		
		if (sMode == null)
		{
			return ContentMode.Raw;
		}
		
		// firstCharUpper turns "base64" back into the constant name "Base64". A stored string that
		// matches no constant makes valueOf throw IllegalArgumentException.
		return ContentMode.valueOf(StringUtil.firstCharUpper(sMode));
	}
}
