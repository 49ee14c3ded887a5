package com.obnodor.visionx.persist;

import com.obnodor.util.ArrayUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.ui.IFactory;

/**
 * The InvocationHandler is used for creating an UIFactory proxy which collects image names.
 */
final class ImageMappingCollector implements InvocationHandler
{

  /** The collected image names. */
  private ArrayUtil<String> imageNames = new ArrayUtil<String>();

  /**
   * Creates a new instance of {@code ImageMappingCollector}.
   */
  private ImageMappingCollector()
  {
    super();
  }

  /**
   * Delegates all calls and collects image names. {@inheritDoc}
   */
  @Override
  public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable
  {
    // Image mappings are recorded instead of applied; a null value removes the key, so the list
    // ends with only the names still mapped.
    if (pMethod.getName().equals("setImageMapping") == true)
    {
      String sKey = (String)pArgs[0];
      String sValue = (String)pArgs[1];

      if (sKey != null)
      {
        if (sValue == null)
        {
          imageNames.remove(sKey);
        }
        else
        {
          imageNames.add(sKey);
        }
      }

      return null;
    }
    else if (pMethod.getName().equals("getImageMappingNames") == true)
    {
      // Reporting no existing mappings means setDefaults sees an empty factory.
      return new String[0];
    }
    else
    {
      // Object methods are answered by this handler; other factory calls have no effect.
      if (pMethod.getDeclaringClass() == Object.class)
      {
        return pMethod.invoke(this, pArgs);
      }

      return null;
    }
  }

  /**
   * Collects the image names for the {@link UIFactoryManager}. If one of the UIFactories is set in the
   * {@link UIFactoryManager} the image names are identified by reflection.
   * 
   * @return the collected image names
   */
  public static List<String> collectImageNames()
  {
    Object factoryObj = UIFactoryManager.getFactory();

    // With a registered factory the names are read from the UIImage constants instead of from a
    // proxy run.
    if (factoryObj != null)
    {
      // At least one factory is registered
      return ImageMappingCollector.getStringConstants(UIImage.class, null);
    }
    else
    {
      ImageMappingCollector factoryDelegate = new ImageMappingCollector();

      // The proxy is registered only for the current thread and removed again right after the
      // defaults are collected.
      UIFactoryManager.registerThreadFactoryInstance((IFactory)Proxy.newProxyInstance(factoryDelegate.getClass().getClassLoader(),
      new Class[] {IFactory.class},
      factoryDelegate));

      // Setup default images and collect names
      UIImage.setDefaults();

      UIFactoryManager.unregisterThreadFactoryInstance();

      return factoryDelegate.imageNames;
    }
  }

  /**
   * Gets a list of all public static final String constants whose field name starts with the given prefix.
   * 
   * @param pClass
   *          the class containing the constants
   * @param pPrefix
   *          the prefix for String fields which should be read, or <code>null</code> for all
   * @return the list of constants read by reflection
   */
  public static List<String> getStringConstants(Class<?> pClass, String pPrefix)
  {
    ArrayUtil<String> list = new ArrayUtil<String>();

    Field[] fields = pClass.getFields();
    Object obj = null;

    for (Field field : fields)
    {
      // Only static final String fields qualify; a null prefix accepts every name.
      if (field.getType() == String.class && (pPrefix == null || field.getName().startsWith(pPrefix)))
      {
        int modifiers = field.getModifiers();

        if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
        {
          try
          {
            obj = field.get(null);
            // A field that can't be read is skipped, so the result may hold fewer entries than
            // matching fields.
            list.add((String)obj);
          }
          catch (Exception e)
          {
            // Do nothing this is not a fixed constant
          }
        }
      }
    }

    return list;
  }

}
