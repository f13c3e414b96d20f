// Stand-in for the PhotoView library (not served by any registry): told of a tap on the photo, x and y in 0..1 of it.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
