/*
 * A Host is created first and shut down last. setup drives the activity through create, start and
 * resume before the list is read, and destroy runs before the host shuts down.
 */
package com.rennotia.djopusviral;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here: launches the player screen from its launcher
 * intent with the stand-in track server running, prints what the screen lists and saves a
 * picture of the window to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The launch intent is resolved from the app's manifest, so the test starts the same
        // activity a launcher would.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audioplayer_1599968814_58c4bb4df3> controller =
                Robolectric.buildActivity(Audioplayer_1599968814_58c4bb4df3.class, launcher).setup();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // The list may still be empty right after setup, so the test waits until it has at least
        // one child.
        host.await("the playlist", () -> list.getChildCount() > 0);

        System.out.println(controller.get().getTitle());
        // Only rows that the RecyclerView has laid out are children, so a long playlist prints
        // just the visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println("  " + ((TextView) item.findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) item.findViewById(R.id.track_description)).getText());
        }

        View window = controller.get().getWindow().getDecorView();
        // With the NATIVE graphics mode set on the class, drawing the decor view produces real
        // pixels at its laid-out size.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: target/screen.png");
        controller.destroy();
        host.shutdown();
    }
}
