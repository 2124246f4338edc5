/*
 * Logs an intent's action, component, categories and extras at debug level, and moves or trims
 * directory contents. moveDirectoryWithCap moves each child of src into dest, then capDirectory
 * deletes the lowest-sorted entries of dest until at most cap remain. IOExceptions are rethrown as
 * RuntimeException.
 */
package com.veldenia.util;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;

public class LogUtils
{
  public static void logIntent(Logger logger, Intent sourceIntent)
  {
    if(sourceIntent == null)
    {
      logger.debug("null intent");
      return;
    }

    logger.debug("action {}", sourceIntent.getAction());
    logger.debug("component {}", sourceIntent.getComponent());
    logger.debug("categories {}", sourceIntent.getCategories());
    Bundle extras = sourceIntent.getExtras();
    // With no extras, only the three header fields are logged.
    if(extras == null)
    {
      return;
    }

    logger.debug("bundle:");
    Set<String> extrasKeys = extras.keySet();
    Iterator<String> extrasIterator = extrasKeys.iterator();
    while(extrasIterator.hasNext())
    {
      String key = (String)extrasIterator.next();
      Object sub = extras.get(key);
      logger.debug("\t {}= {}", key, sub);
    }
  }

  public static void moveDirectoryWithCap(File src, File dest, int moveDirCap)
  {
    try
    {
      File[] toMove = src.listFiles();
      // listFiles returns null when src is not a directory or cannot be read, so nothing is moved
      // or capped.
      if(toMove == null)
       {
        return;
       }
      for(File file : toMove)
      {
        org.apache.commons.io.FileUtils.moveDirectoryToDirectory(
          file, dest, true);
      }

      capDirectory(dest, moveDirCap);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  protected static void capDirectory(File dir, int cap) throws IOException
  {
    File[] files = dir.listFiles();
    if(files == null)
    {
      return;
    }
    // File sorts by pathname, so the entries that sort first are the ones deleted.
    Arrays.sort(files);
    // With 5 entries and cap 3, indices 0 and 1 are deleted. If cap is at least the entry count,
    // the bound is zero or negative and nothing is removed.
    for(int ii=0; ii < (files.length - cap); ii++)
    {
      File file = files[ii];
      org.apache.commons.io.FileUtils.deleteDirectory(file);
    }
  }

  public static void deleteDirectoryContents(File dump)
  {
    try
    {
      File[] files = dump.listFiles();
      if(files == null)
      {
        return;
      }
      for(File file : files)
      {
        org.apache.commons.io.FileUtils.deleteDirectory(file);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

}
