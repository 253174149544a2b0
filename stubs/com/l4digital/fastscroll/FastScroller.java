// Stand-in for the fast-scroll library com.l4digital.fastscroll, which no registry here serves.
// Only the members the app calls: a thumb at the right edge that follows the bound RecyclerView;
// dragging it scrolls the list to the matching row, and the bubble shows the SectionIndexer's text for that row.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Only touches within three thumb widths of the right edge are handled here; others go to
 * FrameLayout. A press or move maps its height to a row in proportion to the adapter's item count,
 * then moves the thumb there and, when the bubble is on and an indexer is set, shows the bubble
 * beside it. Lifting or cancelling the touch hides the bubble.
 */
public class FastScroller extends FrameLayout {

    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }

    private final View handle;
    private final TextView bubble;
    private RecyclerView recyclerView;
    private SectionIndexer sectionIndexer;
    private boolean bubbleVisible = true;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        addView(handle, new LayoutParams(dp(8), dp(48), Gravity.END));
        bubble = new TextView(context);
        bubble.setBackgroundColor(Color.DKGRAY);
        bubble.setTextColor(Color.WHITE);
        bubble.setVisibility(GONE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                float fraction = range <= 0 ? 0 : (float) view.computeVerticalScrollOffset() / range;
                handle.setY(fraction * (getHeight() - handle.getHeight()));
            }
        });
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
    }

    public void setBubbleVisible(boolean visible) {
        bubbleVisible = visible;
    }

    public void setBubbleVisible(boolean visible, boolean animate) {
        setBubbleVisible(visible);
    }

    /** The row that a touch at height y points at. */
    private int positionAt(float y) {
        int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        float fraction = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        return Math.min(count - 1, (int) (fraction * count));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || event.getX() < getWidth() - handle.getWidth() * 3) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(GONE);
            return true;
        }
        int position = positionAt(event.getY());
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
            handle.setY(Math.max(0, Math.min(event.getY(), getHeight() - handle.getHeight())));
            if (bubbleVisible && sectionIndexer != null) {
                bubble.setText(sectionIndexer.getSectionText(position));
                bubble.setY(handle.getY());
                bubble.setVisibility(VISIBLE);
            }
        }
        return true;
    }
}
