/*
 * Plays a voice clip from a URL by looking for the file first in memory, then on disk, then on the
 * network, and plays it on the given MediaPlayer. Downloaded files go into the audio cache
 * directory, named by SecurityManager.md5Pwd of the URL, so getFileByLoc and downLoadSound resolve
 * the same file. The memory map holds soft references and is filled only after a download
 * succeeds. Everything runs on the calling thread, including the download.
 */
package cn.welvivik.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

public class SoundManager {
	/** 日志TAG **/
	public static final String tag = "SoundManager";

	// 保存在内存中的文件,以url作为标记
	private static HashMap<String, SoftReference<File>> fileMemoryCache = new HashMap<String, SoftReference<File>>();

	/**
	 * 获取音频文件并播放
	 * 
	 * @param url
	 *            音频地址
	 */
	public static void loadSound(Context context,String url,MediaPlayer mp) {
		LogManager.e(tag, "播放的声音url-----------------"+url);
		// The memory map only gets entries from downloads, so a file saved in an earlier run is
		// found at the disk step instead.
		File file = getFileByMemory(url);
		if (file != null) { // 如果文件在内存中
			LogManager.e(tag, "这个语音在内存中就有了。。。。");
			startPlayer(context,mp,file);
		}else{
			// 获取本地文件
			file = getFileByLoc(url);
			// getFileByLoc never returns null; the exists() check decides whether the file is
			// already on disk.
			if(file != null && file.exists()){//文件存在
				LogManager.e(tag, "文件才有这个。。。。。");
				startPlayer(context,mp,file);
			}else{//文件不存在，下载文件
				getFileByNet(context,mp, url);
			}
		}
	}

	/**
	 * setDataSource needs the player in its idle state, so a reused MediaPlayer must be reset
	 * first; any failure is printed and no sound plays.
	 */
	private static void startPlayer(Context context,MediaPlayer mp,File file) {
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(context, Uri.fromFile(file));
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从本地文件获取文件
	 * 
	 * @param url
	 * @return
	 */
	public static File getFileByLoc(String url) {
		// The name is built the same way as in downLoadSound, so a finished download is found here
		// later.
		return new File(MediaManager.getAudioCachePath(),
				SecurityManager.md5Pwd(url));
	}
	
	/**
	 * 从内存获取文件
	 * 
	 * @param url
	 * @return
	 */
	public static File getFileByMemory(String url) {
		File file = null;
			if (fileMemoryCache.containsKey(url)) {
				SoftReference<File> softRef = fileMemoryCache.get(url);
				// A cleared soft reference returns null even though the key is still present, and
				// loadSound then falls back to the disk.
				file = softRef.get();
			}
		return file;
	}

	/**
	 * 从网络获取文件并播放
	 * 
	 * @param url
	 */
	private static void  getFileByNet(Context context,MediaPlayer mp,String url) {
		File file = null;
		// Without an SD card nothing is downloaded or played, and no error is reported.
		if(MediaManager.isHasSD()){
			file = downLoadSound(url);
			if(file != null){
				startPlayer(context,mp,file);
			}
		}
	}

	/**
	 * 下载文件保存到本地
	 * 
	 * @param url
	 * @return
	 */
	public static File downLoadSound(String url) {
		File file = null;
		LogManager.e(tag, "下载语音中----------"+url);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// openStream does blocking network I/O on the caller's thread; any exception is caught
			// below and null is returned.
			URL realUrl = new URL(url);
			is = realUrl.openStream();
			// 创建缓存文件
			file = new File(MediaManager.getAudioCachePath(),
					SecurityManager.md5Pwd(url));
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024]; // 文件缓存区
			int byteread = 0; // 读取的数量
			// The stream is copied in 1024-byte chunks until read returns -1 at the end.
			while ((byteread = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteread);
			}

			fos.flush(); // 刷新文件输出流
			// The entry is added only after the whole stream has been written and flushed.
			fileMemoryCache.put(url, new SoftReference<File>(file));

			LogManager.e(tag,
					url + "下载成功---------内存中的名字-"
					+ fileMemoryCache.get(url).get().getAbsolutePath() + "==文件中的地址===" + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// A download cut off midway is neither kept in the cache nor returned.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			// The two streams are closed separately, so a failure closing one does not stop the
			// other from closing.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close(); // 关闭文件输入流
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// It returns null when the URL is malformed, the connection fails, or the copy breaks
		// partway.
		return file;
	}
}
