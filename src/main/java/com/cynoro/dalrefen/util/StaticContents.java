/*
 * Static helpers shared by the UI: a connectivity check, plus the configuration and display
 * options for the Universal Image Loader library. Each network download passes its address through
 * PostData.mapUrl before it is fetched.
 */
package com.cynoro.dalrefen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import co.uk.DalreFen.R;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class StaticContents {
	
	//Check Internet Connection is Available or not
	public static Boolean isInternetON(Context context){
		// Starts false, so a missing ConnectivityManager, no active network or a caught
		// NullPointerException all give false. It is true only when the active network is
		// connected, which is stricter than the isConnectedOrConnecting check the background tasks
		// use.
		Boolean _isInternetOn = false;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conMgr != null) {
				NetworkInfo ni = conMgr.getActiveNetworkInfo();
				if (ni != null && ni.isConnected()) {
					_isInternetOn = true;
				} else {
					_isInternetOn = false;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return _isInternetOn;
	}
	
	//Following methods are used in universal image loader
	/**
	 * getting image loader configuration information
	 */
	public static ImageLoaderConfiguration.Builder ImageLoaderConfig(Context con){
		// The builder is returned unbuilt, so the caller can add settings and must call build()
		// before passing it to the loader.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(con);
		config.threadPriority(Thread.NORM_PRIORITY);
		// Disk cache files are named from the hash code of the image URI.
		config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
		config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
		// LIFO loads the most recently requested image first, so images for rows just scrolled
		// into view start ahead of older queued ones.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		// Image addresses follow PostData's backend.url setting, as the app's requests do.
		config.imageDownloader(new BaseImageDownloader(con) {
			@Override
			protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
				// Only network URIs pass through this override; other schemes go through the base
				// downloader unchanged.
				return super.getStreamFromNetwork(PostData.mapUrl(imageUri), extra);
			}
		});
		return config;
	}
	
	/**
	 * getting image loader display options.
	 */
	public static DisplayImageOptions ImageDisplayOption(Context con){
		// Images are cached on disk but not in memory, so each display decodes again from disk or
		// network. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. IN_SAMPLE_POWER_OF_2
		// decodes at a power-of-two subsample, for example 1/2 or 1/4 of the source size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.displayer(new SimpleBitmapDisplayer())
		.cacheOnDisk(true)
		.cacheInMemory(false)
		.showImageOnLoading(ContextCompat.getDrawable(con,R.drawable.onloading))
		.showImageOnFail(ContextCompat.getDrawable(con,R.drawable.onfailed))
		
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		return options;
	}
}
