/*
 * Shows a 24-hour time picker with its hour set from the current clock and returns the chosen time
 * with the caller's tag. No time is read from the extras; only the tag is taken, and it stays ""
 * when absent. The confirm button returns the hour and minute as two-digit strings nested under
 * "APP_BUNDLE_RETURN".
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.mdk.R;

public class PickerTime extends Activity {
    private String tagName = "";
    private TimePicker timePicker;
    private Button confirmButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_time);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        Calendar cal = Calendar.getInstance();
        // Only the hour is seeded; the minute keeps the picker's own initial value.
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));

        Bundle b = this.getIntent().getExtras();
        if ( b != null && b.containsKey("APP_BUNDLE_DATA_TAG") ) {
            tagName = b.getString("APP_BUNDLE_DATA_TAG");
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("APP_BUNDLE_DATA_TAG", tagName);
                // For example, 9:05 is returned as "09" and "05".
                b.putString("APP_BUNDLE_DATA_HOUR", String.format("%02d", timePicker.getCurrentHour()));
                b.putString("APP_BUNDLE_DATA_MINUTE", String.format("%02d", timePicker.getCurrentMinute()));
                i.putExtra("APP_BUNDLE_RETURN", b);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
