package com.calvetec.fieldnotesv3.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** Utility offering methods to check how much space is left on an SD Card */
public class DiskUtils {

  // Free megabytes reported when the storage can't be read
  private static final int DEFAULT_FREE_MEGABYTES = 1024;
  /**
   * A long, so the byte-to-megabyte division stays in 64-bit arithmetic.
   */
  private static final long MEGA_BYTE = 1024l * 1024;

  /**
   * Calculates how much total space the given SD Card has
   * 
   * @param sdCard if true is sd card else is internal
   * @return the amount of total megabytes that the card has
   */
  public static int totalSpace(boolean sdCard)
  {
    StatFs stats = getStats(sdCard);
    // Block count and size are widened before multiplying. For example, 1,000,000 blocks of 4,096
    // bytes is 4,096,000,000, which is beyond int range.
    return (int) ((((long) stats.getBlockCount() * (long) stats.getBlockSize()) / MEGA_BYTE));
  }

  /**
   * Calculates how much free space the given SD Card has
   *
   * @param sdCard if true is sd card else is internal
   * @return the amount of free bytes that the card has
   */
  public static long freeSpaceBytes(boolean sdCard)
  {
    StatFs stats = getStats(sdCard);
    return ((long) stats.getAvailableBlocks() * (long) stats.getBlockSize());
  }

  /**
   * Calculates how much free space the given SD Card has
   * 
   * @param sdCard if true is sd card else is internal
   * @return the amount of free megabytes that the card has
   */
  public static int freeSpaceMB(boolean sdCard)
  {
	StatFs stats = getStats(sdCard);
	// Unreadable storage reports DEFAULT_FREE_MEGABYTES instead of failing.
	if (stats == null){ return DEFAULT_FREE_MEGABYTES;}
	return (int) ((((long) stats.getAvailableBlocks() * (long) stats.getBlockSize()) / MEGA_BYTE));
  }
  
  
  private static StatFs getStats(boolean externalPath){
	  // true selects the external storage directory, false the system root directory.
	  String rootFolder = (externalPath) ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath();
	  File rootDir = new File(rootFolder);
	  
	  // Returns null when the directory does not exist.
	  if (!rootDir.exists()){ return null; }
	  StatFs stats = new StatFs(rootFolder);
	  
	  return stats;
  }
}
