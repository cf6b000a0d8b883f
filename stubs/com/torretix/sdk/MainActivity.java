/*
 * Stand-in for MyCard's billing screen, another maker's SDK. Not MyCard: it takes no money. It
 * shows the extras userId, gameId and facExtra it was started with and answers unpaid
 * (RESULT_CANCELED).
 */
package com.torretix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("MyCard (stand-in)\nuserId: " + getIntent().getStringExtra("userId")
                + "\ngameId: " + getIntent().getStringExtra("gameId")
                + "\nfacExtra: " + getIntent().getStringExtra("facExtra"));
        setContentView(view);
        setResult(RESULT_CANCELED);
    }
}
