/*
 * Runs view animations. The slide helpers load XML animations, and show and hide switch visibility
 * at the start or end of the animation. scrollView and scrollDown translate a view by the
 * difference between two measured heights, then call layout() when the animation ends, because a
 * TranslateAnimation moves only the drawing and not the view's bounds. During a scroll, an
 * ImageView or the view itself is made unclickable until the animation ends.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.library.util.Log;

public class AnimationUtil {
	public static void showFromLeft(Context context, ViewGroup view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.from_left_to_right);
		view.startAnimation(animation);
	}
	
	public static void showFromRight(Context context, ViewGroup view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.from_right_to_left);
		view.startAnimation(animation);
	}
	
	/**
	 * The view is made visible at animation start so the slide-in is drawn.
	 */
	public static void showFromBottom(Context context, final ViewGroup view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.show_animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation anim) {
				view.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}
	
	/**
	 * The view is set to GONE only at animation end, so the hide animation stays visible while it
	 * runs.
	 */
	public static void hideFromBottom(Context context, final ViewGroup view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.hide_animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * At the end it shifts mView's top and bottom by mModifier and leaves left and right as they
	 * are. ivScroll stays unclickable while the animation runs.
	 */
	public static class AnimationListeners implements Animation.AnimationListener
	{
		View mView;
		int mModifier;
		ImageView ivScroll;
		public AnimationListeners(View v, int modifier, ImageView ivScroll)
		{
			this.mView = v;
			this.mModifier = modifier;
			this.ivScroll = ivScroll;
		}

		public void onAnimationEnd(Animation arg0)
		{
			int l = mView.getLeft();
			int t = mView.getTop() + mModifier;
			int r = mView.getRight();
			int b = mView.getBottom() + mModifier;

			final int [] pos = new int [] {l, t, r, b};
			ivScroll.setClickable(true);
			mView.layout(pos[0], pos[1], pos[2], pos[3]);
		}

		public void onAnimationRepeat(Animation arg0) { }

		public void onAnimationStart(Animation arg0)
		{
			ivScroll.setClickable(false);

		}
	}

	/**
	 * offsetBetweenItems is the difference between the two measured heights. With heights 500 and
	 * 200 it is 300. When value is true, the view must have bottom 200 and moves down by 300; when
	 * false, it must have bottom 500 and moves by -300. In any other position the method returns
	 * false without animating.
	 */
	public static boolean scrollView(final View view, View viewScroll, final ImageView ivScroll, boolean value)
	{
		int offsetBetweenItems = view.getMeasuredHeight() - viewScroll.getMeasuredHeight();
		Log.e("scrollView", view.getMeasuredHeight() + "-" + offsetBetweenItems + "-" + view.getBottom() + "-" + value);
		if (!value) {
			if(view.getMeasuredHeight() - view.getBottom() != 0)
				return false;
			offsetBetweenItems = -(offsetBetweenItems);
		}
		else {
			if(view.getBottom()+ offsetBetweenItems != view.getMeasuredHeight())
				return false;

		}
		TranslateAnimation scrollUp = new TranslateAnimation(0, 0, 0, offsetBetweenItems);
		scrollUp.setDuration(700);
		scrollUp.setFillEnabled(true);
		AnimationListeners listeners = new AnimationListeners(view,offsetBetweenItems,ivScroll);
		scrollUp.setAnimationListener(listeners);
		view.startAnimation(scrollUp);
		return true;
	}

	/**
	 * Moves view by offsetBetweenItems, then lays it out at the new top with its measured size.
	 */
	public static void scrollDown(final View view,int offsetBetweenItems)
	{
		// newTop is fixed before the animation starts and used when it ends. The view itself is
		// unclickable while it moves.
		final int	newTop = view.getTop() + offsetBetweenItems;
		TranslateAnimation scrollUp = new TranslateAnimation(0, 0, 0, offsetBetweenItems);
		scrollUp.setDuration(700);
		scrollUp.setFillEnabled(true);
		scrollUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0)
			{
				view.setClickable(false);

			}

			public void onAnimationRepeat(Animation arg0)
			{

			}

			public void onAnimationEnd(Animation arg0)
			{
				int l = view.getLeft();
				int t = newTop;
				int r = l + view.getMeasuredWidth();
				int b = t + view.getMeasuredHeight();

				view.layout(l,t,r,b);
				view.setClickable(true);

			}
		});
		view.startAnimation(scrollUp);
	}

	/**
	 * Uses the same offset as scrollView but makes no position check first. ivScroll, not the
	 * moved view, is disabled during the animation.
	 */
	public static void scrollDown(final View view,View viewScroll, final ImageView ivScroll)
	{
		int offsetBetweenItems = view.getMeasuredHeight() - viewScroll.getMeasuredHeight();
		final int	newTop = view.getTop() + offsetBetweenItems;
		TranslateAnimation scrollUp = new TranslateAnimation(0, 0, 0, offsetBetweenItems);
		scrollUp.setDuration(700);
		scrollUp.setFillEnabled(true);
		scrollUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0)
			{
				ivScroll.setClickable(false);

			}

			public void onAnimationRepeat(Animation arg0)
			{

			}

			public void onAnimationEnd(Animation arg0)
			{
				int l = view.getLeft();
				int t = newTop;
				int r = l + view.getMeasuredWidth();
				int b = t + view.getMeasuredHeight();

				view.layout(l,t,r,b);
				ivScroll.setClickable(true);

			}
		});
		view.startAnimation(scrollUp);
	}
}
