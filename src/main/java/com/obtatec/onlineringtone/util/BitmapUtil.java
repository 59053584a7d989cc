/*
 * Renders a Button's background into a new bitmap with a green outer glow, for use as a drag
 * image. createDragBitmap allocates the padded bitmap, draws the background centered in it, then
 * overlays the blurred halo on the same canvas.
 */
package com.obtatec.onlineringtone.util;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

public class BitmapUtil {

    public static Bitmap createDragBitmap(View v, Canvas canvas, int padding) {
        Bitmap b;
        final int iconWidth = v.getWidth();
        final int iconHeight = v.getHeight();
        // The padding is shared by both sides; for example, a 100x40 view with padding 20 gives a
        // 120x60 bitmap with a 10-pixel margin all round.
        b = Bitmap.createBitmap(iconWidth + padding, iconHeight + padding, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(b);
        // Draw.
        drawDragView(v, canvas, padding);

        // Create glow.
        applyOuterBlur(b, canvas, 0xFF00FF00);

        // Detaches the caller's canvas so later drawing on it cannot alter the returned bitmap.
        canvas.setBitmap(null);
        return b;
    }

    private static void drawDragView(View v, Canvas destCanvas, int padding) {
        // Casts to Button, so any other View type throws ClassCastException.
        final Drawable d = ((Button) v).getBackground();
        destCanvas.save();
        destCanvas.translate(padding / 2, padding / 2);
        d.draw(destCanvas);
        destCanvas.restore();
    }

    private static void applyOuterBlur(Bitmap bitmap, Canvas canvas, int color) {
        final Paint mBlurPaint = new Paint();
        final Paint mHolographicPaint = new Paint();
        OnlineRingtoneApp.getScreenDensity();
        int[] mOffset = new int[2];
        float scale = 2.6f;
        // The blur radius is 6.0 * 2.6 = 15.6 pixels, and OUTER keeps only the halo outside the
        // shape.
        mBlurPaint.setMaskFilter(new BlurMaskFilter(6.0f * scale, BlurMaskFilter.Blur.OUTER));
        Bitmap b = bitmap.extractAlpha(mBlurPaint, mOffset);
        mHolographicPaint.setColor(color);
        mHolographicPaint.setAlpha(0x96);
        canvas.drawBitmap(b, mOffset[0], mOffset[1], mHolographicPaint);
        b.recycle();
    }
}
