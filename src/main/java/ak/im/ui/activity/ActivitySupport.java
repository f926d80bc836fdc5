package ak.im.ui.activity;

/**
 * Base of the screens that show a single task over the app (QR scanner, session-conflict notice):
 * the screen helper of {@link BaseActivity}, without swipe-back, so a stray edge swipe cannot close
 * a camera preview or a dialog the user must answer.
 */
public class ActivitySupport extends BaseActivity {
}
