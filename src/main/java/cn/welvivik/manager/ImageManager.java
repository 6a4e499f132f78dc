/*
 * Displays remote images with one of two loaders: afinal's FinalBitmap on API 19 and above, and
 * Universal Image Loader below that. initFinalBitmap and initImageLoader set up the two paths and
 * must be called before displaying. All Universal Image Loader calls share one lazily built set of
 * options that decode at reduced size and cache in memory and on disk.
 */
package cn.welvivik.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import cn.welvivik.R;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import net.tsz.afinal.FinalBitmap;

public class ImageManager {
	
	/**
	 * Built on first use by getUserHeadOptions and reused by every Universal Image Loader call
	 * here.
	 */
	private static DisplayImageOptions userHeadOptions;// 用户头像
	
	/**
	 * 只适合使用用户头像
	 * @return 需要自定义options，需要调用ImageLoader的方法
	 */
	public static ImageLoader getInstance() {
		// It returns the library singleton, which has to be configured through initImageLoader
		// before images are displayed.
		return ImageLoader.getInstance();
	}
	
	/**
	 * It stays null until initFinalBitmap runs; while null, the API 19+ display paths show nothing
	 * and report no error.
	 */
	public static FinalBitmap finalBitmap;
	
	/**
	 * 初始化图片加载器
	 * @param context 
	 */
	public static void initFinalBitmap(Context context) {
		finalBitmap = FinalBitmap.create(context);
	}
	
	/**
	 * ImageView 显示图片 
	 * @param uri url
	 * @param imageView
	 */
	public static void displayImage(String uri,ImageView imageView) {
		// API 19 is the cut-off: on 19 and above the image goes through FinalBitmap, and on lower
		// versions through Universal Image Loader.
		if(Build.VERSION.SDK_INT >= 19){
			if(finalBitmap != null){
				finalBitmap.display(imageView, uri);
			}
		}else{
			getInstance().displayImage(uri, imageView, getUserHeadOptions());
		}
	}
	
	/**
	 * ImageView 显示图片 
	 * @param uri url
	 * @param imageView
	 */
	public static void displayImage(String uri,ImageView imageView, ImageLoadingListener listener) {
		// Unlike the other display methods, this one always uses Universal Image Loader, so it
		// needs initImageLoader even on API 19+.
		getInstance().displayImage(uri, imageView, getUserHeadOptions(),listener);
	}
	
	/**
	 * ImageView 显示图片 
	 * @param uri url
	 * @param imageView
	 */
	public static void displayImageToArticle(String uri,final ImageView imageView,final View convertView) {
		// Only the pre-19 path changes convertView's visibility; on API 19+ it is left as it was.
		if(Build.VERSION.SDK_INT >= 19){
			if(finalBitmap != null){
				finalBitmap.display(imageView, uri);
			}
		}else{
			getInstance().displayImage(uri, imageView, getUserHeadOptions(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							// The container stays hidden while loading and is shown again on
							// failure (with the loading_fail image) or on completion; a cancelled
							// load leaves it hidden.
							convertView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							imageView.setImageResource(R.drawable.loading_fail);
							convertView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							convertView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}
					});
		}
	}
	
	
	/**
	 * 初始化图片加载器
	 * @param context 
	 */
	public static void initImageLoader(Context context) {
		// Priority NORM_PRIORITY - 2 = 3 keeps loading behind UI work, and LIFO serves the most
		// recent request first. Disc cache files are named by an MD5 hash, and each URI keeps only
		// one size in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build();
		ImageLoader.getInstance().init(config);
	}
	
	public static DisplayImageOptions getUserHeadOptions() {
		if(userHeadOptions == null){
			BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
			// inSampleSize 8 decodes at one eighth of the width and height (1/64 of the pixels),
			// so an 800x800 image becomes 100x100.
			decodingOptions.inSampleSize = 8;
			//初始化显示图片参数
			userHeadOptions = new DisplayImageOptions.Builder()
			.decodingOptions(decodingOptions)
			.cacheInMemory(true)//内存缓存
			.cacheOnDisc(true)//sdcard缓存
			.displayer(new SimpleBitmapDisplayer())//不圆角
			.build();
		}
		return userHeadOptions;
	}

	
}
