package com.velvador.radiowelt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test (the plain test run does not pick it up): starts the directory
 * stub, opens MainActivity under Robolectric, lets the screen load, prints the texts it shows and
 * saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {
    @Test public void start() throws Exception {
        AppHost.stub();
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        int[] steps = {0};
        AppHost.runUntil(() -> ++steps[0] > 100 && !AppHost.texts(root).contains(MainActivity.LOADING));
        System.out.println("=== Radio Welt zeigt ===");
        for (String text : AppHost.texts(root)) System.out.println(text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Bildschirmfoto: target/screen.png ===");
    }
}
