/*
 * STAND-IN for AndroidSwipeLayout's SwipeLayout, which no registry serves: only the members the
 * app calls. The last child is the surface; a horizontal swipe on it reveals the child added
 * with addDrag (the bottom view), which opens when dragged past half its width. As in the
 * library, addDrag ignores a null view, and without one the first child is the bottom view on
 * the right edge.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private ShowMode mShowMode = ShowMode.PullOut;
    private DragEdge mDragEdge = DragEdge.Right;
    private View mBottomView;
    private float mDownX;
    private float mStartOffset;
    private boolean mDragging;
    private boolean mOpen;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
    }

    public void addDrag(DragEdge edge, View bottomView) {
        if (bottomView == null) {
            return;
        }
        // Only the last addDrag call is kept here, and every edge drags horizontally (Top and
        // Bottom act as Left through sign()), whereas the library keeps one bottom view per edge
        // and drags Top and Bottom vertically.
        mDragEdge = edge;
        mBottomView = bottomView;
        bottomView.setVisibility(INVISIBLE);
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    private View bottom() {
        if (mBottomView == null && getChildCount() > 1) {
            mBottomView = getChildAt(0);
        }
        return mBottomView;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /** Positive offsets move the surface right (left edge), negative left (right edge). */
    private int sign() {
        return mDragEdge == DragEdge.Right ? -1 : 1;
    }

    private void setOffset(float offset) {
        int width = mBottomView.getWidth();
        offset = sign() * Math.max(0, Math.min(width, sign() * offset));
        getSurfaceView().setTranslationX(offset);
        mBottomView.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
        if (mShowMode == ShowMode.PullOut) {
            mBottomView.setTranslationX(offset - sign() * width);
        }
        for (SwipeListener listener : mListeners) {
            listener.onUpdate(this, (int) offset, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (bottom() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mStartOffset = getSurfaceView().getTranslationX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            for (SwipeListener listener : mListeners) {
                if (mOpen) {
                    listener.onStartClose(this);
                } else {
                    listener.onStartOpen(this);
                }
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottom() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mStartOffset = getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(mStartOffset + event.getX() - mDownX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (SwipeListener listener : mListeners) {
                    // Both velocities are always 0 in this stub, whereas the library passes the
                    // release velocity its drag helper measured.
                    listener.onHandRelease(this, 0, 0);
                }
                boolean open = Math.abs(getSurfaceView().getTranslationX()) > mBottomView.getWidth() / 2f;
                setOffset(open ? sign() * mBottomView.getWidth() : 0);
                mOpen = open;
                for (SwipeListener listener : mListeners) {
                    if (open) {
                        listener.onOpen(this);
                    } else {
                        listener.onClose(this);
                    }
                }
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
