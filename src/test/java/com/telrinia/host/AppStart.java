package com.telrinia.host;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the clean-phone host, the app, then its launcher; the screen it reaches is
 * saved as target/start.png for a person to look at.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void startsToTheHomeScreenWithNoAccountAndItsAddButton() throws Exception {
        View screen = home.get().getWindow().getDecorView();
        waitFor(() -> shownView(screen, id("no_account_txt")) != null);
        assertNotNull(shownView(screen, id("addAccountBtn")));
        savePicture(home.get().getWindow().getDecorView(), new File("target/start.png"));
    }

    static void savePicture(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
