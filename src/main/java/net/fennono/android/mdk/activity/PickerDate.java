/*
 * Shows a date picker seeded from an incoming "year/month/day" string and returns the chosen date
 * with the caller's tag. The string's fields are read from the end, so a shorter string fills day
 * first, then month, then year, and any part not given keeps today's value. A part written as "--"
 * keeps its default, and on Lollipop and later a "--" day or month also hides that spinner. The
 * result is a bundle of zero-padded strings nested under "APP_BUNDLE_RETURN".
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import net.fennono.android.mdk.R;

public class PickerDate extends Activity {
    /**
     * Stays "" unless a date extra is present, because the tag is only read inside that branch;
     * getString gives null when the tag key itself is absent.
     */
    private String tagName = "";
    private DatePicker datePicker;
    private Button confirmButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_date);

        datePicker = (DatePicker) findViewById(R.id.datePicker);

        Bundle b = this.getIntent().getExtras();
        // Both the tag and the date are read only when a date key exists; otherwise the picker
        // keeps its own initial date.
        if ( b != null && b.containsKey("APP_BUNDLE_DATA_DATE") ) {
            tagName = b.getString("APP_BUNDLE_DATA_TAG");
            String year_month_day = b.getString("APP_BUNDLE_DATA_DATE");
            if ( !TextUtils.isEmpty(year_month_day) ) {
                int year, month, day;
                boolean noday = false, nomonth = false;
                // Today's date is the fallback for every field the string leaves out.
                Calendar cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                int sdk = android.os.Build.VERSION.SDK_INT;
                try {
                    boolean isLollipop = sdk >= Build.VERSION_CODES.LOLLIPOP;
                    // For example, "5/12" gives day 12 and month 4 (May), with the current year,
                    // and "2020/05/--" gives year 2020 and month 4, while the day stays today's
                    // and is hidden.
                    String[] ymd = year_month_day.split("/");
                    if ( ymd.length > 0 ) {
                        String tmp = ymd[ymd.length - 1];
                        if (tmp.equals("--") == true) {
                            noday = true;
                        } else {
                            day = Integer.parseInt(ymd[ymd.length - 1], 10);
                        }
                    }
                    if ( ymd.length > 1 ) {
                        String tmp = ymd[ymd.length - 2];
                        if (tmp.equals("--") == true) {
                            nomonth = true;
                        } else {
                            // DatePicker months are zero-based, so "05" becomes 4.
                            month = Integer.parseInt(ymd[ymd.length - 2], 10) - 1;
                        }
                    }
                    if ( ymd.length > 2 ) {
                        String tmp = ymd[ymd.length - 3];
                        // A "--" year keeps the current year but hides nothing.
                        if (tmp.equals("--") == true) {
                            // pass
                        } else {
                            year = Integer.parseInt(ymd[ymd.length - 3], 10);
                        }
                    }

                    // Runs only after all fields parse; a NumberFormatException above skips it,
                    // leaving the picker at its initial date.
                    datePicker.updateDate(year, month, day);

                    if ( isLollipop && (noday || nomonth) ) {
                        if ( noday ) {
                            // The spinner is found by the framework's internal id name; a lookup
                            // result of 0 or a missing view means nothing is hidden.
                            int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
                            if ( dayId != 0) {
                                View dayPicker = datePicker.findViewById(dayId);
                                if (dayPicker != null) {
                                    dayPicker.setVisibility(android.view.View.GONE);
                                }
                            }

                        }
                        if ( nomonth )
                        {
                            int monthId = Resources.getSystem().getIdentifier("month", "id", "android");
                            if ( monthId != 0) {
                                View monthPicker = datePicker.findViewById(monthId);
                                if (monthPicker != null) {
                                    monthPicker.setVisibility(android.view.View.GONE);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse and lookup errors are only logged; the activity still shows and can
                    // return a date.
                    Log.d("MDK", "[PickerDate] exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("APP_BUNDLE_DATA_TAG", tagName);
                // Year is padded to four digits and the month turned back to 1-based, so May is
                // returned as "05"; a hidden day is still returned as the picker's current day.
                b.putString("APP_BUNDLE_DATA_YEAR", String.format("%04d", datePicker.getYear()));
                b.putString("APP_BUNDLE_DATA_MONTH", String.format("%02d", datePicker.getMonth()+1));
                b.putString("APP_BUNDLE_DATA_DAY", String.format("%02d", datePicker.getDayOfMonth()));
                // Callers read the values from this nested bundle, not from the top-level extras.
                i.putExtra("APP_BUNDLE_RETURN", b);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
