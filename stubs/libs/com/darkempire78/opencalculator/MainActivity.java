// Stands in for the main screen of the bundled OpenCalculator app (com.darkempire78.opencalculator,
// an app, not a library in any registry); the app only names this class (its mask mode tells the
// calculator's screens apart by package).
package com.darkempire78.opencalculator;

import android.app.Activity;

public class MainActivity extends Activity {
}
