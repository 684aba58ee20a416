/*
 * Feeds a carousel with one PhotoItem view per photo. getCarouselItem builds an item holding an
 * ImageView, and update fills it from a Photo.
 */
package com.sollevia.chacondio.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.sollevia.chacondio.widget.Photo;

import java.util.List;

import fr.rolandl.carousel.CarouselAdapter;
import fr.rolandl.carousel.CarouselItem;

/**
 * Carousel of heating modes: each Photo names the drawable of its mode.
 */
public class ModeCarouselAdapter extends CarouselAdapter<Photo> {

    public ModeCarouselAdapter(Context context, List<Photo> photos) {
        super(context, photos);
    }

    @Override
    public CarouselItem<Photo> getCarouselItem(Context context) {
        return new PhotoItem(context);
    }

    public static class PhotoItem extends CarouselItem<Photo> {

        private final ImageView mImage;

        public PhotoItem(Context context) {
            super(context);
            mImage = new ImageView(context);
            addView(mImage);
        }

        @Override
        public void update(Photo photo) {
            // The drawable is looked up by name at run time in this app's package, and
            // getIdentifier gives 0 when no drawable has that name. The photo's name becomes the
            // image's content description for accessibility.
            mImage.setImageResource(getResources().getIdentifier(photo.image, "drawable",
                    getContext().getPackageName()));
            mImage.setContentDescription(photo.name);
        }
    }
}
