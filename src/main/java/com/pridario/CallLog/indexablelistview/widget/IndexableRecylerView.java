/*
 * getSections is the single gate: the bar is drawn and touches are taken only while fast scroll is
 * on and the adapter supplies a non-empty section array. onSizeChanged fixes mBarRect, draw
 * divides it into one equal slot per section, and scrollToSection maps a y inside it back to a
 * slot, so all three rely on the same rectangle. A touch that goes down inside the bar is
 * intercepted from the children and starts an indexing gesture. That gesture then owns every move
 * until up or cancel.
 */
package com.pridario.CallLog.indexablelistview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A RecyclerView with an index bar at its right edge. When fast scroll is enabled and the adapter
 * is a SectionIndexer, its sections are drawn as a column of letters; touching a letter scrolls
 * the list to getPositionForSection of that section. Touches outside the bar scroll as usual.
 */
public class IndexableRecylerView extends RecyclerView {

    /**
     * Off by default; setFastScrollEnabled invalidates so the bar appears or disappears at the
     * next draw.
     */
    private boolean mFastScrollEnabled = false;
    /**
     * True from a down inside the bar until up or cancel; moves that leave the bar still pick
     * sections, clamped to the first or last.
     */
    private boolean mIndexing = false;
    private final RectF mBarRect = new RectF();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts the dp sizes below to pixels; at density 2 the bar is 40px wide with an 8px margin.
     */
    private final float mDensity;

    public IndexableRecylerView(Context context) {
        this(context, null);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.argb(128, 0, 0, 0));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFastScrollEnabled(boolean enabled) {
        mFastScrollEnabled = enabled;
        invalidate();
    }

    private Object[] getSections() {
        if (!mFastScrollEnabled || !(getAdapter() instanceof SectionIndexer)) {
            return null;
        }
        Object[] sections = ((SectionIndexer) getAdapter()).getSections();
        // Null and empty are treated alike, so callers check one case and draw never divides by a
        // zero length.
        return (sections == null || sections.length == 0) ? null : sections;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = 4 * mDensity;
        // For a width of 1080 at density 3 the margin is 12, and the bar spans x 1008 to 1068 and
        // y 12 to h-12.
        mBarRect.set(w - margin - 20 * mDensity, margin, w - margin, h - margin);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bar is drawn after the list so it sits on top of the items.
        super.draw(canvas);
        Object[] sections = getSections();
        if (sections == null) {
            return;
        }
        canvas.drawRoundRect(mBarRect, 5 * mDensity, 5 * mDensity, mBarPaint);
        float sectionHeight = mBarRect.height() / sections.length;
        // Text is capped at 12dp and at 80% of a slot; for a 624px bar with 26 sections the slot
        // is 24px, so at density 3 the size is min(36, 19.2) = 19.2.
        mTextPaint.setTextSize(Math.min(12 * mDensity, sectionHeight * 0.8f));
        // ascent is negative and descent positive, so half their sum is the baseline's offset from
        // the text's middle; subtracting it centres each letter vertically in its slot.
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), mBarRect.centerX(),
                    mBarRect.top + sectionHeight * i + sectionHeight / 2 - textOffset, mTextPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only the down is intercepted; once this returns true, the rest of the gesture is
        // delivered to onTouchEvent instead of to the children.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && getSections() != null
                && mBarRect.contains(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided only on the down; every later event of the gesture follows that decision.
            mIndexing = getSections() != null && mBarRect.contains(e.getX(), e.getY());
        }
        if (!mIndexing) {
            return super.onTouchEvent(e);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            scrollToSection(e.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIndexing = false;
        }
        // All events of an indexing gesture are consumed, so the list itself does not drag or
        // fling with the finger.
        return true;
    }

    private void scrollToSection(float y) {
        Object[] sections = getSections();
        if (sections == null) {
            return;
        }
        // With the bar top at 12, a height of 624 and 26 sections, each slot is 24px; y=100 gives
        // 88/24 = 3.67, which truncates to section 3. A y above or below the bar is clamped to the
        // first or last section.
        int section = (int) ((y - mBarRect.top) / (mBarRect.height() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        // With an offset of 0 the section's first item is placed at the top; plain
        // scrollToPosition would only bring it into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
