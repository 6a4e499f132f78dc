/*
 * Draws a stroked arc that grows clockwise from the top as a background thread adds a fixed angle
 * about every millisecond, and converts the angle reached into a duration. The thread started in
 * init runs until stopDraw is set, by a call or by detaching from the window, or until the angle
 * reaches 360; each step asks for a redraw through postInvalidate. onDraw paints the arc and, the
 * first time it sees a full circle, reports to the handler given by setHandler.
 */
package cn.welvivik.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.welvivik.R;
import cn.welvivik.entity.MHandler;
import cn.welvivik.manager.LogManager;

public class SoundProgressArc extends View {
    private float sweepAngle = 0;
    private RectF rectf;
    private Paint paintArc;
    private volatile boolean stopDraw;
    public Handler handler;
    private float millisAngle;//每毫秒应该旋转的角度
    private int sendMmessageNumber =0;//执行消息的次数,0的时候执行,1的时候不执行,等于1表示已执行

    public SoundProgressArc(Context context) {
        super(context);
        init();
    }

    public SoundProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public SoundProgressArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void init() {
        // 36/6000 is 0.006 degrees per step, so 360 degrees takes 60000 one-millisecond steps,
        // nominally one minute; the float cast keeps the division from being integer zero.
        millisAngle=(float)36/6000;
        Resources rs = getResources();
        float pd = rs.getDimension(R.dimen.bg_recording_arc);// 绘制圆圈尺寸
        float pd1 = rs.getDimension(R.dimen.bg_recording_stroke);// 圆圈线宽
        paintArc = new Paint();
        paintArc.setAntiAlias(true);
        paintArc.setColor(rs.getColor(R.color.light_blue2));
        paintArc.setStrokeWidth(pd1);// 设置画笔宽度
        paintArc.setStyle(Paint.Style.STROKE);
        // The oval is inset by the stroke width at its top and left, and the layout size below
        // adds that width back.
        rectf = new RectF(pd1, pd1, pd, pd);// 绘制的区域
        /*
         * 关键点 如果在初始化中不使用 setLayoutParams(new LayoutParams((int) pd, (int)
		 * pd)); 默认宽会拉伸，显示的饼状图，就失去了意义
		 */
        setLayoutParams(new ViewGroup.LayoutParams((int) (pd + pd1), (int) (pd + pd1)));
        // Started from every constructor. The loop ends at stopDraw (also when the view is removed)
        // or when sweepAngle reaches 360, which setSweepAngle can also bring about.
        new Thread() {
            public void run() {
                boolean running=true;
                while (running) {
                    try {
                        Thread.sleep(1);
                        if (!stopDraw) {
                            sweepAngle += millisAngle;
                            postInvalidate();// 重绘view
                        }
                            if (sweepAngle >= 360 || stopDraw) {
                                running = false;
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void stopDraw() {
        stopDraw = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopDraw();
    }

    public float getSweepAngle(){
        return sweepAngle;
    }
    /**
     * Changes the angle the drawing thread keeps adding to; nothing is redrawn until the next
     * redraw request.
     */
    public void setSweepAngle(float sweepAngle){
        this.sweepAngle=sweepAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(rectf, -90, sweepAngle, false, paintArc);
        // sendMmessageNumber makes the full-circle message go out only once, although the arc
        // keeps being drawn at 360 or more.
        if (sweepAngle >= 360 && sendMmessageNumber == 0) {
            sendMmessageNumber=1;
            MHandler.sendSuccessMsg(1001, true, handler);
        }
    }

    public long getSoundDuration(){
        LogManager.e("xx", "实际的大小是多少呢----" + getSweepAngle() + "---------------" +
                (getSweepAngle() * 60000) + "===================" +
                (int) (getSweepAngle() * 60000 / 360));
        // Reverses the 6-degrees-per-second scale: 180 degrees gives 180 * 60000 / 360 = 30000 ms.
        return (long) (getSweepAngle() * 60000 / 360);//返回时间单位为毫秒
    }
}
