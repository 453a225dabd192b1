/*
 * Collects the finger strokes into one Path, which onDraw paints on screen and getBitmap paints
 * again onto a new white bitmap, so the saved image matches what the user saw.
 */
package net.obrevan.ekyc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Pad the user signs on with a finger; getBitmap gives the drawing on white. */
public class CaptureSignatureView extends View {
    /**
     * One path holds every stroke, and each ACTION_DOWN starts a new subpath with moveTo, so
     * earlier strokes are kept.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                // Returning true for ACTION_DOWN keeps the gesture's later events coming; any
                // other action, such as a cancel, is refused.
                return false;
        }
        invalidate();
        return true;
    }

    public Bitmap getBitmap() {
        // createBitmap throws for a zero size, so a view that has not been laid out yet gives a
        // 1×1 white bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view's background is not part of this bitmap, so without this fill the unpainted
        // pixels would be transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
