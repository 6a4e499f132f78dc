/*
 * Full-screen viewer for an image sent in a chat message, which may carry a voice clip. The Chat
 * arrives as a serializable intent extra. For the user's own messages the image and sound come
 * from local paths, and for received ones from server URLs passed through
 * DataService.handleSortUrl. While the full image loads, a loading dialog and a low-resolution
 * thumbnail are shown. A MediaPlayer plays the clip with a progress bar and can be stopped and
 * replayed. closedCurrView releases the bitmap and the player, sets a result for received images
 * and finishes.
 */
package cn.welvivik.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.manager.ImageManager;
import cn.welvivik.manager.SoundManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.view.CustomProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * 大图展示界面
 */
@SuppressWarnings("deprecation")
public class ShowImgActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
  private Chat       chat;               // 对话对象

  private ImageView  cancle, play;
  private ImageView  contentImgBig;      // 大图显示
  private ImageView  contentImgSmall;    // 清晰度低的小图

  private CustomProgressBar progressBar; // 进度条

  private TextView   loadFail;           // 加载失败
  private Dialog     dialog;             // 加载进度对话框

  private MediaPlayer mp;                // 声音播放
  private Bitmap      locBitmap;		//本地图片bitmap，需回收，释放内存

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    setContentView(R.layout.layout_show_img);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void findViews()
  {
    loadFail = (TextView) findViewById(R.id.load_fail_warn);
    cancle = (ImageView) findViewById(R.id.show_img_cancle_iv);
    play = (ImageView) findViewById(R.id.show_img_play_tv);
    contentImgBig = (ImageView) findViewById(R.id.show_img_time_image_gesture);
    contentImgSmall = (ImageView) findViewById(R.id.show_img_time_image_saml);
    progressBar = (CustomProgressBar) findViewById(R.id.show_img_progress);
    dialog = UIManager.getLoadingDialog(this);
    findViewById(R.id.show_img_root).setOnClickListener(this);
    super.findViews();
  }

  @SuppressLint("ServiceCast")
  @Override
  public void init()
  {
    // With no Chat extra nothing is loaded and no player is created; later code checks chat for
    // null before using it.
    chat = (Chat) getIntent().getSerializableExtra("chat");
    if(chat != null)
    {
		  String url;
		  if(chat.getMsgRole() == Chat.ME){//自己发送的图片
			  // For the user's own message, the local original file's URL is used, so nothing has
			  // to be downloaded.
			  url = chat.getMsgContentImgLocOriginalUrl();
		  }else{
			  url = DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl());
		  }
		  // On this one device model the image skips the loading listener: the user's own image is
		  // decoded straight from its file into locBitmap, which closedCurrView must recycle.
		  if (Build.MODEL.equals("MI 4C")) {//小米4C机型
			  
			if(chat.getMsgRole() == Chat.ME){
					String path = url.substring(url.indexOf("file://")+7);
					locBitmap = BitmapFactory.decodeFile(path);
					contentImgBig.setImageBitmap(locBitmap);
				
			}else{
				ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl()), contentImgBig);
			}
			  
		  } else {
			  // On other models the listener shows the dialog and thumbnail while loading and
			  // swaps in the full image when it is done.
			  ImageManager.displayImage(url, contentImgBig, new MyImageLoadingListener(dialog));
		  }
		
      if(chat.getSoundDuration() > 0) // 有声音，立即加载并播放
      {
        // A player is made only when the message has a clip, so mp stays null for silent images
        // and every later use checks for that.
        mp = new MediaPlayer();
        soundPlay();
        // Preparation starts inside soundPlay; onPrepared then starts playback and the progress
        // bar.
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        play.setOnClickListener(this);
      }
    }
    super.init();
  }

  private void soundPlay()
  {
    try
    {
      if(chat.getMsgRole() == Chat.ME) // 自己发送的图片
      {
        // Own clips load from the local file; prepareAsync prepares them off the main thread and
        // onPrepared fires when they are ready.
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setDataSource(chat.getMsgContentLocSoundUrl());
        mp.prepareAsync();
      }
      else{
        // Received clips load from the server URL through SoundManager into the same player.
        SoundManager.loadSound(this, DataService.handleSortUrl(chat.getMsgContentSoundUrl()), mp);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void setListener()
  {
    cancle.setOnClickListener(this);
    loadFail.setOnClickListener(this);
    contentImgBig.setOnClickListener(this);
    super.setListener();
  }

  @Override
  public void onClick(View v)
  {
    switch(v.getId()){
      case R.id.show_img_root: 
      case R.id.show_img_time_image_gesture: // 单击显/隐图片
        // A tap toggles the controls; the play button comes back only when the message has sound.
        if(cancle.isShown()) // 显示着
        {
          cancle.setVisibility(View.GONE);
          play.setVisibility(View.GONE);
        }
        else{
          cancle.setVisibility(View.VISIBLE);
          if(chat != null && chat.getSoundDuration() > 0)
          {
            play.setVisibility(View.VISIBLE);
          }
        }
        break;
      
      case R.id.show_img_play_tv: // 停止／播放音频
        if(mp != null && mp.isPlaying()) // 播放着
        {
          // reset returns the player to its idle state, which it must be in before soundPlay can
          // set a data source again.
          mp.stop();
          mp.reset();
          play.setImageResource(R.drawable.stop_white);
          progressBar.stop();
        }
        else{
          // Sets the playing icon right away; audio starts only after preparation finishes.
          play.setImageResource(R.drawable.playing_white);
          soundPlay();
        }
        break;
      
      case R.id.load_fail_warn: // 重新加载
        // Retries the original image with a new listener, so the dialog and thumbnail are shown
        // again.
        ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl()), contentImgBig, new MyImageLoadingListener(dialog));
        break;
        
      case R.id.show_img_cancle_iv: //退出
    	  closedCurrView();
        break;
    }
  }

  /***************************** MediaPlayer *******************************/

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // After a clip ends, the player is reset and the controls return with the stopped icon, ready
    // for another play.
    mp.stop();
    mp.reset();
    cancle.setVisibility(View.VISIBLE);
    play.setVisibility(View.VISIBLE);
    progressBar.stop();
    play.setImageResource(R.drawable.stop_white);
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // Sizes the progress bar from the screen width and the clip length (getDuration gives
    // milliseconds) before playback starts.
    progressBar.setFreshSpace(UIManager.getScreenWidth(this), mp.getDuration());
    progressBar.start();
    mp.start();
  }

  /**
   * 加载图片监听
   */
  private class MyImageLoadingListener implements ImageLoadingListener
  {
    /**
     * The loading dialog shared with the activity; every callback that ends a load dismisses it.
     */
    private Dialog     dialog;

    public MyImageLoadingListener(Dialog dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
      dialog.dismiss();
      // A cancelled load hides the thumbnail but leaves the full-size view as it is.
      contentImgSmall.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
      dialog.dismiss();
      contentImgSmall.setVisibility(View.GONE);
      contentImgBig.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
      dialog.dismiss();
      
      // After a failed load the original image is requested again, this time into the thumbnail
      // view.
      ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl()), contentImgSmall);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
      dialog.show();
      // The thumbnail is shown while the full image downloads, loaded from the message's cut-down
      // URL.
      contentImgSmall.setVisibility(View.VISIBLE);
      ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgCutdownUrl()), contentImgSmall);
    }
  }

  @Override
  public void onBackPressed()
  {
	// Releases media and sets the result before the default back handling runs.
	closedCurrView();
    super.onBackPressed();
  }

  @Override
  protected void onDestroy()
  {
	  closedCurrView();
	super.onDestroy();
  }

  /**
 * 退出当前Activity，销毁数据
 */
private void closedCurrView() {
    // This runs again from onDestroy after back or cancel, so the bitmap and the player are nulled
    // once released and the second pass skips them; dismissing the dialog again does nothing.
    dialog.dismiss();
    if (locBitmap != null && !locBitmap.isRecycled()) {
  	  contentImgBig.setImageBitmap(null);
  	  locBitmap.recycle();
  	  locBitmap = null;
    }
    if (mp != null) {
	    // Mp3
	    mp.stop();
	    mp.reset();
	    mp.release();
	    mp = null;
    }
    
    // Result code 3 is set only for images received from the other party (role YOU).
    if(chat != null && chat.getMsgRole() == Chat.YOU)
    {// 只有消息时接受到别人发送的图片类型才回调此方法
    	setResult(3);
    }
    finish();
}

}
