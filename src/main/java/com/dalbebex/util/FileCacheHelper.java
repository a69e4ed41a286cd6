package com.dalbebex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A file cache for bitmaps in the cache directory, with a size-limited queue where the oldest
 * entry is first, plus serialized objects in the files directory. Change the queue only while
 * holding the listOfFiles lock.
 */
public class FileCacheHelper {

	public static final String LOGTAG = "FileCacheHelper";

	/** The buffer size. */
	protected static final int bufferSize = 1024;

	/** The list of Files in the cache. */
	protected final Queue<String> listOfFiles = new LinkedList<String>();

	/** The cache limit size.  If more files exist
	 * we'll remove the oldest. */
	protected int cacheLimit = 30;

	/** The default expiration days */
	protected int defaultExpirationDays = 1;

	/** The directory where the files are cached. */
	protected File cacheDir;

	/** The files directory. */
	protected File filesDir;

	/**
	 * Create an instance of the Image File Cache.
	 * @param context the context providing the cache and files directories
	 */
	public FileCacheHelper(Context context) {
		// Find the dir to save cached images
		cacheDir = context.getCacheDir();
		filesDir = context.getFilesDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// Load in files already on the file system
		String [] files = cacheDir.list();
		for (int i=0; i < files.length; i++) {
			synchronized (listOfFiles) {
				// Add the filename to the linked list.
				listOfFiles.add(files[i]);
				// Trims while loading, so at most cacheLimit - 1 existing files stay queued, kept
				// in the order the directory lists them.
				processQueue();
			}
		}
	}

	/**
	 * Get the file from the system.
	 * @param url the url the file was cached for
	 * @return the file in the cache directory for the url
	 * @throws UnsupportedEncodingException 
	 */
	public File getFile(String url) throws UnsupportedEncodingException {
		// The name is the encoded url, so it holds no path separators.
		String filename = URLEncoder.encode(url, "UTF-8");
		File file = new File(cacheDir, filename);
		synchronized (listOfFiles) {
			// Check to see if it's in the cacheDir.
			if (listOfFiles.contains(filename))
			{
				// It's already in the cacheDir, take it out so it is re-added as the newest entry.
				listOfFiles.remove(filename);
			}
			// Post process the cacheDir.  The file is
			// added as the newest entry of the queue.
			if (file != null) {
				// The entry is made newest even if the file does not exist yet.
				listOfFiles.add(filename);
				processQueue();
			}
		}
		return file;
	}
	
	/**
	 * Reads an Object from cached disk data if it exists and posts it to the handler
	 * @param filename the name of the file in the files directory
	 * @param handler the handler that receives the data, or null if none is valid
	 */
	public void getObjectFromFile(final String filename, final Handler handler) {
		// Runs off the calling thread. The handler gets null when the file is missing, unreadable
		// or expired (isValid false), otherwise the stored data.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Do the file access outside of the GUI thread
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				CacheObject cachedObject = null;
				try {
					// Create an input stream pointed at the file
			        File cachedFile = new File(filesDir, filename);
			        if (cachedFile.exists()) {
			        	fis = new FileInputStream(cachedFile);
			        	ois = new ObjectInputStream(fis);
						synchronized (ois)
						{
							cachedObject = (CacheObject)ois.readObject();
						}
			        }
				} catch (StreamCorruptedException e) {
					// Problem reading file
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					// Problem finding file
					e.printStackTrace();
				} catch (IOException e) {
					// Problem read from file
					// Can't construct object from cache - must have new data
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					// Problem constructing object from cache
					e.printStackTrace();
				} finally {
					// Close the file, also when its stream header could not be read
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	
				// Send an empty message if the expiration date has past
				// or we had an error trying to get the object.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					if (cachedObject != null && cachedObject.isValid()) {
						// We found one in the file cache, 
						// and we were able to get it
						msg.obj = cachedObject.getData();
					} else {
						// Can't find it in the cache, post null
						msg.obj = null;
					}
					// post the data to the handler
					handler.sendMessage(msg);
				}
			}
		}, "FileCacheGettingObjectFromCache").start();
	}
	

	/**
	 * Save the file to the system cache.  If the cache limit
	 * is reached we'll get rid of the oldest item.
	 * @param url the url the bitmap belongs to
	 * @param bitmap the bitmap to save
	 * @throws Exception 
	 */
	public void saveFile(String url, Bitmap bitmap) throws Exception {
		String filename = URLEncoder.encode(url, "UTF-8");
		File file = new File(cacheDir, filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG at quality 40. Any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
		file.createNewFile();
		FileOutputStream fo = new FileOutputStream(file);
		try {
			fo.write(bytes.toByteArray());
		} finally {
			fo.close();
		}
		// Add the filename to the linked list.
		synchronized (listOfFiles) {
			// Check to see if it's in the cacheDir.
			if (listOfFiles.contains(filename)) {
				// It's already in the cacheDir, take it out so it is re-added as the newest entry.
				listOfFiles.remove(filename);
			}
			// Add the file to the cacheDir queue.
			listOfFiles.add(filename);
			processQueue();
		}
	}

	/**
	 * Saves the Object to disk with the passed in expiration date.
	 * @param data
	 * @throws Exception
	 */
	public void saveObjectToFile(final String filename, final Serializable data, final int expirationDays) throws Exception {
		// Returns before the write finishes. A read started right away may find no file or a
		// partial one and post null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ObjectOutputStream oos = null;
				try {
					// Overwrites any object saved under this name. Data that cannot be serialized
					// throws an IOException, which is only logged.
					oos = new ObjectOutputStream(new FileOutputStream(new File(filesDir, filename)));
					synchronized(oos)
					{
						// Write the Object to the file (also saves expiration date)
						oos.writeObject(new CacheObject(data, expirationDays));
					}
				} catch (StreamCorruptedException e) {
					// Problem writing to file - can't wrap it in an object
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					// Problem accessing file - can't write to it
					e.printStackTrace();
				} catch (IOException e) {
					// Problem writing to file
					e.printStackTrace();
				} finally
				{
					if (oos != null)
					{
						try {
							oos.close();
						} catch (IOException e) {
							//Problem closing file opened for writing
							e.printStackTrace();
						}
					}
				}
			}
		}, "FileCacheHelperSavingObjectToFile").start();
	}
		
	/**
	 * Remove all files
	 */
	public void clear() {
		// Deletes only bitmap files in the cache directory. Objects in the files directory stay.
		File[] files = cacheDir.listFiles();
		for (File f : files){
			f.delete();
		}
		synchronized (listOfFiles) {
			listOfFiles.clear();
		}
	}
	
	/**
	 * Remove a file from the cache
	 * @param filename
	 */
	public void remove(String filename){
		File file = new File(cacheDir, filename);
		if (file != null){
			file.delete();
		}
	}

	/**
	 * Process the cacheDir.  If we have reached
	 * the number of files we are allowed, remove
	 * the oldest file.
	 */
	protected void processQueue() {
		// Removes one entry at most per call. After each add the size stays below the limit: with
		// a limit of 30, the 30th add evicts the head and leaves 29. Lowering the limit shrinks
		// the cache by one file per later add.
		if (listOfFiles.size() >= cacheLimit)
		{
			// Get the oldest image from the queue
			String oldCache = listOfFiles.remove();
			// Deletes only the file. The caller has already taken the name off the queue.
			remove(oldCache);
		}
	}
	
	public void setCacheLimit(int limit){
		cacheLimit = limit;
	}

}
