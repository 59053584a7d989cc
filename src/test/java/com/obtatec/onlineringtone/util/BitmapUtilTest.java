/*
 * Draws a red 100 by 40 button, then checks that createDragBitmap with padding 20 returns a bitmap
 * 20 larger in each dimension (120 by 60). Its middle stays red and its padded edge is tinted
 * green with no red. NATIVE graphics mode makes the canvas draw real pixels for getPixel to read
 * back.
 */
package com.obtatec.onlineringtone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.obtatec.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    @Test
    public void theDragBitmapIsThePaddedButtonWithAGreenGlow() {
        Button button = new Button(Phone.app());
        button.setBackgroundColor(Color.RED);
        // The button is measured, laid out and drawn once before the call, so it has a size and
        // content to copy.
        button.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 100, 40);
        button.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));

        Bitmap drag = BitmapUtil.createDragBitmap(button, new Canvas(), 20);

        assertEquals(120, drag.getWidth());
        assertEquals(60, drag.getHeight());
        assertEquals(Color.RED, drag.getPixel(60, 30));
        int glow = drag.getPixel(5, 30);
        assertTrue(Color.green(glow) > 0 && Color.red(glow) == 0);
    }
}
