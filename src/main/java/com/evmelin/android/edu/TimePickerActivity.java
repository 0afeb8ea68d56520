/*
 * Lets the user pick a time on a 24-hour picker and returns it to the calling activity. The hour
 * and minute come back as two-digit strings together with the "tag" the caller supplied, so the
 * caller can tell which request this result answers. A result is set only by the confirm button;
 * leaving any other way returns the platform's default cancelled result.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class TimePickerActivity extends Activity {
    private MagicActivity magicActivity = null;
    private MagicContext  magicContext = null;
    private TimePicker timePicker;
    private Button confirmButton;
    private String tagName = "";


    public TimePickerActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The layout and view ids are looked up by name through ActivityResource rather than
        // through R fields.
        setContentView(ActivityResource.getIdByName(getApplicationContext(),"layout", "time_picker"));

        magicActivity = new MagicActivity(this);
        magicContext  = new MagicContext(this);
        magicContext.appStorage("EDU");

        timePicker = (TimePicker) findViewById(ActivityResource.getIdByName(getApplicationContext(),"id", "timePicker"));
        timePicker.setIs24HourView(true);
        Calendar calendar = Calendar.getInstance();
        // Only the hour is preset from the current time.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        
        Bundle bundle = getIntent().getExtras();
        // tagName stays the empty string when the caller sent no "tag" extra.
        if (bundle!=null && bundle.containsKey("tag"))
        	tagName = bundle.getString("tag");

        confirmButton = (Button) findViewById(ActivityResource.getIdByName(getApplicationContext(),"id", "confirmBtn"));
        confirmButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("tag", tagName);
                // Both values are zero-padded to two digits, so 7 becomes "07" and 14 stays "14".
                bundle.putString("hour", String.format("%02d",timePicker.getCurrentHour()));
                bundle.putString("minute", String.format("%02d",timePicker.getCurrentMinute()));
                // The values are nested in a bundle under "data", so the caller must read that
                // bundle extra rather than top-level extras.
                data.putExtra("data", bundle);
                setResult(Activity.RESULT_OK, data);
                finish();
        	}
        });
        
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
 
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
