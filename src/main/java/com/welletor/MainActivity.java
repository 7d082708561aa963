/*
 * Launcher screen with a single button whose click starts RamActivity through an explicit intent;
 * MainActivity is not finished, so it stays below RamActivity.
 */
package com.welletor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * The launcher screen: its one button opens RamActivity.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.button_ram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, RamActivity.class));
            }
        });
    }
}
