/*
 * Hosts the about screen by inflating its layout and passing the layout's toolbar view to the base
 * activity's setToolbar.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;


public class AboutActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setToolbar(findViewById(R.id.toolbar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
