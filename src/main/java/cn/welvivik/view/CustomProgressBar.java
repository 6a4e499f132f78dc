package cn.welvivik.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.welvivik.R;
import cn.welvivik.entity.Chat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义的定时刷新的进度条
 */
public class CustomProgressBar extends View {
	private float h;//进度条的高度
	private volatile float currW;//当前的宽度
	private float maxLength;//最大能有多长
	private float freshSpace;//每次刷新的间距
	private Paint paint;
	private Timer timer;//定时器
	private TimerTask timerTask;
	private long freshValue = 1;//刷新进度的间隔时间
	private Chat chat;//当前对应的聊天记录

	private int status;

	public static final int STATUS_START = 1;
	public static final int STATUS_STOP = 2;

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomProgressBar(Context context) {
		super(context);
		init(context);
	}

	public CustomProgressBar(Context context, int maxLength) {
		super(context);
		init(context);
		// init has already set h from the dimension resource, so the height here is that value
		// rather than 0.
		this.setLayoutParams(new ViewGroup.LayoutParams(maxLength, (int)h));
	}

	public void setFreshSpace(float maxLength, float maxTime) {
		this.maxLength = maxLength;
		// Width added per timer tick, e.g. maxLength 300, maxTime 3000 ms, freshValue 1 gives 0.1
		// per tick.
		freshSpace = maxLength / maxTime * freshValue;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}
	/**
	 * 开始播放
	 */
	public void start() {
		setStatus(STATUS_START);
		// A TimerTask can be scheduled only once, so each start cancels the running task and
		// needs a fresh one.
		if(timerTask != null) {
			timerTask.cancel();
		}
		timerTask = getTimerTask();
		// Starts at once and then runs every freshValue ms.
		timer.scheduleAtFixedRate(timerTask,0,freshValue);
	}
	/**
	 * 播放结束
	 */
	public void stop() {
		setStatus(STATUS_STOP);
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private void setStatus(int status){
		this.status = status;
		invalidate();
	}
	public void init(Context context) {
		timer = new Timer();
		timerTask = getTimerTask();
		paint = new Paint();
		paint.setAntiAlias(true);
		Resources rs = context.getResources();
		paint.setColor(rs.getColor(R.color.title_color_green));
		h = rs.getDimension(R.dimen.progress_bar_height);
	}
	public void setCurrW(float currW) {
		this.currW = currW;
		// Playback resumes from the given width instead of from 0.
		start();
	}
	private TimerTask getTimerTask() {
		return  new TimerTask(){
			@Override
			public void run() {
				// Runs on the timer thread and only moves the width; drawing happens in onDraw.
				currW += freshSpace;
			}
		};
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The bar is detached with its screen and not started again, so its timer thread ends here.
		timer.cancel();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (status){
			case STATUS_START:
				if(currW >= maxLength) {
					currW = 0;
					stop();
				}
				// While started, each frame asks for the next one; reaching maxLength resets to 0
				// and ends this loop and the timer task.
				invalidate();
				break;
			case STATUS_STOP:
				currW = 0;
				break;
		}
		if(chat != null) {
			// The chat gets the drawn width every frame, which is 0 once stopped.
			chat.setCurrentPosition(currW);
		}
		canvas.drawRect(0, 0, currW, h, paint);//要画的时候只能此刷新
	}
}
