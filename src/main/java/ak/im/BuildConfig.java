package ak.im;

/**
 * Build-time constants of the app (written by hand: the Maven build has no Gradle buildConfigField step).
 */
public final class BuildConfig {

    /** Pictures of the first-launch guide, shown in this order by the launcher. */
    public static final int[] GUIDE_RES_ID = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

    private BuildConfig() {
    }
}
