/*
 * Runs under Robolectric with native graphics so that the screen can be drawn to a PNG. It calls
 * AppTestBase's static startMain and waitFor without extending that class. It then walks the decor
 * view tree depth first, printing the texts of visible TextViews that are not empty, and draws the
 * same view into an ARGB bitmap.
 */
package com.myapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the start command (start.sh): starts MainActivity as Android would, waits
 * for the category download, prints the texts on the screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestBase.startMain();
        AppTestBase.waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("On the screen:");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size; with 360×640 dp at xhdpi the screen is
        // 720×1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create target/, so the run must start where that folder
        // exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved a picture of the screen: target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
