/*
 * Draws its rows as usual and then asks the SelectionAdapter for a header view, which it lays out
 * and draws over them each frame. It holds no state of its own: which title is pinned comes from
 * what the adapter was last told in makeSectionInvisibleIfFirstInList.
 */
package com.mivitra.taxidriver.client.core.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps the header of the section being scrolled through pinned at its top, drawn over
 * the rows, when its adapter is a SelectionAdapter.
 */
public class SectionListView extends ListView {

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first, so the header painted afterwards lies over them.
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // An empty list, or one fed by any other adapter, gets no pinned header.
        if (adapter instanceof SelectionAdapter && getChildCount() > 0) {
            View pinned = ((SelectionAdapter) adapter).getPinnedSection();
            if (pinned != null) {
                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                // The width is fixed to the padded width, and the height is left unbounded so the
                // header takes its natural height.
                pinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                pinned.layout(0, 0, pinned.getMeasuredWidth(), pinned.getMeasuredHeight());
                canvas.save();
                // The header is laid out at 0,0, so it is moved into the padded area before
                // drawing.
                canvas.translate(getPaddingLeft(), getPaddingTop());
                pinned.draw(canvas);
                canvas.restore();
            }
        }
    }
}
