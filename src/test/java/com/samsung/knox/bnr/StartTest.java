package com.samsung.knox.bnr;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: the launcher, with the permissions granted, hands on to the main screen, which shows
 * its rows and the cloud usage that the server reports. Prints the screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherReachesMainScreen() throws Exception {
        TestHost.setUp(true);
        TestHost.installDeviceApps();
        View root = Screens.mainScreen().get().getWindow().getDecorView();
        List<String> shown = TestHost.texts(root);
        System.out.println("Main screen:");
        for (String line : shown) {
            System.out.println("  " + line);
        }
        assertTrue(shown.contains(TestHost.ACCOUNT_NAME));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
