/*
 * Wraps the Universal Image Loader singleton in a lazily created helper that sets it up once with
 * a shared configuration, display options and a loading listener, then routes every image request
 * through it. The display methods reset one shared options builder before each request and hand
 * the result and the listener to the loader, so each call sets the corner shape and placeholders
 * again. Each public loader method first checks isInited() and, if needed, runs the setup again.
 * This lets any method work after stop() has destroyed the loader. Other methods decode resources
 * or local files synchronously, clear or measure the caches, round bitmap corners, and report
 * background downloads to a Handler.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.belvivia.ar.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageHelper {

	/**
	 * Both values are set as Message.what by downloadImage so the receiving Handler can tell
	 * success from failure.
	 */
	public static final int MSG_IMG_LOAD_COMPLETE = 123456;
	public static final int MSG_IMG_LOAD_FAILED = 1234567;
	/**
	 * Built on the first getInstant call and kept for the life of the process.
	 */
	private static ImageHelper imageHelper = null;

	/**
	 * Shared across all display calls, which overwrite its displayer and placeholders each time;
	 * built options are snapshots, so later changes do not affect requests already queued.
	 */
	private DisplayImageOptions.Builder builder = null;
	/**
	 * Same caching and decoding as builder but with no placeholders or displayer, since downloads
	 * have no target view.
	 */
	private DisplayImageOptions.Builder downloadBuilder = null;
	/**
	 * Replaced, with an empty first-display list, whenever initImageLoader runs again.
	 */
	private ImageLoadingListener listener = null;
	private Context context = null;

	/**
	 * Synchronized so two threads cannot each build an instance; the context of the first caller
	 * wins and later arguments are ignored.
	 */
	public static synchronized ImageHelper getInstant(Context context) {
		if (imageHelper == null)
			imageHelper = new ImageHelper(context);
		return imageHelper;
	}

	/**
	 * The application context is kept rather than the caller's, so an Activity passed in is not
	 * held by the singleton.
	 */
	private ImageHelper(Context context) {
		this.context = context.getApplicationContext();
		initImageLoader(context.getApplicationContext());
	}

	/**
	 * With a null context it returns early, leaving the builders and listener unset.
	 */
	private void initImageLoader(Context context) {
		if (context == null)
			return;
		// Priority NORM_PRIORITY - 2 is 3, below normal UI work; memory keeps one decoded size per
		// URI, disk files get MD5 names, tasks run first-in first-out, and the weak memory cache
		// lets the garbage collector reclaim bitmaps.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.memoryCache(new WeakMemoryCache())
				.build();
		ImageLoader.getInstance().init(
				config);
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving decoded memory.
		builder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_default)
				.showImageForEmptyUri(R.drawable.icon_default)

				.showImageOnFail(R.drawable.icon_default)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565);

		downloadBuilder = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);

		// Fades each URI in only the first time this listener sees it; later loads of the same
		// URI, for example from cache on scrolling, appear without animation.
		listener = new SimpleImageLoadingListener() {
			final List<String> displayedImages = Collections
					.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (loadedImage != null) {

					ImageView imageView = (ImageView) view;
					// Read before the add below, so the first completed load of a URI gets the
					// fade and the second does not.
					boolean firstDisplay = !displayedImages.contains(imageUri);

					String tag = null;
					if (imageView != null && imageView.getTag() != null) {
						tag = imageView.getTag().toString();
					}

					// A view tagged "SplashAdvert" is stretched to fill its bounds instead of
					// keeping its own scale type.
					if (tag != null && tag.equals("SplashAdvert")) {
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					}

					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		};

	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * A defaultPic of 0 keeps icon_default for loading, empty URI and failure; any other id
	 * replaces all three.
	 */
	public void showImage(String url, ImageView imageView, int roundCorner,
			int defaultPic) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		// A zero radius still sets a RoundedBitmapDisplayer, so a displayer left by an earlier
		// circle call is always replaced.
		if (roundCorner > 0) {
			builder.displayer(new RoundedBitmapDisplayer(roundCorner));
		} else {
			builder.displayer(new RoundedBitmapDisplayer(0));
		}
		builder.showImageOnLoading(R.drawable.icon_default);
		builder.showImageForEmptyUri(R.drawable.icon_default);
		builder.showImageOnFail(R.drawable.icon_default);
		if (defaultPic != 0) {
			builder.showImageForEmptyUri(defaultPic);
			builder.showImageOnLoading(defaultPic);
			builder.showImageOnFail(defaultPic);
		}

		DisplayImageOptions options = builder.build();

		ImageLoader.getInstance().displayImage(url, imageView, options,
				listener);
	}

	/**
	 * Like the four-argument form with defaultPic 0.
	 */
	public void showImage(String url, ImageView imageView, int roundCorner) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		if (roundCorner > 0) {
			builder.displayer(new RoundedBitmapDisplayer(roundCorner));
		} else {
			builder.displayer(new RoundedBitmapDisplayer(0));
		}
		builder.showImageOnLoading(R.drawable.icon_default);

		builder.showImageForEmptyUri(R.drawable.icon_default);
		builder.showImageOnFail(R.drawable.icon_default);

		DisplayImageOptions options = builder.build();

		ImageLoader.getInstance().displayImage(url, imageView, options,
				listener);
	}

	/**
	 * Crops to a circle and shows icon_default for loading, empty URI and failure.
	 */
	public void showImageCircle(String url, ImageView imageView) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}

		builder.displayer(new CircleBitmapDisplayer());

		builder.showImageOnLoading(R.drawable.icon_default);

		builder.showImageForEmptyUri(R.drawable.icon_default);
		builder.showImageOnFail(R.drawable.icon_default);

		DisplayImageOptions options = builder.build();

		ImageLoader.getInstance().displayImage(url, imageView, options,
				listener);
	}

	/**
	 * The displayer is set after the placeholders here, but the built options are the same as if
	 * the order were reversed.
	 */
	public void showImageCircle(String url, ImageView imageView, int defaultPic) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		builder.showImageOnLoading(R.drawable.icon_default);

		builder.showImageForEmptyUri(R.drawable.icon_default);
		builder.showImageOnFail(R.drawable.icon_default);
		if (defaultPic != 0) {
			builder.showImageForEmptyUri(defaultPic);
			builder.showImageOnLoading(defaultPic);
			builder.showImageOnFail(defaultPic);
		}

		builder.displayer(new CircleBitmapDisplayer());
		DisplayImageOptions options = builder.build();
		ImageLoader.getInstance().displayImage(url, imageView, options,
				listener);

	}

	public void showImage(int drawableID, ImageView imageView, int roundCorner) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		if (roundCorner > 0) {
			builder.displayer(new RoundedBitmapDisplayer(roundCorner));
		} else {
			builder.displayer(new RoundedBitmapDisplayer(0));
		}
		builder.showImageOnLoading(R.drawable.icon_default);
		builder.showImageForEmptyUri(R.drawable.icon_default);
		builder.showImageOnFail(R.drawable.icon_default);
		DisplayImageOptions options = builder.build();
		ImageLoader.getInstance().displayImage("drawable://" + drawableID,
				imageView, options, listener);
	}

	/**
	 * 
	 * 清除本地缓存图片
	 */
	public void clearImgCache() {
		// Removes only the disk cache; decoded bitmaps in memory stay until recycleAllBmp or
		// clearMemoryCache.
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * 清除内存缓存中的图片 释放内存
	 */
	public void recycleAllBmp() {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * 图片缓存大小
	 */
	public long getImgCacheSize() {
		// Any failure while reading the cache directory leaves the result at 0 bytes.
		long imgCacheSize = 0;
		try {
			if (!ImageLoader.getInstance().isInited()) {
				initImageLoader(context);
			}

			imgCacheSize = CommonUtil.getTotalSizeOfFilesInDir(ImageLoader
					.getInstance().getDiskCache().getDirectory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgCacheSize;
	}

	/**
	 * Decodes directly rather than through the loader, so the result is not cached; decodeStream
	 * returns null for data it cannot decode.
	 */
	public Bitmap getBitmap(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		// Closed in the finally block whether decoding succeeds or throws; a close failure is
		// printed and the decoded bitmap is still returned.
		InputStream stream = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(stream, null, opt);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Bitmap getBitmapByUrl(String uri) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		return ImageLoader.getInstance().loadImageSync("file://" + uri);
	}

	/**
	 * Width and height give the target size the loader decodes toward, keeping memory smaller than
	 * a full-size decode.
	 */
	public Bitmap getBitmapByUrl(String uri, int width, int height) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		return ImageLoader.getInstance().loadImageSync("file://" + uri,
				new ImageSize(width, height));
	}

	/**
	 * Unlike isImageDownloaded, this also checks that the cached file still exists on disk.
	 */
	public boolean isImageCached(String url) {
		boolean isImageCached = true;
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		File file = ImageLoader.getInstance().getDiskCache().get(url);
		if (file == null || file.exists() == false) {
			isImageCached = false;
		}
		return isImageCached;
	}

	/**
	 * Reports to completeHandler: MSG_IMG_LOAD_COMPLETE with the Bitmap in obj, or
	 * MSG_IMG_LOAD_FAILED with no obj. With a null handler, nothing is reported. Like the other
	 * methods, it inits the loader again after stop() destroyed it.
	 */
	public void downloadImage(final String url, final Handler completeHandler) {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		// Loads with no view, so the listener's view argument is null and only the Handler
		// receives the result.
		ImageLoader.getInstance().loadImage(url, downloadBuilder.build(),
				new SimpleImageLoadingListener() {
					final List<String> displayedImages = Collections
							.synchronizedList(new LinkedList<String>());

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						System.out.println("-------------onLoadingComplete");
						if (loadedImage != null) {
							boolean firstDisplay = !displayedImages
									.contains(imageUri);
							if (firstDisplay) {
								if (completeHandler != null) {
									if (loadedImage != null) {
										Message msg = completeHandler
												.obtainMessage();
										msg.what = MSG_IMG_LOAD_COMPLETE;

										msg.obj = loadedImage;

										msg.sendToTarget();
									}
								}
							}
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (completeHandler != null) {
							Message msg = completeHandler.obtainMessage();
							msg.what = MSG_IMG_LOAD_FAILED;
							msg.sendToTarget();
						}
					}
				});
	}

	/**
	 * A null bitmap is returned as is; if drawing throws, the original bitmap is returned
	 * unchanged.
	 */
	public Bitmap getRoundCornerImage(Bitmap bitmap, int roundPixels) {
		if (bitmap != null) {
			try {
				// ARGB_8888 is needed because the cut corners must be transparent.
				Bitmap roundConcerImage = Bitmap.createBitmap(
						bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(roundConcerImage);
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF rectF = new RectF(rect);
				paint.setAntiAlias(true);
				canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);
				// SRC_IN keeps source pixels only where the rounded rectangle was drawn; for a
				// 100x100 bitmap and 10, each corner outside a 10-pixel radius becomes
				// transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, null, rect, paint);
				bitmap = roundConcerImage;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Removes memory entries one key at a time and prints how many were removed; any exception
	 * stops the loop and is printed.
	 */
	public void clearMemoryCache() {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		try {
			Collection<String> keys = ImageLoader.getInstance().getMemoryCache()
					.keys();
			int count = 0;
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				count++;
				String key = iterator.next();
				ImageLoader.getInstance().getMemoryCache().remove(key);
			}
			System.out.println("-----总共删除了 " + count + " 张缓存图片");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True as soon as the disk cache returns a File for the URL, without checking that the file
	 * exists.
	 */
	public boolean isImageDownloaded(String url) {
		boolean isImageDownloaded = true;
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		if (ImageLoader.getInstance().getDiskCache().get(url) == null) {
			isImageDownloaded = false;
		}
		return isImageDownloaded;
	}

	/**
	 * Shuts down the loader's tasks and destroys it; the next helper call runs the setup again.
	 */
	public void stop() {
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(context);
		}
		ImageLoader.getInstance().stop();
		ImageLoader.getInstance().destroy();
	}

}
