/*
 * Records voice, shifts its pitch, and captures and shrinks images. startRecorder starts one
 * background thread that streams microphone PCM into a WAV file under the audio directory.
 * stopRecorder clears the shared volatile flag and joins that thread, so the file is complete only
 * after it returns. magicSound hands a finished WAV to the native changePitch. For images,
 * getPhotoFromCamera or getPhotoFromAlbum starts a picker, onActivityResult forwards the chosen
 * path or URI to HandleImgActivity, and decodeBitmap shrinks the picture and saves it as a JPEG.
 */
package cn.welvivik.manager;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import cn.welvivik.R;
import cn.welvivik.ui.activity.HandleImgActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 录音、变声、拍照/相册取图、图片与表情处理
 */
public class MediaManager {
	public static final String tag = "MediaManager";
	private static final int SAMPLE_RATE = 16000;
	/**
	 * 16000 samples a second at 2 bytes each is 32 bytes per millisecond, so this is the byte cap
	 * for RECORD_MAX_TIME read as milliseconds; a 60000 ms limit would give 1,920,000 bytes.
	 * 16000*2/1000 is exactly 32, so the integer division loses nothing.
	 */
	private static final int MAX_RECORD_BYTES = SAMPLE_RATE * 2 / 1000 * ConstantManager.RECORD_MAX_TIME;
	private static final int MAX_IMG_SIDE = 1280;

	/**
	 * The caller's thread writes this flag and the recording loop reads it, so it is volatile to
	 * make the loop see the stop.
	 */
	private static volatile boolean isRecording;
	/**
	 * Only one recording thread is kept at a time. This field is neither volatile nor locked, so
	 * start and stop should be called from the same thread.
	 */
	private static Thread recordThread;

	static {// 聊天界面可能在 MainActivity 之前恢复（进程重建、通知）
		System.loadLibrary("soundtouch");
		System.loadLibrary("soundstretch");
	}

	/** libsoundstretch：把 16 位 PCM 的 WAV 升降 semitones 个半音写到 out，成功返回 0 **/
	private static native int changePitch(String in, String out, float semitones);

	/**
	 * 开始录音（16kHz 16 位单声道 WAV），直到 stopRecorder
	 * @return 录音文件
	 */
	public static File startRecorder() {
		// Ends any earlier recording and waits for it first, so two threads never write at once.
		stopRecorder();
		final File file = new File(getAudioCachePath(), System.currentTimeMillis() + ".wav");
		// The flag is set before the thread starts, so the loop does not exit at once.
		isRecording = true;
		recordThread = new Thread() {
			@Override
			public void run() {
				// Uses the platform's minimum buffer size, but never less than 4096 bytes.
				int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), 4096);
				AudioRecord recorder = null;
				int total = 0;
				try {
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					try {
						// Writes a 44-byte header with zero lengths as a placeholder, since the
						// real sizes are known only when recording ends.
						raf.write(wavHeader(0));
						recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
						recorder.startRecording();
						byte[] buffer = new byte[size];
						while (isRecording && total < MAX_RECORD_BYTES) {
							// Each read is capped at the bytes still allowed, so total stops
							// exactly at MAX_RECORD_BYTES; a result that is not positive writes
							// nothing.
							int n = recorder.read(buffer, 0, Math.min(size, MAX_RECORD_BYTES - total));
							if (n > 0) {
								raf.write(buffer, 0, n);
								total += n;
							}
						}
					} finally {
						if (recorder != null) {
							recorder.release();
						}
						// Runs on every exit once the file is open, whether by stop, the size cap
						// or an exception, so the header always records the bytes actually
						// written. Example: 64000 data bytes give a RIFF size of 64036 and a data
						// size of 64000.
						raf.seek(0);
						raf.write(wavHeader(total));
						raf.close();
					}
				} catch (Exception e) {
					// Failures are only logged; the caller still holds the File returned earlier,
					// which may be empty, partial or missing.
					LogManager.e(tag, "录音失败" + e.toString());
				}
			}
		};
		recordThread.start();
		// Returns before any audio is written, so the file should be read only after stopRecorder.
		return file;
	}

	/** 停止录音，等文件写完 **/
	public static void stopRecorder() {
		isRecording = false;
		// The field is cleared before joining, so a second call finds nothing to wait on.
		Thread t = recordThread;
		recordThread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a little-endian 44-byte PCM WAV header: the RIFF size 36 + dataLen, then a 16-byte
	 * fmt chunk with format 1, one channel, the sample rate, a byte rate of SAMPLE_RATE*2 (32000),
	 * block align 2 and 16 bits, then the data size.
	 */
	private static byte[] wavHeader(int dataLen) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(dataLen);
		return b.array();
	}

	/**
	 * 变声，type 为所选按钮的 id
	 * @return 同目录下的 名字_type.wav，失败为 null
	 */
	public static File magicSound(File file, Context context, int type) {
		if (file == null || !file.exists())
			return null;
		String name = file.getName();
		// The extension is stripped only when the dot is not the first character, so a name such
		// as .wav keeps its dot.
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		// Example: rec.wav with type 7 writes rec_7.wav, and passing rec_7.wav again with type 7
		// returns it unchanged rather than shifting it twice.
		if (name.endsWith("_" + type))// 重发时已经是变过声的文件
			return file;
		File out = new File(file.getParent(), name + "_" + type + ".wav");
		// The output is written next to the input, and any non-zero native result gives null.
		return changePitch(file.getAbsolutePath(), out.getAbsolutePath(), semitones(type)) == 0 ? out : null;
	}

	/** 发表文章的语音变声，没有录音时为 null **/
	public static File magicSoundArticle(File file, Context context, int type) {
		return magicSound(file, context, type);
	}

	private static float semitones(int type) {
		switch (type) {
		case R.id.record_success_lady_iv:
			return 4;
		case R.id.record_success_gentleman_iv:
			return -4;
		case R.id.record_success_baby_iv:
			return 8;
		}
		// Any other id gives 0, so the native call still runs, with no shift.
		return 0;
	}

	private static File cameraFile() {
		return new File(getDir("img"), "camera.jpg");
	}

	public static void getPhotoFromCamera(Activity activity) {
		// The file is always the same camera.jpg, so each capture overwrites the last one.
		Uri uri = Uri.fromFile(cameraFile());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.setClipData(ClipData.newRawUri("", uri));// 授权相机写入，系统不再把文件地址换成媒体库地址
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, ConstantManager.REQUEST_PHOTO_CAMERA);
	}

	public static void getPhotoFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, ConstantManager.REQUEST_PHOTO_ALBUM);
	}

	/** 拍照或选图返回后交给 HandleImgActivity，聊天界面放在 data 里的 chat 一并带过去 **/
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;
		String uri;
		if (requestCode == ConstantManager.REQUEST_PHOTO_CAMERA) {
			// The image is read from the file that was passed as EXTRA_OUTPUT, not from data.
			uri = cameraFile().getAbsolutePath();
		} else if (requestCode == ConstantManager.REQUEST_PHOTO_ALBUM && data != null && data.getData() != null) {
			// For the album the extra holds a content URI string, while for the camera it holds a
			// file path; requestCode is passed along with it.
			uri = data.getData().toString();
		} else {
			return;
		}
		Intent intent = new Intent(activity, HandleImgActivity.class);
		intent.putExtra("uri", uri);
		intent.putExtra("requestCode", requestCode);
		// chat is copied only when the result intent carries it.
		if (data != null && data.getSerializableExtra("chat") != null)
			intent.putExtra("chat", data.getSerializableExtra("chat"));
		activity.startActivityForResult(intent, ConstantManager.REQUEST_CODE_SEL_IMG);
	}

	/**
	 * 缩小图片（拍照的按 EXIF 转正）并另存
	 * @return 处理后的 jpg 文件，失败为 null
	 */
	public static File decodeBitmap(Context context, String path, int requestCode) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The first pass reads only the size; a size of 0 or less means the file could not be
		// decoded, and null is returned.
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0)
			return null;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample size until the longest side fits within 1280. Example: a 4000 px side
		// tries 1 (4000), then 2 (2000), then 4 (1000), so inSampleSize ends at 4.
		while (side / opts.inSampleSize > MAX_IMG_SIDE)
			opts.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null)
			return null;
		try {
			// Only camera photos are turned upright by their EXIF orientation; album images are
			// saved as decoded.
			if (requestCode == ConstantManager.REQUEST_PHOTO_CAMERA) {
				int degree = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				degree = degree == ExifInterface.ORIENTATION_ROTATE_90 ? 90
						: degree == ExifInterface.ORIENTATION_ROTATE_180 ? 180
								: degree == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
				if (degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
							true);
					// The unrotated bitmap is freed at once, and the finally block then frees the
					// rotated one.
					bitmap.recycle();
					bitmap = rotated;
				}
			}
			File file = new File(getDir("img"), System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			// Saved as a JPEG at quality 80 in the img directory, under a millisecond-based name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file;
		} catch (Exception e) {
			LogManager.e(tag, "图片处理失败" + e.toString());
			return null;
		} finally {
			// Runs whether compress succeeds or fails, so the caller never gets a bitmap, only the
			// file.
			bitmap.recycle();
		}
	}

	/** 表情缩放到文字大小，返回新图（调用者会回收原图） **/
	public static Bitmap handleFace(Bitmap bitmap) {
		// Converts 20 sp using the system display metrics, not the context's.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				Resources.getSystem().getDisplayMetrics());
		Bitmap face = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// Scales the whole source into the square, stretching it if it is not square; the source
		// is not recycled here.
		new Canvas(face).drawBitmap(bitmap, null, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
		return face;
	}

	public static String getAudioCachePath() {
		return getDir("audio").getAbsolutePath();
	}

	private static File getDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), ConstantManager.SD_STORAGE_DIR_NAME + "/" + name);
		// The result of mkdirs is ignored, so the directory is returned whether or not it could be
		// created.
		dir.mkdirs();
		return dir;
	}

	public static boolean isHasSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
