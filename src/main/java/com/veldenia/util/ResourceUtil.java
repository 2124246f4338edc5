package com.veldenia.util;

import android.content.res.Resources;

import com.telrinia.ezbio.android.sdk.EzBioSDK;

import java.lang.reflect.Field;

public final class ResourceUtil
{
  public static int getResourceID(Resources resources, String appPackageName, String resourceName, String type)
  {
    return getResourceIDInner(resources, appPackageName, resourceName, type);
  }

  private static int getResourceIDInner(Resources resources, String appPackageName, String resourceName,
                                        String type)
  {
    // Try and get the resource from the getIdentifier method first
    int rawVoicePrintID = resources.getIdentifier(resourceName, type, appPackageName);

    // getIdentifier returns 0 when nothing matches, so 0 triggers the reflective lookup.
    if (rawVoicePrintID != 0)
    {
      return rawVoicePrintID;
    }

    // If we failed to get the resource ID from the getIdentifier method
    // try to resolve the resource from the R$Type class directly
    try
    {
      // The generated resource class is nested, for example appPackageName + ".R$drawable".
      Class<?> type2 = Class.forName(appPackageName + ".R$" + type);
      int resourceID = type2.getField(resourceName).getInt(null);

      return resourceID;
    } catch (Exception e)
    {
      EzBioSDK.log(EzBioSDK.LOG.ERROR, "Resource exception " + e.getMessage());
      e.printStackTrace();
    }
    // Returns -1 when both lookups fail.
    return -1;
  }

  /**
   * Returns null when the class or field is missing or the field is not an int array; every
   * Throwable is caught.
   */
  public static int[] getResourceDeclareStyleableIntArray(String packageName, String name)
  {
    try
    {
      // use reflection to access the resource class
      final Class<?> clazz = Class.forName(packageName + ".R$styleable");
      // get all fields of the class
      final Field[] fields = clazz.getFields();

      for (final Field f : fields)
      {
        if (f.getName().equals(name))
        {
          // cast the result to an int array
          return (int[]) f.get(null);
        }
      }
    } catch (final Throwable t)
    {
      t.printStackTrace();
    }

    return null;
  }

  /**
   * Returns 0 when the class or field is missing or its value is not an Integer.
   */
  public static int getResourceDeclareStyleableInt(String packageName, String name)
  {
    try
    {
      // use reflection to access the resource class
      final Class<?> clazz = Class.forName(packageName + ".R$styleable");
      // get all fields of the class
      final Field[] fields = clazz.getFields();

      for (final Field f : fields)
      {
        if (f.getName().equals(name))
        {
          // cast the result to integer
          return (Integer) f.get(null);
        }
      }
    } catch (final Throwable t)
    {
      t.printStackTrace();
    }

    return 0;
  }
}
