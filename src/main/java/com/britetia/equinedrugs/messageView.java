/*
 * Shows a "Sorry" screen with the text from the intent's message extra. Back closes the screen
 * only when the backButton extra is true.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class messageView extends Activity {
    String message;
    boolean backButton=true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitleSupported=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.message);
        if (customTitleSupported) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
        } 	
        TextView myTitleText=(TextView) findViewById(R.id.myTitle);
        if (myTitleText!=null) {
        	myTitleText.setText("Sorry");
        }
        Intent i=getIntent();
        message=i.getStringExtra("message");
        // A missing extra gives false, which replaces the field's initial true, so back is ignored
        // unless the caller allows it.
        backButton=i.getBooleanExtra("backButton", false);
        TextView messageText=(TextView) findViewById(R.id.Message);
        if (messageText!=null) {
       		messageText.setText(message);
        }

    }
    @Override
    public void onBackPressed() {
   	 	if (backButton) {
          finish();
   	 	}
    }
}
