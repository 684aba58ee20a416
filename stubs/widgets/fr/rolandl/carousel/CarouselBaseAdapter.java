/*
 * STAND-IN for the carousel-android library, which no registry serves: the base of the carousel
 * view, which holds its listeners (the library names its view classes this way).
 */
package fr.rolandl.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class CarouselBaseAdapter<T> extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(CarouselBaseAdapter<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(CarouselBaseAdapter<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(CarouselBaseAdapter<?> parent, View view, int position, long id);

        void onNothingSelected(CarouselBaseAdapter<?> parent);
    }

    protected OnItemClickListener mOnItemClickListener;
    protected OnItemLongClickListener mOnItemLongClickListener;
    protected OnItemSelectedListener mOnItemSelectedListener;

    public CarouselBaseAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
}
