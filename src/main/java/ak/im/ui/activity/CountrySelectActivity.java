package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;

/**
 * The country picker: the countries the phone forms offer, with their dialling codes; a tap
 * answers the caller (request {@code AkeyChatUtils.REQUEST_SELECT_COUNTRY}) with "countryName"
 * and "countryNumber" (the code without "+").
 */
public class CountrySelectActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_country_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        for (List<String> country : AccountManager.getInstance().getCurrentLanguageCountryList()) {
            TextView row = new TextView(this);
            row.setText(getString(R.string.ui_country_row, country.get(0), country.get(1)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(rowHeight);
            row.setTextSize(16);
            row.setOnClickListener(v -> choose(country.get(0), country.get(1)));
            getContentLayout().addView(row);
        }
    }

    private void choose(String name, String number) {
        setResult(RESULT_OK, new Intent().putExtra("countryName", name).putExtra("countryNumber", number));
        finish();
    }
}
