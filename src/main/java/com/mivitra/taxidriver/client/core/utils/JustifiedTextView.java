/*
 * setText stores the text and asks for a new measure and a new draw. onMeasure and onDraw each
 * call breakLines with the padded width, so the height reserved and the lines drawn come from the
 * same breaking. The text is always black at 16sp, since no attributes are read.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws plain text with both edges aligned: the words of each wrapped line are spread over the
 * full width. The last line of a paragraph (text up to a line break) keeps normal spacing.
 */
public class JustifiedTextView extends View {

    private static final float TEXT_SIZE_SP = 16;

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public JustifiedTextView(Context context) {
        this(context, null);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JustifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        // A null text is stored as empty, so measuring and drawing never see null.
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit from the parent, the view asks for the width of the whole text
            // on one line.
            width = (int) Math.ceil(mPaint.measureText(mText)) + getPaddingLeft() + getPaddingRight();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The line count comes from the same breaking that onDraw uses, so the height fits what is
        // drawn.
        int lines = breakLines(width - getPaddingLeft() - getPaddingRight()).size();
        // Each line takes the font's spacing, so 3 lines at a spacing of 21.5 px need ceil(64.5) =
        // 65 px plus the padding.
        int height = (int) Math.ceil(lines * mPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float spaceWidth = mPaint.measureText(" ");
        // ascent() is negative, so subtracting it puts the first baseline one ascent below the top
        // padding.
        float y = getPaddingTop() - mPaint.ascent();
        for (Line line : breakLines(available)) {
            float wordsWidth = 0;
            for (String word : line.words) {
                wordsWidth += mPaint.measureText(word);
            }
            float gap = spaceWidth;
            // The last line of a paragraph and any one-word line keep a plain space between words.
            if (!line.endsParagraph && line.words.size() > 1) {
                // The space left over is shared among the gaps: with 300 px free, 240 px of words
                // and 4 words, each gap is 20 px.
                gap = (available - wordsWidth) / (line.words.size() - 1);
            }
            float x = getPaddingLeft();
            for (String word : line.words) {
                canvas.drawText(word, x, y, mPaint);
                x += mPaint.measureText(word) + gap;
            }
            y += mPaint.getFontSpacing();
        }
    }

    /**
     * Fills each line with as many words as fit in the width; a word wider than the line gets a
     * line of its own.
     */
    private List<Line> breakLines(float available) {
        List<Line> lines = new ArrayList<>();
        float spaceWidth = mPaint.measureText(" ");
        // The limit -1 keeps trailing empty strings, so a text ending in a line break still draws
        // a last blank line.
        for (String paragraph : mText.split("\n", -1)) {
            Line line = new Line();
            float lineWidth = 0;
            // Runs of whitespace count as one break; an empty paragraph gives one empty word,
            // which is skipped and leaves a blank line.
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                float wordWidth = mPaint.measureText(word);
                // A word goes to a new line only when the line already has words, so a word wider
                // than the line still gets a line of its own.
                if (!line.words.isEmpty() && lineWidth + spaceWidth + wordWidth > available) {
                    lines.add(line);
                    line = new Line();
                    lineWidth = 0;
                }
                lineWidth += (line.words.isEmpty() ? 0 : spaceWidth) + wordWidth;
                line.words.add(word);
            }
            // Only the last line of each paragraph is marked, so onDraw justifies every other
            // line.
            line.endsParagraph = true;
            lines.add(line);
        }
        return lines;
    }

    private static class Line {
        final List<String> words = new ArrayList<>();
        boolean endsParagraph;
    }
}
