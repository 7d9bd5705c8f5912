/*
 * Outlines one ML Kit face as a white rectangle with a 4-pixel stroke, mapped into overlay
 * coordinates.
 */
package com.mellevel.kiosk.facerecognition.mlkit.face.facedetector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.mellevel.kiosk.facerecognition.mlkit.GraphicOverlay;

/** Draws a detected face's box. */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private final Face face;
    private final Paint paint = new Paint();

    FaceGraphic(GraphicOverlay overlay, Face face) {
        super(overlay);
        this.face = face;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = face.getBoundingBox();
        float left = translateX(box.left), right = translateX(box.right);
        // Mirroring can put the left edge to the right of the right edge, so min and max restore
        // the order that drawRect expects.
        canvas.drawRect(Math.min(left, right), translateY(box.top), Math.max(left, right), translateY(box.bottom), paint);
    }
}
