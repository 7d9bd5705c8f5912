/*
 * Holds the graphics drawn for the latest frame, along with the frame's size and mirroring, which
 * CameraSource sets for each frame. Graphics map frame coordinates into view pixels. clear, add
 * and onDraw share the lock, so the list is not changed in the middle of a draw.
 */
package com.mellevel.kiosk.facerecognition.mlkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the graphics of the latest frame over the camera picture, scaled from the frame's size to
 * the view's and mirrored for the front camera.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A shape drawn over the picture, in the frame's coordinates. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Scales by the view width over the frame width; e.g. a 480-wide frame on a 1080-wide view
         * maps 100 to 225. Before any frame size is set, values pass through unchanged.
         */
        protected float scale(float length) {
            return overlay.imageWidth == 0 ? length : length * overlay.getWidth() / overlay.imageWidth;
        }

        protected float translateX(float x) {
            // Mirroring flips across the view width; with the numbers above, x 100 lands at
            // 1080-225=855.
            return overlay.isImageFlipped ? overlay.getWidth() - scale(x) : scale(x);
        }

        protected float translateY(float y) {
            // y uses the height ratio on its own, so x and y can scale by different factors.
            return overlay.imageHeight == 0 ? y : y * overlay.getHeight() / overlay.imageHeight;
        }
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        // Does not redraw; the caller posts an invalidate after adding.
        graphics.add(graphic);
    }

    public synchronized void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
