/*
 * Shows a date picker in a window without a title bar, preset from the intent's "date" extra.
 * Tapping the confirm button returns the chosen date to the caller; closing the screen any other
 * way returns no data.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

/**
 * Picks a date. In: "tag" and an optional "date" (year, month, day in that order, e.g.
 * 2024-05-31). Out: RESULT_OK with the bundle "data" = tag, year, month, day.
 */
public class DatePickerActivity extends Activity {
    private DatePicker datePicker;
    private Button confirmButton;
    private String tagName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_picker);

        datePicker = (DatePicker) findViewById(R.id.datePicker);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("tag"))
            tagName = bundle.getString("tag");
        // Guards against an intent that has no extras at all.
        String date = bundle == null ? null : bundle.getString("date");
        if (!TextUtils.isEmpty(date)) {
            try {
                // Splits on runs of non-digits: both "2024-05-31" and "2024/5/31" give three
                // numbers. A leading non-digit makes the first part empty, so parsing throws and
                // is caught below.
                String[] ymd = date.trim().split("[^0-9]+");
                // DatePicker months start at 0, so "05" becomes 4. Fewer than three parts throw an
                // index error, which is caught below.
                datePicker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            } catch (Exception e) {
                // not a date: today stays
            }
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("tag", tagName);
                bundle.putString("year", String.valueOf(datePicker.getYear()));
                // Back to a 1-based month with two digits: month index 4 gives "05". The year is
                // not padded.
                bundle.putString("month", String.format("%02d", datePicker.getMonth() + 1));
                bundle.putString("day", String.format("%02d", datePicker.getDayOfMonth()));
                data.putExtra("data", bundle);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
