/*
 * Lets the user edit free-text notes for the drug in the intent, through a NotesDataSource opened
 * in onCreate and closed in onDestroy. Each pause writes non-empty text: an insert when the drug
 * had no notes when the screen opened, an update otherwise.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class myNotesView extends Activity {
 private Drug selectedDrug;
 /**
  * Set when no stored notes were found, so the first save inserts instead of updating.
  */
 private boolean newNotes=false;

   private EditText notesText;
   private NotesDataSource notessource; 
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitleSupported=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mynotes);
        if (customTitleSupported) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
        } 	
        Intent i=getIntent();
        selectedDrug =i.getParcelableExtra("drug");
        notessource = new NotesDataSource(this);
        notessource.open();
        String notes=notessource.GetNotesForDrug(selectedDrug);
        if (notes==null) {
        	newNotes = true;
        }
        TextView myTitleText=(TextView) findViewById(R.id.myTitle);
        if (myTitleText!=null) {
        		myTitleText.setText("My Notes");
        }
        notesText=(EditText) findViewById(R.id.MyNotes);
        if (notesText!=null) { 
       		if (notes!=null) {
       			notesText.setText(notes);
       		}
       		else {
       			notesText.setText("");
       		}
        }
    }
	@Override
	protected void onPause() {
		super.onPause();
		String notes=notesText.getText().toString();
		// Empty text is never written, so clearing the field leaves any stored notes as they were.
		if (notes.length()!=0) {
			if (newNotes) {
				notessource.SaveNotes(selectedDrug.id, notes);
				// Stored now: leaving again updates them.
				newNotes=false;
			}
			else { 
				notessource.updateNotes(selectedDrug.id, notes);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		notessource.close();
	}	
}
