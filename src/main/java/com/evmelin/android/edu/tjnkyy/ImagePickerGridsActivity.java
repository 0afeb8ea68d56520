/*
 * Shows the image paths of one folder as a selectable grid and returns the chosen paths to
 * ImagePickerActivity. onCreate reads the paths and the upload limit from the intent and hands the
 * list to the adapter; the confirm button maps the adapter's selected positions back to paths and
 * returns them with RESULT_OK, or warns when more than the limit are selected.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;

import com.evmelin.android.edu.tjnkyy.widget.ImagePickerItemAdapter;

import java.util.ArrayList;
import java.util.List;

import net.fennono.android.utils.MagicActivity;

public class ImagePickerGridsActivity extends Activity {
    private MagicActivity magicActivity;

    private GridView imageGridView;
    private ImagePickerItemAdapter imageAdapter;
    private Button exitButton, confirmButton;
    private ArrayList<String> imageList;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_grids);

        // instance
        magicActivity = new MagicActivity(this);

        exitButton = (Button) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult returns RESULT_CANCELED, which the calling picker
                // ignores.
                finish();
            }
        });

        confirmButton = (Button) findViewById(R.id.header_confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> selected = imageAdapter.getSelectItems();
                // Over the limit the activity stays open with a warning, e.g. four selected with a
                // limit of 3.
                if (selected.size() > maxCount) {
                    magicActivity.toast(String.format(getString(R.string.msg_upload_too_many), maxCount));
                } else {
                    ArrayList<String> images = new ArrayList<String>();
                    for (int i = 0; i < selected.size(); i++) {
                        // Selected entries are grid positions, used as indices into imageList.
                        images.add(imageList.get(selected.get(i)));
                    }

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("ACTIVITY_DATA", images);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        imageGridView = (GridView) findViewById(R.id.image_grid);

        imageList = getIntent().getStringArrayListExtra("ACTIVITY_DATA");
        maxCount = getIntent().getIntExtra("ACTIVITY_COUNT", 0);
        // A missing or non-positive limit becomes 3; the toast below announces it.
        maxCount = maxCount <= 0 ? 3 : maxCount;
        magicActivity.toast(String.format(getString(R.string.msg_upload_how_many), maxCount), true);

        imageAdapter = new ImagePickerItemAdapter(getApplicationContext(), imageList, imageGridView);
        imageGridView.setAdapter(imageAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
