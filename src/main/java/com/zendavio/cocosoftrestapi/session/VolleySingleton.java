package com.zendavio.cocosoftrestapi.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.tools.OkHttpStack;

/**
 * Holds one RequestQueue, ImageLoader and bitmap cache for the whole process.
 */
public class VolleySingleton {
	private static VolleySingleton mInstance;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;

	/**
	 * LruCache counts entries here, not bytes, so at most 10 bitmaps are kept in memory.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			10);

	private VolleySingleton() {
	}

	public static VolleySingleton getInstance() {
		if (mInstance == null)
			mInstance = new VolleySingleton();
		return mInstance;
	}

	public static String createImageUrl(String serverUrl, int entityId,
			EntityType entityType, int maxWidth, int maxHeight) {
		// serverUrl must end with a separator because "Images/" is appended directly. For example,
		// entity 42 of type Item at 200x100 gives serverUrl +
		// "Images/Item/42/first?maxWidth=200&maxHeight=100".
		return serverUrl + "Images/" + entityType.name() + "/" + entityId
				+ "/first" + "?maxWidth=" + maxWidth + "&maxHeight="
				+ maxHeight;
	}

	/**
	 * Only empties the in-memory bitmaps. The queue's HTTP cache is cleared by clearCache.
	 */
	public void clearImageCache() {
		mCache.evictAll();
	}

	/**
	 * Loads image based from entityId and entityType.
	 * 
	 * @param serverUrl
	 * @param placeholderResId
	 * @param errorImageResId
	 */
	public void loadImage(String serverUrl, int entityId,
			EntityType entityType, ImageView imageView, int placeholderResId,
			int errorImageResId, int maxWidth, int maxHeight) {
		String url = createImageUrl(serverUrl, entityId, entityType, maxWidth,
				maxHeight);
		loadImage(url, imageView, placeholderResId, errorImageResId);
	}

	/**
	 * Cached load of location image with max. specified width.
	 * 
	 * @param location
	 * @param placeholderResId
	 * @param errorImageResId
	 * @param maxWidth
	 * @param maxHeight
	 */
	public void loadImage(String serverUrl, Location location,
			ImageView imageView, int placeholderResId, int errorImageResId,
			int maxWidth, int maxHeight) {
		loadImage(serverUrl, location.getId(), EntityType.Location, imageView,
				placeholderResId, errorImageResId, maxWidth, maxHeight);
	}

	public void loadImage(String serverUrl, ReservationOffer resOffer,
			ImageView imageView, int placeholderResId, int errorImageResId,
			int maxWidth, int maxHeight) {
		// Class-booked offers show their category's image. All other offers show the specific
		// item's image.
		if (resOffer.isClassbooked()) {
			loadImage(serverUrl, resOffer.getCategory().getId(),
					EntityType.Category, imageView, placeholderResId,
					errorImageResId, maxWidth, maxHeight);
		} else {
			loadImage(serverUrl, resOffer.getItem().getId(), EntityType.Item,
					imageView, placeholderResId, errorImageResId, maxWidth,
					maxHeight);
		}
	}

	/**
	 * Cached load of image with the specified url.
	 * 
	 * @param url
	 * @param placeholderResId
	 * @param errorImageResId
	 */
	public void loadImage(String url, ImageView imageView,
			int placeholderResId, int errorImageResId) {

		this.getImageLoader(imageView.getContext()).get(
				url,
				ImageLoader.getImageListener(imageView, placeholderResId,
						errorImageResId));
	}

	/**
	 * Clears the cache.
	 */
	public void clearCache() {
		if (mRequestQueue != null) {
			mRequestQueue.getCache().clear();
		}
	}

	/**
	 * Adds the specified request to the global queue, which is created with
	 * an OkHttp stack if it does not exist yet.
	 *
	 * @param request
	 * @param context
	 */
	public void addRequestToQueue(Request<?> request, Context context) {
		if (mRequestQueue == null) {
			// Only the first caller creates the queue, and later contexts reuse it. The
			// application context keeps the long-lived queue from holding an activity.
			mRequestQueue = Volley.newRequestQueue(
					context.getApplicationContext(), new OkHttpStack());
			mRequestQueue.start();
		}
		// The tag must be the same object later passed to cancelRequests(Context).
		request.setTag(context);
		mRequestQueue.add(request);
	}

	/**
	 * Adds the specified request to the global queue, which is created with
	 * an OkHttp stack if it does not exist yet.
	 *
	 * @param request
	 * @param fragment
	 */
	public void addRequestToQueue(Request<?> request, Fragment fragment) {
		if (mRequestQueue == null) {
			// The fragment must be attached, because getActivity() is dereferenced.
			mRequestQueue = Volley.newRequestQueue(fragment.getActivity()
					.getApplicationContext(), new OkHttpStack());
			mRequestQueue.start();
		}
		// The tag must be the same fragment later passed to cancelRequests(Fragment).
		request.setTag(fragment);
		mRequestQueue.add(request);
	}

	/**
	 * Cancels all pending requests for this context.
	 * 
	 * @param context
	 */
	public void cancelRequests(Context context) {
		if (mRequestQueue == null) return;
		mRequestQueue.cancelAll(context);
	}

	/**
	 * Cancels all pending requests for this fragment.
	 * 
	 * @param fragment
	 */
	public void cancelRequests(Fragment fragment) {
		if (mRequestQueue == null) return;
		mRequestQueue.cancelAll(fragment);
	}
	
	/**
	 * Returns an {@code ImageLoader} object, if none exists a new one is
	 * created.
	 * 
	 * @param context
	 * @return
	 */
	public ImageLoader getImageLoader(Context context) {
		if (mRequestQueue == null) {
			// This path builds the queue with Volley's default stack, not OkHttpStack. Whichever
			// method runs first decides the stack for every later request.
			mRequestQueue = Volley.newRequestQueue(context
					.getApplicationContext());
		}
		if (mImageLoader == null) {
			// Every bitmap the loader caches goes into mCache, so clearImageCache affects it.
			mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
				@Override
				public void putBitmap(String key, Bitmap bitmap) {
					mCache.put(key, bitmap);
				}

				@Override
				public Bitmap getBitmap(String key) {
					return mCache.get(key);
				}
			});
		}
		return mImageLoader;
	}
}
