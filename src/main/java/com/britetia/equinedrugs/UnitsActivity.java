/*
 * Shows a four-entry unit picker on a wheel and returns the chosen position to the caller as an
 * activity result. The caller passes the starting position in the "INIT" extra, which defaults to
 * 0, and reads the answer under PUBLIC_STRING_IDENTIFIER.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class UnitsActivity extends Activity {
	
	public static final String PUBLIC_STRING_IDENTIFIER = "Category";
	private WheelView units;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.units_layout);
        
        int initialUnit = getIntent().getIntExtra("INIT", 0);
        
         // wheel
		units = (WheelView) findViewById(R.id.unitswheel);
		units.setVisibleItems(5);

		// array adapter
		ArrayList<String> unitStrings = new ArrayList<String>();
	
		// Callers receive a position, not text, so 0 means "ng" and 3 means "g"; reordering or
		// inserting entries changes what every returned index means.
		unitStrings.add("ng");
		unitStrings.add("mcg");
		unitStrings.add("mg");
		unitStrings.add("g");


		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, unitStrings);
		adapter.setTextSize(20);
		units.setViewAdapter(adapter);
		units.setCurrentItem(initialUnit);
		               
    }
    
    public void DoneClicked(View v) {
    	
    	Intent resultIntent = new Intent();
    	resultIntent.putExtra(PUBLIC_STRING_IDENTIFIER, units.getCurrentItem());
    	setResult(Activity.RESULT_OK, resultIntent);
    	finish();

    	
    }

}
