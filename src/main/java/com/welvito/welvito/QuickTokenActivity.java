/*
 * Reuses AddTokenActivity's request but replaces the form with fixed values. It shows the returned
 * PIN on the same screen instead of a dialog, and the screen stays open afterwards.
 */
package com.welvito.welvito;

import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Creates a token for the selected remote in one tap, valid from today to tomorrow for one use,
 * and shows its PIN.
 */
public class QuickTokenActivity extends AddTokenActivity {

    @Override
    protected int Layout() {
        return R.layout.activity_quick_token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The selected remote's name is looked up through AppController's current index, so that
        // index must be valid when this screen opens.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.main_gate_selected)).setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName);
    }

    @Override
    protected Map<String, String> TokenFields() {
        // Locale.US keeps the digits ASCII whatever the device locale; Calendar.add rolls over
        // months and years, so the last day of a month gives the first of the next as date_to.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", "Quick token");
        fields.put("date_from", day.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        fields.put("date_to", day.format(calendar.getTime()));
        fields.put("days_of_the_week", "1234567");
        fields.put("time_ranges", "00:00;23:59");
        fields.put("pedestrian", "false");
        fields.put("max_use_qty", "1");
        return fields;
    }

    @Override
    protected void TokenAdded(String pin) {
        ((TextView) findViewById(R.id.tokenPIN)).setText(pin);
    }
}
