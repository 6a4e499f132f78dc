/*
 * Builds the app's animations: a vertical slide by a dp offset, and a horizontal slide-out with a
 * fade for deleting an item.
 */
package cn.welvivik.manager;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AnimationManager {

	/**
	 * 获取位移动画
	 * @param context 上下文
	 * @param height 移动的偏差高度
	 * @param isShow true:获取---显示--动画
	 * @return
	 */
	public static TranslateAnimation getAnimation(Context context, float height,
			boolean isShow) {
		TranslateAnimation ta;
		if(isShow){
			// isShow true moves the view down from its place by the converted offset; false moves
			// it from that offset back to its place.
			ta = new TranslateAnimation(0, 0, 0, UIManager.dpToPx(context, height));
		}else{
			ta = new TranslateAnimation(0, 0, UIManager.dpToPx(context, height), 0);
		}
		// fillAfter keeps the view at its end position once the 1000 ms finish.
		ta.setFillAfter(true);
		ta.setDuration(1000);
		return ta;
	}
	
	/**
	 * 获取位移动画
	 * @param context 上下文
	 * @return
	 */
	public static AnimationSet getDeleteAnimation(Context context,int direction,int windowWidth) {
		TranslateAnimation ta ;
		// Direction 1 slides the view left by the full window width; any other value slides it
		// right.
		if(direction == 1){
			ta = new TranslateAnimation(0, -windowWidth, 0, 0);
		}else{
			ta = new TranslateAnimation(0, windowWidth, 0, 0);
		}
		AlphaAnimation aa = new AlphaAnimation(1f, 0f);
		// The shared set runs the slide and the fade together, with the set's 200 ms duration and
		// accelerate interpolator applied to both.
		AnimationSet set = new AnimationSet(true);
		set.setDuration(200);
		set.addAnimation(ta);
		set.addAnimation(aa);
		set.setFillAfter(true);
		set.setFillEnabled(true);
		set.setInterpolator(context, android.R.anim.accelerate_interpolator);
		return set;
	}
	
}
