/*
 * Opens the app as the launcher does and draws its whole window, taken from the decor view, into
 * an ARGB_8888 bitmap of the same size. It then saves that bitmap as a PNG file. NATIVE graphics
 * mode makes Robolectric run real drawing code, so the picture holds the drawn screen.
 */
package com.ixdelix.radio.redonair;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn test -Dtest=LaunchApp): Robolectric is the phone. It opens the app as the
 * launcher does and writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
  @Test
  public void start() throws Exception
  {
    View screen = RadioMainTest.launch().get().getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The relative path is resolved against the working directory, and FileOutputStream throws if
    // the target folder does not exist yet.
    File file = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(file))
    {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to " + file.getAbsolutePath());
  }
}
