/*
 * Checks Image. It loads the picture named by the pictureurl extra and shows the headline extra.
 * It starts full screen, and each tap on the picture toggles full screen off and back on.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ImageTest extends AppTestBase {
    /**
     * Sends ACTION_DOWN, then ACTION_UP 50 ms later at the same point with the same down time, so
     * the view sees one tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 30, 0));
    }

    @Test
    public void thePictureLoadsAndATapTogglesFullScreen() throws Exception {
        // checkInitVars runs first so serverIp is set before the picture URL is built from it.
        app.checkInitVars();
        Image image = launch(Image.class, new Intent()
                .putExtra("pictureurl", app.serverIp + "images/house.jpg?w=200&h=100").putExtra("headline", "The sitting"));
        waitFor(() -> "The sitting".contentEquals(image.tHeadline.getText()));
        View decor = image.getWindow().getDecorView();
        int fullScreen = decor.getSystemUiVisibility();
        assertNotEquals(0, fullScreen & View.SYSTEM_UI_FLAG_FULLSCREEN);
        tap(image.pPicture);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        tap(image.pPicture);
        // The second tap restores the exact starting flags, not only the full-screen bit.
        assertEquals(fullScreen, decor.getSystemUiVisibility());
    }
}
