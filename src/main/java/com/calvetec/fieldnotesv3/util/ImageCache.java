package com.calvetec.fieldnotesv3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;

/**
 * Simple helper to store and load images in internal storage
 */
public class ImageCache 
{
	private static final String TAG = "ImageCache";

	/**
	 * Writes the given image to internal storage using a filename derived from the given url
	 * @param ctx Application context
	 * @param url url the filename is derived from
	 * @param image image to store
	 * @param isPNG if true writes a PNG file, if false a JPEG
	*/
	public static void storeImage(Context ctx, String url, Bitmap image, boolean isPNG) 
	{
		BufferedOutputStream bos = null; 
		
		try 
		{
			// MODE_PRIVATE overwrites any existing file with the same name.
			bos = new BufferedOutputStream(ctx.openFileOutput(filenameFromUrl(url), Context.MODE_PRIVATE)); 
			// Quality is 100; PNG ignores the quality value because it is lossless.
			if (isPNG){ image.compress(Bitmap.CompressFormat.PNG, 100, bos); }
			else{ image.compress(Bitmap.CompressFormat.JPEG, 100, bos); }
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error saving image file: " + e.toString());
		}
		finally
		{
			// Flush and close sit in separate try blocks so that a failed flush still closes the
			// stream.
			try 
			{
				if (bos != null)
				{
					bos.flush();					
				}
			} catch (Exception e) { }
			
			try 
			{
				if (bos != null)
				{
					bos.close();
				}
			} catch (Exception e) { }
		}

	}

	/**
	 * Attempts to retrieve an image file stored for the given url from internal storage
	 * @param ctx Application context
	 * @param url url the filename is derived from
	 * @return The requested image, or null if the image could not be loaded 
	*/
	public static Bitmap getImage(Context ctx, String url) 
	{
		FileInputStream fin = null;

		try 
		{
			fin = ctx.openFileInput(filenameFromUrl(url));
			// Any exception also yields null.
			return BitmapFactory.decodeStream(fin);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error retrieving image file: " + e.toString());
			return null;
		}
		finally
		{
			try 
			{
				if (fin != null){ fin.close(); }
			} catch (Exception e) { }
		}
	}

	private static String filenameFromUrl(String url)
	{
		String ret = url.replace("://", "_");
		ret = ret.replace(".", "_");
		ret = ret.replace("/", "_");

		// If no "_" is present, lastIndexOf is -1 and substring throws; the callers' catch blocks
		// log it.
		return ret.substring(0, ret.lastIndexOf('_')) + "." + ret.substring(ret.lastIndexOf('_') + 1, ret.length());
	}
}
