/*
 * STAND-IN for the carousel-android library, which no registry serves: shows the adapter's items
 * in a row; the selected one is at full strength, the others faded. A tap or scrollToChild
 * selects an item. Each item is tagged "item N" (N from 1), the name the host driver taps it by.
 */
package fr.rolandl.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

public class Carousel extends CarouselBaseAdapter<CarouselAdapter<?>> {

    private CarouselAdapter<?> mAdapter;
    private int mSelection = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutItems();
        }
    };

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(CarouselAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        layoutItems();
    }

    private void layoutItems() {
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            final View view = mAdapter.getView(i, null, this);
            view.setAlpha(i == mSelection ? 1f : 0.4f);
            view.setTag("item " + (i + 1));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(Carousel.this, v, position, position);
                    }
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnItemLongClickListener != null
                            && mOnItemLongClickListener.onItemLongClick(Carousel.this, v, position, position);
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void scrollToChild(int position) {
        setSelection(position);
    }

    public void setSelection(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        mSelection = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, getChildAt(position), position, position);
        }
    }
}
