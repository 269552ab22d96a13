package com.VelleNo.daltalin.stubs;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.VelleNo.daltalin.GDMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start command (see README): runs the app as its host runs it, here Robolectric, with the back-end
 * stand-in in-process on its port and its records in target/backend/. It waits until the month screen or
 * a message shows, prints the texts on the screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GDStartApp {

    @Test
    public void start() throws IOException {
        GDBackEndStub backEnd = GDBackEndStub.start(GDBackEndStub.PORT, GDBackEndStub.STORE);
        try {
            GDMainView activity = GDHostStandIn.startApp().get();
            // a moment for the first drawing and the start's log event
            GDHostStandIn.runUntil(activity, () -> false, 2);
            View screen = activity.getWindow().getDecorView();
            System.out.println("Signed in as " + GDHostStandIn.ACCOUNT + " (" + ((GDDaltaLinSessionContext) activity.sessionContext()).getDatesModel().subscriptionStatus() + "); on the screen:");
            for (String text : GDHostStandIn.texts(screen))
                System.out.println("  " + text.replace("\n", "\n  "));
            AlertDialog message = GDHostStandIn.messageShown();
            if (message != null) {
                System.out.println("Message on top of it:");
                for (String text : GDHostStandIn.texts(message.getWindow().getDecorView()))
                    System.out.println("  " + text.replace("\n", "\n  "));
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            Path png = Paths.get("target", "screen.png");
            Files.createDirectories(png.getParent());
            try (OutputStream out = new FileOutputStream(png.toFile())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.toAbsolutePath());
        } finally {
            backEnd.stop();
        }
    }
}
