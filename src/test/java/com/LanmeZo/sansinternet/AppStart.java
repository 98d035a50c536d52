package com.LanmeZo.sansinternet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host: launches it from the launcher intent, runs the services it starts,
 * prints what the screen shows and writes a screenshot to target/screenshot.png. Run it with
 * mvn test -Dtest=AppStart (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Binding comes first, since launch waits until the activity holds the cache service.
        final AppHost host = new AppHost();
        host.bindAudioCache();
        final AudioPlayerActivity activity = host.launch();

        System.out.println("Screen: " + activity.getTitle());
        final RecyclerView trackList = activity.findViewById(R.id.track_list);
        for (int i = 0; i < trackList.getChildCount(); i++) {
            System.out.println("  track: " + ((TextView) trackList.getChildAt(i)).getText());
        }
        final View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup laid it out; createBitmap throws on zero
        // width or height.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; opening the stream fails if target/ is not
        // there.
        final File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
