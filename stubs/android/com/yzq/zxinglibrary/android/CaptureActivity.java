// Stand-in for the zxing-based QR/bar-code scanner (com.yzq.zxinglibrary), which cannot be had
// here: instead of the camera, a plain screen where the code is typed and confirmed.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    public EditText codeText;
    public Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeText = new EditText(this);
        codeText.setHint("Code");
        okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("codedContent", codeText.getText().toString()));
                finish();
            }
        });
        layout.addView(codeText);
        layout.addView(okButton);
        setContentView(layout);
    }
}
