// Stand-in for the PhotoView library (not served by any registry): reports flings and single taps on an ImageView.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoViewAttacher {
    private final ImageView imageView;
    private OnSingleFlingListener flingListener;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // Only flings and confirmed single taps are detected. The PhotoView library's attacher
        // also zooms on pinch and double tap, but this stub never scales or pans the image.
        GestureDetector detector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingListener != null && flingListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return photoTap(e.getX(), e.getY());
            }
        });
        imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        flingListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    private boolean photoTap(float x, float y) {
        Drawable d = imageView.getDrawable();
        if (photoTapListener == null || d == null) return false;
        // The drawable's rectangle as shown in the view.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(r);
        r.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        if (!r.contains(x, y)) return false;
        photoTapListener.onPhotoTap(imageView, (x - r.left) / r.width(), (y - r.top) / r.height());
        return true;
    }
}
