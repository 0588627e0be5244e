/*
 * Shows one HTML notes text of the drug in the intent: general, competition or pregnancy notes,
 * chosen by the type extra. Only the general view (type 0) keeps the buttons for the reference
 * page and the user's own notes.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class notesView extends Activity {
    Drug selectedDrug;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitleSupported=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.notes);
        if (customTitleSupported) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
        } 	
        Intent i=getIntent();
        selectedDrug =i.getParcelableExtra("drug");
        // Defaults to 0, general notes, when the caller gives no type.
        int type=i.getIntExtra("type", 0);
        TextView myTitleText=(TextView) findViewById(R.id.myTitle);
        if (myTitleText!=null) {
        	switch(type) {
        	case 0:myTitleText.setText("Notes");break;
        	case 1:myTitleText.setText("Competition Notes");break;
        	case 2:myTitleText.setText("Pregnancy Notes");break;
        	}	
        }
        Button referenceButton=(Button) findViewById(R.id.RefButton);
        Button myNotesButton=(Button) findViewById(R.id.MyNotesButton);
        
        if (type>0) {
        	// INVISIBLE, not GONE, so the hidden buttons still take their layout space.
        	referenceButton.setVisibility(View.INVISIBLE);
        	myNotesButton.setVisibility(View.INVISIBLE);
        }
        else {
        	// The reference button is labelled with the drug's reference text.
        	referenceButton.setText(selectedDrug.Reference);
        }
        WebView notesText=(WebView) findViewById(R.id.Notes);
        if (notesText!=null) { 
        	// type 0 shows general notes, 1 competition notes, and any other value pregnancy
        	// notes. The title is set only for 0–2.
        	// Loaded with a base URL so that a "%" or "#" in the notes is shown, not read as part
        	// of a data URL.
        	switch(type) {
        	case 0:notesText.loadDataWithBaseURL(null, selectedDrug.Notes, "text/html", "UTF-8", null);break;
        	case 1:notesText.loadDataWithBaseURL(null, selectedDrug.competitionNotes, "text/html", "UTF-8", null);break;
        	default:notesText.loadDataWithBaseURL(null, selectedDrug.pregnancyNotes, "text/html", "UTF-8", null);break;
        	}
        	// An ARGB colour with low alpha, so the page background shows through the notes.
        	notesText.setBackgroundColor(0x44FFFFFF);
        }
    }
    public void ReferencePressed(View v) {
		Intent i = new Intent(v.getContext(), webview.class);
		i.putExtra("drug",selectedDrug);
		// Started for a result: a RESULT_OK reply carrying NOTES replaces the user notes on this
		// screen's copy of the drug.
		startActivityForResult(i,0);
    }
    public void MyNotesPressed(View v) {
		Intent i = new Intent(v.getContext(), myNotesView.class);
		i.putExtra("drug",selectedDrug);
		startActivity(i);
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode==RESULT_OK) {
    		selectedDrug.userNotes=data.getStringExtra("NOTES");
    	}
    }
}
