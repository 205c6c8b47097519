package com.tordavan.wsdm.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the finger's strokes in black on a white bitmap of the view's size.
 */
public class SignatureCaptureView extends View {
    private static final float STROKE_WIDTH = 5f;

    private final Paint paint = new Paint();
    /**
     * The stroke being drawn; it is copied onto the bitmap when the finger lifts.
     */
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Whether a stroke has been drawn since the pad was made or last cleared.
     */
    private boolean drawn;

    public SignatureCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * A new bitmap is made for the new size, keeping what was already drawn.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Bitmap newBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawColor(Color.WHITE);
        if (bitmap != null) {
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        bitmap = newBitmap;
        canvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        if (bitmap != null) {
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        viewCanvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take over the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // getBitmap makes sure the bitmap and its canvas exist.
                getBitmap();
                canvas.drawPath(path, paint);
                path.reset();
                drawn = true;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * The signature drawn so far. Before the view has a size the bitmap is 1×1 and white.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        return bitmap;
    }

    public boolean hasDrawing() {
        return drawn;
    }

    public void clearCanvas() {
        path.reset();
        drawn = false;
        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
        }
        invalidate();
    }
}
