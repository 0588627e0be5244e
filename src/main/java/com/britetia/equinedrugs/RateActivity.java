/*
 * Lets the user pick a rate unit, ml/hr or ml/min, on a wheel and returns the chosen index to the
 * caller. The caller passes the starting index in the INIT extra. When DoneClicked runs, the
 * caller receives the wheel's current index under the Rate extra with RESULT_OK.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class RateActivity extends Activity{

    private WheelView rates;
    public static final String PUBLIC_STRING_IDENTIFIER = "Rate";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_layout);
        // Without an INIT extra the wheel starts at index 0, which is ml/hr.
        int currentItem = getIntent().getIntExtra("INIT",0);
        rates = (WheelView) findViewById(R.id.ratewheel);
        rates.setVisibleItems(5);
        ArrayList<String> rateStrings = new ArrayList<String>();
        rateStrings.add("ml/hr");
        rateStrings.add("ml/min");
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, rateStrings);
        adapter.setTextSize(20);
        rates.setViewAdapter(adapter);
        rates.setCurrentItem(currentItem);
    }

    public void DoneClicked(View v){

        Intent resultIntent = new Intent();
        // The index follows the list order, 0 for ml/hr and 1 for ml/min. The key equals
        // PUBLIC_STRING_IDENTIFIER.
        resultIntent.putExtra("Rate", rates.getCurrentItem());
        setResult(Activity.RESULT_OK,resultIntent);
        finish();
    }
}
