package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ak.application.AKApplication;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void server() throws Exception {
        AppFixture.server();
    }

    @Test
    public void launcherStartsBehindThePrivacyGate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AKApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ak.im");
        assertNotNull(launch);
        // Without consent the launcher hands over to the privacy screen and ends itself.
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).create().get();
        assertTrue(launcher.isFinishing());
        // The recorded intent is read from the launcher's shadow; the assertion compares only its
        // component class name.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }
}
