/*
 * Shows the image paths of one folder in a selectable grid and returns the chosen paths to
 * ImagePickerActivity. onCreate reads the path list and the selection limit from the intent, shows
 * hint toasts and binds ImagePickerItemAdapter. The confirm button turns the adapter's selected
 * positions into paths and finishes with RESULT_OK, while the exit button finishes without a
 * result.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.evmelin.android.edu.widget.ImagePickerItemAdapter;

import java.util.ArrayList;
import java.util.List;

import net.fennono.android.utils.MagicActivity;

/**
 * 显示相册中的图片
 */
public class ImagePickerGridsActivity extends Activity {

    private MagicActivity magicActivity;

    private ImageButton exitButton;
    private Button confirmButton;
    private GridView imageGridView;

    private ImagePickerItemAdapter imageAdapter;
    private ArrayList<String> imageList;

    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_grids);

        magicActivity = new MagicActivity(this);

        exitButton = (ImageButton) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing without setResult returns RESULT_CANCELED, which ImagePickerActivity
                // ignores.
                finish();
            }
        });

        confirmButton = (Button) findViewById(R.id.header_confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are indexes into imageList, since the adapter was built from that
                // list. With maxCount 9, ten selections show the too-many toast and keep the
                // screen open.
                List<Integer> select = imageAdapter.getSelectItems();
                if (select.size() > maxCount) {
                    magicActivity.toast(String.format(getString(R.string.msg_upload_too_many),
                            maxCount));
                } else {
                    ArrayList<String> selectImages = new ArrayList<>();

                    for (int j = 0; j < select.size(); j++) {
                        selectImages.add(imageList.get(select.get(j)));
                    }

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("ACTIVITY_DATA", selectImages);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        imageGridView = (GridView) findViewById(R.id.image_grid);
        imageList = getIntent().getStringArrayListExtra("ACTIVITY_DATA");
        maxCount = getIntent().getIntExtra("ACTIVITY_COUNT", 0);
        // A missing or non-positive count, such as the 0 sent when the picker got no limit, falls
        // back to Config.RULE_UPLOAD_IMAGE_MAX.
        maxCount = maxCount > 0 ? maxCount : Config.RULE_UPLOAD_IMAGE_MAX;

        // 超出相册总图片数量限制，仅显示部分照片
        if (imageList.size() >= ImagePickerActivity.MAX_PHOTO_PRE_ALBUM) {
            magicActivity.toast(String.format(getString(R.string.msg_album_too_large),
                    ImagePickerActivity.MAX_PHOTO_PRE_ALBUM), false);
        }
        magicActivity.toast(String.format(getString(R.string.msg_upload_how_many), maxCount), true);

        imageAdapter = new ImagePickerItemAdapter(getApplicationContext(), imageList, imageGridView);
        imageGridView.setAdapter(imageAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
