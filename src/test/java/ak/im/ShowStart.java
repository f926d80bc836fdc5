package ak.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ak.im.ui.activity.AKeyLauncherActivity;
import stubserver.StubServer;

/**
 * The README's start command: the stand-in server on 127.0.0.1, the app booted as its host does
 * (the manifest's application, then the launcher through its launch intent) and pointed at the
 * stand-in; prints the first screen's visible texts with their view ids and writes a PNG of its
 * window (target/start-screen.png, or the file named by -Dstart.screen). Not a test: run it with
 * {@code -Dtest=ShowStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowStart {
    @Test
    public void show() throws Exception {
        StubServer server = AppFixture.server();
        System.out.println("stand-in: XMPP 127.0.0.1:" + server.getXmppPort() + ", discovery 127.0.0.1:"
                + server.getDiscoveryPort() + ", app server 127.0.0.1:" + server.getAppPort()
                + ", enterprise id " + server.getEnterpriseId());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ak.im");
        ActivityController<AKeyLauncherActivity> launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).create();
        // the launcher may hand over at once (to the privacy consent on a first start): follow it
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen;
        if (launcher.get().isFinishing() && next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } else {
            screen = launcher.start().postCreate(null).resume().visible().get();
        }
        System.out.println("first screen: " + screen.getClass().getName());
        View window = screen.getWindow().getDecorView();
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screen", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
