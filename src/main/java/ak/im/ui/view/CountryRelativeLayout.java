package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ak.im.sdk.manager.AccountManager;

/**
 * The country row of a phone form: shows "name(+code)"; the code is read back from that text,
 * or is the account's saved country code until a country is chosen.
 */
public class CountryRelativeLayout extends RelativeLayout {
    private final TextView countryText;

    public CountryRelativeLayout(Context context) {
        this(context, null);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        countryText = new TextView(context);
        countryText.setGravity(Gravity.CENTER_VERTICAL);
        countryText.setTextSize(16);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        addView(countryText, lp);
    }

    public void setmCountryCurrentText(String text) {
        countryText.setText(text);
    }

    /** The digits of the "(+code)" part of the shown text. */
    public String getCountryCode() {
        String text = countryText.getText().toString();
        int open = text.lastIndexOf('(');
        int close = text.lastIndexOf(')');
        if (open >= 0 && close > open) {
            return text.substring(open + 1, close).replace("+", "").trim();
        }
        String saved = AccountManager.getInstance().getCountryCode();
        return saved == null ? "" : saved;
    }
}
