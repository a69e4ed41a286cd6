package com.dalbebex.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers that load images from the memory cache, then the file cache, then the network, and fill
 * the in-memory and file caches after each download.
 */
public class ImageHelper {
	/**
	 * Contains the loading logic for drawing images on a screen.
	 */

	private static final int DEFAULT_THREAD_POOL_SIZE = 1;

	public static final String LOGTAG = "ImageHelper";

	private static HttpClient httpClient;
	private static ExecutorService threadPool;
	/**
	 * Maps each view to the url it last asked for. A recycled ListView row overwrites its entry,
	 * so late results for an older url are dropped. Weak keys let views that are no longer used be
	 * collected. The map is synchronized because pool threads and the UI thread both touch it.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Keeps only the second path segment, or the whole name if there is no slash, then replaces
	 * every ".t." with the definition. For example "a/b.t.png" with "130" gives "e14/b.130.png".
	 */
	public static String modifyAssetString(String assetName, String imageDefinition) {
		String[] assetChunks = assetName.split("/");
		String finalAssetString;
		if (assetChunks.length == 1) {
			finalAssetString = "e14/" + assetChunks[0];
		} else {
			finalAssetString = "e14/" + assetChunks[1];
		}
		return finalAssetString.replace(".t.", "." + imageDefinition + ".");
	}

	/**
	 * If the url is a valid image url, checks the local caches for it and displays it
	 * on the passed in ImageView when found; otherwise downloads it and posts it to the handler.
	 * @param imageView - the gui container to put the image asset into
	 * @param url - the url to the image asset to insert into the image container
	 * @param handler - receives the downloaded bitmap (or null) as message object
	 **/
	public static void loadAsyncImage(final ImageView imageView, final String url, final Handler handler) { 
		// A cache hit is shown at once on the calling thread, so call this from the UI thread.
		if (isImageUrl(url)) {
			// Do a synchronous check on the local cache
			Bitmap bitmap = fetchBitmapFromCache(url);
			if (bitmap != null){
				// Found asset in the cache - display it immediately
				imageView.setImageBitmap(bitmap);
			}
			else {
				// Have to fetch the asset from the network - don't do it on the UI thread
				new Thread(new Runnable() {
					public void run() {
						// Do a final check to the cache in case one hit it during last run through loop
						Bitmap bitmap = fetchBitmapFromCache(url);
						
						// Asset not found in local cache...do a network call
						if (bitmap == null) {
							bitmap = downloadBitmap(url);
						}
						// The handler must not be null on a cache miss. It gets what 1 and the
						// bitmap, which is null if the download failed. On a cache hit the handler
						// is never called.
						Message message = handler.obtainMessage(1, bitmap);
						handler.sendMessage(message);
					}
				}, "ImageHelperLoadAsyncImage").start();
			}
		}
	}
	
	/**
	 * If the url is a valid image url, checks the local caches for it and displays it
	 * on the passed in ImageView; otherwise downloads it and displays it on the UI thread.
	 * @param imageView - the gui container to put the image asset into
	 * @param url - the url to the image asset to insert into the image container
	 **/
	public static void loadAsyncImage(final ImageView imageView, final String url, final Activity activity) { 
		if (isImageUrl(url)) {
			// Do a synchronous check on the local cache
			Bitmap bitmap = fetchBitmapFromCache(url);
			if (bitmap != null){
				// Found asset in the cache - display it immediately
				imageView.setImageBitmap(bitmap);
			}
			else {
				// Have to fetch the asset from the network - don't do it on the UI thread
				new Thread(new Runnable() {
					public void run() {						
						// Asset not found in local cache...do a network call
						final Bitmap bitmap = downloadBitmap(url);
						
						// Replace asset on the UI thread
						activity.runOnUiThread(new Runnable() {			
							public void run() {
								// A failed download gives null here, which clears the view's
								// image.
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}, "ImageHelperLoadAsyncImage").start();
			}
		}
	}
	
	/**
	 * If the url is a valid image url, loads the image from the caches or the network
	 * on a shared thread pool, then displays it on the passed in ImageView if the view
	 * is still mapped to this url.
	 * 
	 * Use this in all responses from ListViews via the getView method for best results
	 * @param imageView - the gui container to put the image asset into
	 * @param url - the url to the image asset to insert into the image container
	 **/
	public static void loadListViewImage(final ImageView imageView, final String url, final Activity activity, final Drawable defaultDrawable) { 
		if (isImageUrl(url)) {
			imageViews.put(imageView, url);
			initThreadPool();
			// The pool has a single thread, so list images load one at a time in submission order.
			// Even cache hits are shown through the pool, not at once.
			threadPool.submit(new Runnable() {
				public void run() {
					Bitmap bitmap = fetchBitmapFromCache(url);
					
					if(bitmap == null){
						bitmap = downloadBitmap(url);
					}
					final String mappedUrl = imageViews.get(imageView);
					// The bitmap is applied only if the view is still mapped to this url and has a
					// tag. Views without a tag never receive an image here.
					if (bitmap != null && mappedUrl != null && imageView.getTag() != null && mappedUrl.equals(url)) {
						final Bitmap tempBitmap = bitmap;
						activity.runOnUiThread(new Runnable() {			
							public void run() {
								imageView.setImageBitmap(tempBitmap);
							}
						});
					}
				}
			});
		}
	}
	
	public static void populateImageRow(Activity activity, String baseDomainAssets, LinearLayout mainLayout, String[] imgUrls, int numOfDisplayedImages, View.OnClickListener onClickListener){
		if(imgUrls != null){
			int imgUrlsLength = imgUrls.length;
			for(int i=0; i<numOfDisplayedImages && i<imgUrlsLength; i++){
				// Create the image with params and images to put inside the small image row
				final ImageView imageView = new ImageView(activity);
				// 100dp in pixels. At a density of 2.0 this is 200px.
				Float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, activity.getResources().getDisplayMetrics());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(wt_px.intValue(), LinearLayout.LayoutParams.MATCH_PARENT); 
				if(i > 0){
					// A 5 raw-pixel gap, not dp, before every image except the first.
					llp.setMargins(5, 0, 0, 0);
				} else {
					llp.setMargins(0, 0, 0, 0);
				}
				imageView.setLayoutParams(llp);
				imageView.setOnClickListener(onClickListener);
				// The position index lets the shared click listener tell the images apart.
				imageView.setTag(i);
				// Add view to the layout
				mainLayout.addView(imageView);
				
				// Load the 130px sized image
				String imgUrl = baseDomainAssets + modifyAssetString(imgUrls[i], "130");
				
				// This handler binds to the calling thread's Looper, so this method must run on a
				// thread that has one, such as the UI thread.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						Bitmap bitmap = (Bitmap) msg.obj;
						imageView.setImageBitmap(bitmap);
					}

				};
				loadAsyncImage(imageView, imgUrl, handler);
			}
		}
		
	}
	
	private static Boolean isImageUrl(String url) {
		if(url == null) {
			return false;
		}
		// Only a lowercase "jpg" or "png" after the last dot counts. "a.JPG" and "a.jpg?x=1" are
		// rejected, and so is a url without a dot.
		String[] urlChunks = url.split("\\.");
		if ((urlChunks[urlChunks.length - 1].equals("jpg")) || (urlChunks[urlChunks.length - 1].equals("png"))) {
			return true;
		}
		return false;
	}
	
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = fetchImageInputStream(url);
			bitmap = BitmapFactory.decodeStream(inputStream);
			if (inputStream != null) {
				// Gives the pooled connection back, whether or not the image decoded.
				inputStream.close();
			}
			if (bitmap != null) {
				CacheHelper memoryCache = CoreApplication.getCacheHelper();
				FileCacheHelper fileCache = CoreApplication.getFileCacheHelper();
				// Locks the same helper instances that fetchBitmapFromCache locks. A failure to
				// save to disk is only logged, and the bitmap is still returned.
				synchronized (fileCache) {
					fileCache.saveFile(url, bitmap);
				}
				synchronized (memoryCache) {
					memoryCache.put(url, bitmap);
				}
			}
		} catch (MalformedURLException e) {
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "Malformed URL Exception trying to load thumbnail");
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		} catch (IOException e) {
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "IO Exception trying to load thumbnail");
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		} catch (Exception e) {
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		}
		return bitmap;
	}
	
	/**
	 * First checks soft references, then file system
	 * @param url
	 * @return Bitmap or null
	 */
	private static Bitmap fetchBitmapFromCache(String url){
		Bitmap bitmap = null;
		// Check the soft references first - this is the fastest
		CacheHelper memoryCache = CoreApplication.getCacheHelper();
		synchronized (memoryCache) {
			bitmap = (Bitmap) memoryCache.get(url);
		}
		
		if(bitmap == null) {
			// Bitmap not found in soft references - check file system
			File f = null;
			
			// Do a synchronous check on the local cache
			FileCacheHelper fileCache = CoreApplication.getFileCacheHelper();
			synchronized (fileCache) {
				try {
					// Records the url as the newest file-cache entry even when no file exists yet,
					// which can evict the oldest file.
					f = fileCache.getFile(url);
				} catch (UnsupportedEncodingException e) {
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
				}
			}
			if ((f != null) && (f.exists())) {
				// Found asset in the cache - save in soft references
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				synchronized (memoryCache) {
					memoryCache.put(url, bitmap);
				}
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using disk cache for " + url);
			}
		} else {
			CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using soft cache for " + url);
		}
		return bitmap;
	}
	
	private static InputStream fetchImageInputStream(String url) {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
	
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only plain http on port 80 is registered, so https urls fail in execute. That
			// failure is logged and null is returned.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// A thread-safe connection manager lets the one static client serve the loader threads
			// and the pool.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params);
		}
		InputStream imageInputStream = null;
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response != null) {
				imageInputStream = response.getEntity().getContent();
			}
		} catch (Exception e) {
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		}
		return imageInputStream;
	}
	
	private static void initThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		}
	}
}
