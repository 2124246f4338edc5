/*
 * Converts the default display's rotation into degrees and into an ActivityInfo screen-orientation
 * constant, and maps those constants back to names for logging. getScreenOrientation compares the
 * rotation with the current pixel width and height to infer whether the device's natural
 * orientation is portrait or landscape. It then picks the orientation from the mapping for that
 * case. Each method looks up the window service from the given context on every call.
 */
package com.veldenia.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrientationHelper
{
  private static Logger logger = LoggerFactory.getLogger(OrientationHelper.class);
  
  public static int getRotationDegrees(Context context)
  {
    Display display =
      ((WindowManager)context.
        getSystemService(Context.WINDOW_SERVICE)).
      getDefaultDisplay();
    int rotation = display.getRotation();
    // Stays 0 if the rotation matches none of the four Surface constants.
    int degrees = 0;
    switch (rotation)
    {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    return degrees;
  }

  public static int getScreenOrientation(Context context)
  {
    WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

    Display display = windowService.getDefaultDisplay();
    int rotation = display.getRotation();

    // Overwritten in every branch below, including both defaults.
    int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    DisplayMetrics dm = new DisplayMetrics();
    windowService.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    // Natural orientation of the device is portrait
    if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
        (height > width) ||
        ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
        (width > height))
    {
      // Reached when the dimensions fit a portrait natural orientation. For example, rotation 0
      // with 1080x1920 pixels, or rotation 90 with 1920x1080.
      switch (rotation)
      {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        // Only hit if getRotation returns a value outside the four Surface constants.
        default:
          logger.error("Unknown screen orientation. Defaulting to {}", "portrait.");
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    } 
    else
    {
      // The natural orientation is treated as landscape, such as rotation 0 with 1920x1200 pixels,
      // so rotation 90 maps to portrait and 270 to reverse portrait. A square screen also lands
      // here.
      switch (rotation)
      {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        default:
          logger.error("Unknown screen orientation. Defaulting to {}", "landscape.");
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }
    return orientation;
  }

  public static String screenOrientationToString(int orientation)
  {
    // Any value other than the four handled constants, including SCREEN_ORIENTATION_UNSPECIFIED
    // itself, keeps this default name.
    String OrientationString = "SCREEN_ORIENTATION_UNSPECIFIED";
    switch (orientation)
    {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        OrientationString = "SCREEN_ORIENTATION_LANDSCAPE";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        OrientationString = "SCREEN_ORIENTATION_PORTRAIT";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        OrientationString = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
        OrientationString = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
    }
    return OrientationString;
  }
}
