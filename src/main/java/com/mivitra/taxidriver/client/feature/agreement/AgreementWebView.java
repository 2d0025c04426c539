package com.mivitra.taxidriver.client.feature.agreement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivitra.taxidriver.client.core.utils.AnimationUtil;
import com.mivitra.taxidriver.library.util.Log;

/**
 * A customized {@link WebView} which listens to scroll gestures and shows
 * the layout set as its tag when scrolled past the bottom, hiding it again
 * when scrolling back up
 */
public class AgreementWebView extends WebView {
    private boolean mClampedY = false;
    private GestureDetector gestureDetector;
    private float mScrollY;

    public AgreementWebView(Context context) {
        super(context);
        init(context);
    }

    public AgreementWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AgreementWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        this.mClampedY = clampedY;
        mScrollY = scrollY;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, mGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.e("WebViewCustomize", "onDown");
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.e("WebViewCustomize", "onScroll " + distanceX + " - " + distanceY);
            if(mClampedY && distanceY >= 1 && mScrollY != 0 && !((RelativeLayout)getTag()).isShown()) {
                // show
                AnimationUtil.showFromBottom(getContext(), (RelativeLayout)getTag());
            } else if(distanceY <= -1 && ((RelativeLayout)getTag()).isShown()) {
                // hide
                ((RelativeLayout)getTag()).setVisibility(GONE);
                AnimationUtil.hideFromBottom(getContext(), (RelativeLayout)getTag());
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("WebViewCustomize", "onFling " + velocityX + " - " + velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
}
