/*
 * STAND-IN for the carousel-android library, which no registry serves: the items of a carousel,
 * each shown by a CarouselItem.
 */
package fr.rolandl.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CarouselAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mItems;

    public CarouselAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    public abstract CarouselItem<T> getCarouselItem(Context context);

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This stub ignores convertView and builds a new CarouselItem on every call, though
        // Android's Adapter contract lets getView reuse it.
        CarouselItem<T> item = getCarouselItem(mContext);
        item.update(mItems.get(position));
        return item;
    }
}
