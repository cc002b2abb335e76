// Starts the app on this machine, where Robolectric is the Android host: the web API stand-in
// runs, then the launcher activity opens as a new user would. It prints the screen the app shows
// and writes a PNG of it to target/start.png. Run it as the README says.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvito.welvito.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer();
        int port = api.start();
        api.seed();
        System.out.println("Web API stand-in on 127.0.0.1:" + port);

        Activity shown = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Robolectric records started intents instead of launching them as Android does, so each
        // one is built here in order, and the last one built is the screen reported.
        for (Intent next = shadowOf(shown).getNextStartedActivity(); next != null; next = shadowOf(shown).getNextStartedActivity()) {
            if (next.getComponent() == null) continue;  // the permission prompt
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(cls, next).setup().get();
        }
        System.out.println("The app shows: " + shown.getClass().getSimpleName());

        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
        api.stop();
    }
}
