/*
 * STAND-IN for the carousel-android library, which no registry serves: one view of a carousel,
 * filled by update().
 */
package fr.rolandl.carousel;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class CarouselItem<T> extends FrameLayout {

    public CarouselItem(Context context) {
        super(context);
    }

    public abstract void update(T item);
}
