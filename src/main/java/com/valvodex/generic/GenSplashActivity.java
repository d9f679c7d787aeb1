package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Launcher screen: shows the family's name for a second (the application initializes the volumes
 * 500 ms after this is created), then opens the main screen and finishes.
 */
public class GenSplashActivity extends GenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(GenAppUtils.getFamilyName());
        title.setTextSize(32);
        title.setGravity(Gravity.CENTER);
        setContentView(title);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, GenMainActivity.class));
            finish();
        }, 1000);
    }
}
