/*
 * Wraps a platform image that is either built from raw bytes or looked up by name, with a static,
 * synchronized cache keyed by name that all callers share. getImage checks the cache first, then
 * builds a name-only instance and keeps it only if, when a factory is present, that instance
 * resolves to a platform image. createUIResource chooses the path: byte data goes to the factory's
 * createImage, otherwise the name is run through the factory's image mapping and then passed to
 * getImage. Changing a mapping through setImageMapping also drops the cached entry of that name,
 * so the next lookup resolves it again.
 */
package jvx.rad.genui;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jvx.rad.ui.IFactory;
import jvx.rad.ui.IImage;

/**
 * The <code>UIImage</code> is a generic image, loaded by name (a class path resource or a mapped name)
 * or created from bytes. Named images are cached.
 */
public class UIImage extends AbstractUIFactoryResource<IImage> implements IImage
{
	/** The mapped name of the "question" message image. */
	public static final String MESSAGE_QUESTION_SMALL = "MESSAGE_QUESTION_SMALL";

	/** The mapped name of the "paste" image. */
	public static final String PASTE_SMALL = "PASTE_SMALL";

	/** The cache of named images. */
	private static final Map<String, UIImage> IMAGES = new LinkedHashMap<String, UIImage>();

	/** The image name. */
	private final String imageName;

	/** The image data for images created from bytes. */
	private final byte[] data;

	/**
	 * Creates an image from its data.
	 *
	 * @param pData the image data, e.g. png or jpg
	 */
	public UIImage(byte[] pData)
	{
		this(null, pData);
	}

	/**
	 * Creates an image from its data and remembers it under the given name, so that it can be found
	 * with {@link #getImage(String)}.
	 *
	 * @param pImageName the image name or <code>null</code>
	 * @param pData the image data, e.g. png or jpg
	 */
	public UIImage(String pImageName, byte[] pData)
	{
		imageName = pImageName;
		data = pData;

		// A named byte image replaces any cached entry with the same name, so getImage returns it
		// from then on; an unnamed image is never cached.
		if (pImageName != null)
		{
			synchronized (IMAGES)
			{
				IMAGES.put(pImageName, this);
			}
		}
	}

	/**
	 * Creates an image for an image resource name.
	 *
	 * @param pImageName the image name
	 */
	protected UIImage(String pImageName)
	{
		imageName = pImageName;
		data = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IImage createUIResource(IFactory pFactory)
	{
		// Byte data takes precedence over the name; when data is present, the name is only passed
		// along with it.
		if (data != null)
		{
			return pFactory.createImage(imageName, data);
		}

		// A mapping is followed one step only: if a name maps to another value, that value is
		// loaded and no further mapping is looked up for it.
		String mapped = pFactory.getImageMapping(imageName);

		return pFactory.getImage(mapped != null ? mapped : imageName);
	}

	/**
	 * Gets the image with the given name, mapped name or class path resource name.
	 *
	 * @param pImageName the image name
	 * @return the image or <code>null</code> if it does not exist
	 */
	public static UIImage getImage(String pImageName)
	{
		if (pImageName == null)
		{
			return null;
		}

		// The whole lookup runs under the cache lock, so two threads asking for the same unknown
		// name create and store only one instance.
		synchronized (IMAGES)
		{
			UIImage image = IMAGES.get(pImageName);

			if (image != null)
			{
				return image;
			}

			image = new UIImage(pImageName);

			// Without a factory the image cannot be checked yet, so it is cached unresolved. With
			// a factory, a name that resolves to no platform image returns null and is not cached,
			// so a later call tries again.
			if (UIFactoryManager.getFactory() != null && image.getUIResource() == null)
			{
				return null;
			}

			IMAGES.put(pImageName, image);

			return image;
		}
	}

	/**
	 * Removes an image from the cache, so that it is loaded again on next use.
	 *
	 * @param pImageName the image name
	 */
	public static void clearImage(String pImageName)
	{
		synchronized (IMAGES)
		{
			IMAGES.remove(pImageName);
		}
	}

	/**
	 * Removes all images from the cache.
	 */
	public static void clearImageCache()
	{
		synchronized (IMAGES)
		{
			IMAGES.clear();
		}
	}

	/**
	 * Gets the names of all cached images.
	 *
	 * @return the image names
	 */
	public static String[] getImageNames()
	{
		synchronized (IMAGES)
		{
			// Returns a copy in insertion order, because the map is a LinkedHashMap; later changes
			// to the cache do not show up in it.
			return IMAGES.keySet().toArray(new String[IMAGES.size()]);
		}
	}

	/**
	 * Maps a name to an image name or any other value, e.g. a color. A <code>null</code> value removes
	 * the mapping.
	 *
	 * @param pMappingName the mapping name
	 * @param pImageName the mapped image name or value
	 */
	public static void setImageMapping(String pMappingName, String pImageName)
	{
		// A factory must be set before this is called.
		UIFactoryManager.getFactory().setImageMapping(pMappingName, pImageName);

		// Dropping the cached entry of the mapping name makes the next getImage call resolve the
		// new value instead of returning the image built from the old one.
		clearImage(pMappingName);
	}

	/**
	 * Gets the value of a mapping.
	 *
	 * @param pMappingName the mapping name
	 * @return the mapped image name or value, or <code>null</code>
	 */
	public static String getImageMapping(String pMappingName)
	{
		IFactory factory = UIFactoryManager.getFactory();

		return factory == null ? null : factory.getImageMapping(pMappingName);
	}

	/**
	 * Gets all mapping names.
	 *
	 * @return the mapping names
	 */
	public static String[] getImageMappingNames()
	{
		IFactory factory = UIFactoryManager.getFactory();

		return factory == null ? new String[0] : factory.getImageMappingNames();
	}

	/**
	 * Removes all mappings.
	 */
	public static void clearImageMappings()
	{
		// Each mapping is removed by setting it to null through setImageMapping, so the cached
		// images of those names are dropped as well.
		String[] names = getImageMappingNames();

		if (names != null)
		{
			for (String name : names)
			{
				setImageMapping(name, null);
			}
		}
	}

	/**
	 * Sets the default mappings of the framework images.
	 */
	public static void setDefaults()
	{
		// Both defaults go through setImageMapping, so any image already cached under these names
		// is resolved again on its next lookup.
		setDefaultMapping(MESSAGE_QUESTION_SMALL, UIFontAwesome.PREFIX + "question-circle;size=16");
		setDefaultMapping(PASTE_SMALL, UIFontAwesome.PREFIX + "paste;size=16");
	}

	/**
	 * Sets a default mapping.
	 *
	 * @param pMappingName the mapping name
	 * @param pImageName the image name
	 */
	private static void setDefaultMapping(String pMappingName, String pImageName)
	{
		setImageMapping(pMappingName, pImageName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getImageName()
	{
		return imageName;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWidth()
	{
		// -1 means that no platform image is available.
		IImage image = getUIResource();

		return image == null ? -1 : image.getWidth();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		IImage image = getUIResource();

		return image == null ? -1 : image.getHeight();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveAs(OutputStream pOut, ImageType pType) throws IOException
	{
		getUIResource().saveAs(pOut, pType);
	}
}
