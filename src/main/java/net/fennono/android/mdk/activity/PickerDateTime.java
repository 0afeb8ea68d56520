/*
 * Shows a date picker and a 24-hour time picker seeded from a "yyyy/mm/dd hh:mm" string and
 * returns the choice with the caller's tag. Seeding happens only when a tag extra is present; the
 * current date and time fill in when the string is empty or not in that exact shape. The confirm
 * button returns year, month, day, hour and minute as zero-padded strings nested under
 * "APP_BUNDLE_RETURN".
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.mdk.R;

public class PickerDateTime extends Activity {
    private String tagName = "";
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button confirmButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_datetime);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // With the 24-hour view, hours 0 to 23 pass straight through setCurrentHour and
        // getCurrentHour.
        timePicker.setIs24HourView(true);

        Bundle b = this.getIntent().getExtras();
        // Unlike PickerDate, the tag key gates seeding; without it both pickers keep their own
        // initial values.
        if ( b != null && b.containsKey("APP_BUNDLE_DATA_TAG") ) {
            tagName = b.getString("APP_BUNDLE_DATA_TAG");
            String date_datetime = b.getString("APP_BUNDLE_DATA_DATE");
            int year, month, day, hour, minute;
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);

            if (!TextUtils.isEmpty(date_datetime)) {
                try {
                    // For example, "2021/03/07 14:05" gives 2021, month 2, day 7, 14:05;
                    // "2021/03/07" alone has no space, so every field stays at now.
                    String[] datetime = date_datetime.split(" ");
                    if(datetime.length == 2) {
                        String[] ymd = datetime[0].split("/");
                        String[] hm = datetime[1].split(":");
                        if (ymd.length == 3 && hm.length == 2) {
                            // Fields are assigned one by one, so a later failure keeps the earlier
                            // ones: with "2021/03/07 xx:05" the date comes from the string but the
                            // hour and minute stay at now.
                            day = Integer.parseInt(ymd[2], 10);
                            month = Integer.parseInt(ymd[1], 10) - 1;
                            year = Integer.parseInt(ymd[0], 10);
                            hour = Integer.parseInt(hm[0], 10);
                            minute = Integer.parseInt(hm[1], 10);
                        }
                    }
                } catch (Exception e) {
                    Log.d("MDK", "[PickerDateTime] exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Sits outside the try, so the pickers are set even after a parse error.
            datePicker.updateDate(year, month, day);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("APP_BUNDLE_DATA_TAG", tagName);
                b.putString("APP_BUNDLE_DATA_YEAR", String.format("%04d", datePicker.getYear()));
                b.putString("APP_BUNDLE_DATA_MONTH", String.format("%02d", datePicker.getMonth()+1));
                b.putString("APP_BUNDLE_DATA_DAY", String.format("%02d", datePicker.getDayOfMonth()));
                // The boxed Integer hour and minute are padded, so 9:05 comes back as "09" and
                // "05".
                b.putString("APP_BUNDLE_DATA_HOUR", String.format("%02d", timePicker.getCurrentHour()));
                b.putString("APP_BUNDLE_DATA_MINUTE", String.format("%02d", timePicker.getCurrentMinute()));
                i.putExtra("APP_BUNDLE_RETURN", b);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
