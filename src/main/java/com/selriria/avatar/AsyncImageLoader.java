/*
 * Keeps loaded images as soft references keyed by url, so the runtime may reclaim them under
 * memory pressure, and a later call then downloads the image again. Worker threads and the UI
 * thread both touch the cache and the pending set, so both are guarded by the loader's monitor.
 * generation is static and shared by every loader, so one cancel() silences the callbacks of all
 * instances.
 */
package com.selriria.avatar;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads images by url. An image already loaded is returned at once and nothing is called back;
 * otherwise loadDrawable returns null, downloads the image on a new thread and calls the callback
 * once on the UI thread, with null when the download fails.
 */
public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";

	/**
	 * Raised by cancel(); downloads started before that call back nothing.
	 */
	private static int generation = 0;

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	// requests on their way: the url, or the url and the row for the three-argument form
	private HashSet<String> pending = new HashSet<String>();

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * A url already on its way is not fetched again; its callback makes the caller ask once more.
	 */
	public Drawable loadDrawable(String imageUrl, ImageCallback imageCallback) {
		return loadDrawable(imageUrl, imageCallback, imageUrl);
	}

	/**
	 * position is the list row the image is for: rows that share a url each get their own download
	 * and callback.
	 */
	public Drawable loadDrawable(String imageUrl, ImageCallback imageCallback, int position) {
		return loadDrawable(imageUrl, imageCallback, imageUrl + "#" + position);
	}

	private Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback, final String key) {
		synchronized (this) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference != null && softReference.get() != null) {
				return softReference.get();
			}
			if (pending.contains(key)) {
				return null;
			}
			pending.add(key);
		}
		// Read before the thread starts, so a cancel() made while the download runs leaves started
		// behind generation and the callback is dropped.
		final int started = generation;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				// A failed download caches nothing, so the next request for that url tries again.
				synchronized (AsyncImageLoader.this) {
					if (drawable != null) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.post(new Runnable() {
					public void run() {
						synchronized (AsyncImageLoader.this) {
							// The key is released on the UI thread before the callback runs. A
							// callback that asks for the same url therefore gets the cached image
							// or starts a fresh download, instead of being told the request is
							// still pending.
							pending.remove(key);
						}
						if (started == generation) {
							imageCallback.imageLoaded(drawable, imageUrl);
						}
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * Drops the callbacks of every download still on its way.
	 */
	public static void cancel() {
		generation++;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = (HttpURLConnection) new URL(imageUrl).openConnection();
			// Both timeouts use Const.timeoutSocket. A timeout throws, lands in the catch and
			// yields null.
			con.setConnectTimeout(Const.timeoutSocket);
			con.setReadTimeout(Const.timeoutSocket);
			is = con.getInputStream();
			return Drawable.createFromStream(is, "src");
		} catch (Exception e) {
			Log.e(TAG, "loadImageFromUrl->error:" + imageUrl + "," + e.toString());
			return null;
		} finally {
			// Errors while closing are swallowed so the connection is still disconnected.
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (con != null)
				con.disconnect();
		}
	}
}
