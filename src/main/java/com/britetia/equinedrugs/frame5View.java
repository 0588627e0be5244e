/*
 * Shows one drug's dosage summary and routes to the calculator and notes screens. The Drug arrives
 * as the parcelable "drug" extra, and its ButtonCount picks one of four layouts. The same
 * view-filling code then fills whichever views that layout has. Handlers wired from the layouts
 * start frame7View, frame9View or notesView with the same Drug, while the category button closes
 * this screen and returns the drug's group to the caller.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class frame5View extends Activity {
	
	Drug selectedDrug;
	
	public static final int NOTES = 0;
	public static final int COMPETITION = 1;
	public static final int PREGNANCY = 2;
	
	public static final String PUBLIC_STRING_IDENTIFIER = "RetCategory";
	
	
	View.OnClickListener CategoryClickHandler = new View.OnClickListener() {
	    public void onClick(View v) {
	    	
	    	Intent resultIntent = new Intent();
	    	// The group goes back with RESULT_OK under PUBLIC_STRING_IDENTIFIER, and the screen
	    	// closes at once.
	    	resultIntent.putExtra(PUBLIC_STRING_IDENTIFIER, selectedDrug.group);
	    	setResult(Activity.RESULT_OK, resultIntent);
	    	finish();

	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The custom-title request has to come before setContentView; the title layout itself can
        // only be installed afterwards, which happens further down.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        Intent i = getIntent();
		selectedDrug = i.getParcelableExtra("drug");

		switch (selectedDrug.ButtonCount()) {
		case 1:
	        setContentView(R.layout.frame5_1button);
	        
	        break;
		case 2:
	        setContentView(R.layout.frame5_2buttons);
	        break;
		case 3:
			// With three buttons the extra slot is either competition or pregnancy: competition
			// wins when its notes are non-empty. Counts of 0 or above 3 fall through to the
			// four-button layout.
			if (selectedDrug.competitionNotes.length() > 0) {
				setContentView(R.layout.frame5_3buttons_comp);
			} else {
				setContentView(R.layout.frame5_3buttons_preg);
			}
			break;
		default:
			setContentView(R.layout.frame5_4buttons);

			break;
		}
        
    	if(customTitleSupported)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_dosage);
    	
    	// Each lookup is null-checked so this code runs against any of the four layouts and skips
    	// a view the chosen layout lacks.
    	TextView myTitleText = (TextView) findViewById(R.id.myTitle);
    	if (myTitleText != null) {
    	    myTitleText.setText("Dosage");
    	}
    	
    	TextView drugTitle = (TextView) findViewById(R.id.Name);
    	if (drugTitle != null) {
    		drugTitle.setText(selectedDrug.drug);
    	}
    	
    	FontFitTextView drugDose = (FontFitTextView) findViewById(R.id.Dose);
    	if (drugDose != null) {
    		drugDose.setText(selectedDrug.dose);
    	}

    	TextView drugRoute = (TextView) findViewById(R.id.Route);
    	if (drugRoute != null) {
    		drugRoute.setText(selectedDrug.Route);
    	}
    	
    	TextView drugFreq = (TextView) findViewById(R.id.Frequency);
    	if (drugFreq != null) {
    		drugFreq.setText(selectedDrug.Frequency);
    	}

    	
    	Button catbut = (Button) findViewById(R.id.categorybutton);
    	if (catbut != null) {
    		catbut.setText(selectedDrug.group);
    		catbut.setOnClickListener(CategoryClickHandler);
    	}
        
        
	}

	public void CalculatePressed(View v) {
		// Drugs with calcdose 3 go straight to frame9View; all others open frame7View in non-CRI
		// mode. frame7View calls length() on "Conc", so empty strings must be sent rather than
		// left out, and an empty concentration makes it fall back to its stored value.
		if (selectedDrug.calcdose != 3) {
			Intent i = new Intent(v.getContext(), frame7View.class);
			i.putExtra("drug", selectedDrug);
			i.putExtra("uCRI", false); // No cri
			i.putExtra("Conc", ""); // use defaults
			i.putExtra("Weight", ""); // use defaults
			startActivity(i);
		} else {
			Intent i = new Intent(v.getContext(), frame9View.class);
			i.putExtra("drug", selectedDrug);
			startActivity(i);
		}

	}
	
	public void NotesPressed(View v) {
		Intent i = new Intent(v.getContext(), notesView.class);
		i.putExtra("drug", selectedDrug);
		i.putExtra("type", NOTES);
		startActivity(i);
	}
	
	public void CompetitionPressed (View v) {
		Intent i = new Intent(v.getContext(), notesView.class);
		i.putExtra("drug", selectedDrug);
		i.putExtra("type", COMPETITION);
		startActivity(i);
	}
	
	public void PregnancyPressed (View v) {
		Intent i = new Intent(v.getContext(), notesView.class);
		i.putExtra("drug", selectedDrug);
		i.putExtra("type", PREGNANCY);
		startActivity(i);
	}
	
}
