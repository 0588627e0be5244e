/*
 * Works out an infusion rate for a continuous-rate dose of the drug passed in the intent. The dose
 * comes from a seek bar spread over the drug's CRI range, and the patient weight and the stock
 * amount and volume come from text fields. The weight-unit toggle, the seek bar, the text watchers
 * and the unit pickers all call updateDose. That method turns everything into amount per hour and
 * writes the rate. The kg/lb choice and each drug's last amount, volume and amount unit are kept
 * in this activity's private preferences, and onCreate restores them.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.text.NumberFormat;
import java.util.Locale;

public class frame9View extends Activity implements SeekBar.OnSeekBarChangeListener,RadioGroup.OnCheckedChangeListener,TextWatcher {
	private Drug selectedDrug;
	private SeekBar mSeekBar;
	private TextView mDoseText;
	private EditText mAmtText;
	private EditText mVolText;
	private EditText mWeightText;
	private TextView mDoseOutText;
	private SegmentedRadioGroup mToggleWeight;
	private static final String WEIGHT_PARAM = "WeightInLb";
	/**
	 * Output rate unit from RateActivity: 0 gives ml/hr (the default) and 1 gives ml/min, which
	 * updateDose gets by dividing the hourly rate by 60.
	 */
	private int rate;
	/**
	 * Unit of the stock amount: 0 ng, 1 mcg, 2 mg, 3 g. Unit-based drugs use 4, which
	 * AmtUnitConversion leaves at factor 1.
	 */
	private int amtunits;
	private static final int UNITS_REQUEST = 7;
	private static final int RATE_REQUEST = 8;
	private Button rateBut;
	private Button cunitsBut;
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Must be requested before setContentView; the custom title layout is only applied if
	        // the platform accepted it.
	        boolean customTitleSupported=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        Intent i=getIntent();
	        selectedDrug =i.getParcelableExtra("drug");
	        String weight=i.getStringExtra("Weight");
	        setContentView(R.layout.frame9);
	        if (customTitleSupported) {
	        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
	        } 	
	        getWindow().setSoftInputMode(
	     		       WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	  		SharedPreferences settings = getPreferences(MODE_PRIVATE);
	  		// True when pounds was the last toggle choice; onCheckedChanged writes it.
	  		boolean weightinLb=settings.getBoolean(WEIGHT_PARAM, false);
	         TextView myTitleText=(TextView) findViewById(R.id.myTitle);
	         if (myTitleText!=null) {
	        		myTitleText.setText("CRI Calculation");
	         }
	         FontFitTextView drugTitle=(FontFitTextView) findViewById(R.id.criName);
	         if (drugTitle!=null) {
	        	 	drugTitle.setText(selectedDrug.drug);
	         }
	         mSeekBar=(SeekBar) findViewById(R.id.criDoseBar);
	         mSeekBar.setOnSeekBarChangeListener(this);
	         mToggleWeight=(SegmentedRadioGroup) findViewById(R.id.crisegment_text);
	         mToggleWeight.setOnCheckedChangeListener(this);
	         
	         mDoseText=(TextView) findViewById(R.id.criDose);
	         mAmtText=(EditText) findViewById(R.id.criAmtText);
	         mAmtText.addTextChangedListener(this);
	         mVolText=(EditText) findViewById(R.id.criVolText);
	         mVolText.addTextChangedListener(this);
	         mWeightText=(EditText) findViewById(R.id.criweightText);
	         if (weight!=null) {
	        	 mWeightText.setText(weight,BufferType.EDITABLE);
	         }
	         mWeightText.addTextChangedListener(this);
	         mDoseOutText=(TextView) findViewById(R.id.criDoseOut);
	         // Enter moves focus from weight to amount, from amount to volume, and on volume hides
	         // the keyboard, so the three fields can be filled in that order.
	         OnKeyListener keyListener = new OnKeyListener() {
			     @Override 
			     public boolean onKey(View v, int keyCode, KeyEvent event) {
			         boolean handled = false;
			         if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
			        	 mAmtText.requestFocus();
			             handled = true;
			         }
			        return handled;
			   };
			};
			mWeightText.setOnKeyListener(keyListener);
			  keyListener = new OnKeyListener() {
				     @Override 
				     public boolean onKey(View v, int keyCode, KeyEvent event) {
				         boolean handled = false;
				         if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
				        	 HideSoftKeyboard(mVolText);
				             handled = true;
				         }
				        return handled;
				   };
				};
				mVolText.setOnKeyListener(keyListener);
				  keyListener = new OnKeyListener() {
					     @Override 
					     public boolean onKey(View v, int keyCode, KeyEvent event) {
					         boolean handled = false;
					         if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
					        	 mVolText.requestFocus();
					             handled = true;
					         }
					        return handled;
					   };
					};
				mAmtText.setOnKeyListener(keyListener);
			// Checking the pound button fires onCheckedChanged, which recomputes the dose and
			// saves the same flag again.
			if (weightinLb) {
				 RadioButton lbbut=(RadioButton) findViewById(R.id.cributton_two);
				 mToggleWeight.check(lbbut.getId());
			}
			 // Puts the starting dose as a 0–100 position across the CRI range, e.g. low 1, high
			 // 5, start 2 gives 100*(2-1)/(5-1) = 25.
			 float start=(float) (100.0*(selectedDrug.CRI_start-selectedDrug.CRI_low)/(selectedDrug.CRI_high-selectedDrug.CRI_low));
	         mSeekBar.setProgress((int)start);
	         // The dose text is then set straight from CRI_start, not from the truncated progress.
	         // A range under 1e-6 counts as a fixed dose and is shown with CRI_high.
	         if (selectedDrug.CRI_high-selectedDrug.CRI_low>1.0E-6) {
	        	 setTextToSF(mDoseText,selectedDrug.CRI_start,selectedDrug.CRI_sig_figs);
	         }
			else {
				setTextWithNaturalSF(mDoseText,selectedDrug.CRI_high);
			}
	         TextView doseLow=(TextView) findViewById(R.id.criDoseLow);
	         if (doseLow!=null) {
	        	 setTextWithNaturalSF(doseLow,selectedDrug.CRI_low);
	         }
	         TextView doseHigh=(TextView) findViewById(R.id.criDoseHigh);
	         if (doseHigh!=null) {
	        	 setTextWithNaturalSF(doseHigh,selectedDrug.CRI_high);
		     }
	         TextView drugRoute=(TextView) findViewById(R.id.criDoseRoute);
	         if (drugRoute!=null) {
	        	 if (selectedDrug.Route.equalsIgnoreCase("via metered dose inhaler")) {
	        		 drugRoute.setText("via MDI");
	        	 }
	        	 else {
	        		 drugRoute.setText(selectedDrug.Route);
	        	 }
	         }
	         TextView drugUnits=(TextView) findViewById(R.id.criDoseUnits);
	         if (drugUnits!=null) {
	        	 drugUnits.setText(selectedDrug.CRIunits);
	         }
	         if (selectedDrug.CRI_high-selectedDrug.CRI_low<1.0E-6) {// don't show sliding bar
	        	 mSeekBar.setVisibility(View.GONE);
	        	doseLow.setVisibility(View.GONE);
	        	doseHigh.setVisibility(View.GONE);
	         }
	         else {
	        	 // With a usable range the slider and its end labels stay, and this title label is
	        	 // hidden instead.
	        	 TextView doseTitle=(TextView)findViewById(R.id.criDoseTitle);
	        	 doseTitle.setVisibility(View.GONE);
	        	 
	         }
	         cunitsBut=(Button) findViewById(R.id.criunitsbutton);
	         rateBut=(Button) findViewById(R.id.cridoseunitsbutton);
		 	 // Mass-based drugs start the amount in mg. Unit-based drugs use 4 and hide the unit
		 	 // picker, because the stock is then in the same unit as the dose.
		 	 amtunits=2;
		 	  if (!UnitsInU()) {
		 		 TextView cUnitsLabel=(TextView) findViewById(R.id.criU);
		 		 cUnitsLabel.setVisibility(View.GONE);
		 	  }
		 	  else {
		 		  amtunits=4;
		 		  cunitsBut.setVisibility(View.GONE);
		 	  }
	         //------ get saved concentrations -------
		 	  String concentration=getStoredConcentrationForDrug(selectedDrug.id);
		 		if (concentration!=null) {
		   		  // The stored value is amount_volume_units. The saved unit is applied only to
		   		  // mass-based drugs, since unit-based ones keep 4.
		   		  String[] bits=concentration.split("_");
		   		  if (bits.length>=3) {
		   		  	if (!UnitsInU()) {
		   		  		amtunits=Integer.parseInt(bits[2]);
		   		  		switch(amtunits) {
					 		case 0:cunitsBut.setText("ng");break;
					 		case 1:cunitsBut.setText("mcg");break;
					 		case 2:cunitsBut.setText("mg");break;
					 		case 3:cunitsBut.setText("g");break;		 		
					 	}
		   		  	}
		   		  	// These setText calls fire the watchers registered above, which recompute the
		   		  	// dose and rewrite the stored string with the units read back above.
		   		  	mAmtText.setText(bits[0]);
		   		  	mVolText.setText(bits[1]);
		   		  }
		 		}
	  }
	  /**
	   * Does nothing unless the focused view is an EditText; the keyboard is dismissed through the
	   * given field's window token.
	   */
	  private void HideSoftKeyboard(EditText inp){
	      if(getCurrentFocus()!=null && getCurrentFocus() instanceof EditText){
	         InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	         imm.hideSoftInputFromWindow(inp.getWindowToken(), 0);
	      }
 	}
	/**
	 * Writes the value with the fewest decimals, from 0 to 4, that match it within 1e-6, e.g. 2.5
	 * becomes "2.5" and 3.0 becomes "3". If no precision matches, the label keeps its old text.
	 */
	private void setTextWithNaturalSF(TextView label,float value) {
		if (Math.abs(value-Math.round(value))<1.0E-6) {
			label.setText(String.format("%.0f",value));
		}
		else if (Math.abs(value-Math.round(10.0*value)/10.0)<1.0E-6){
			label.setText(String.format("%.1f",value));
		}
		else if (Math.abs(value-Math.round(100.0*value)/100.0)<1.0E-6) {
			label.setText(String.format("%.2f",value));
		}
		else if (Math.abs(value-Math.round(1000.0*value)/1000.0)<1.0E-6) {
			label.setText(String.format("%.3f",value));
		}
		else if (Math.abs(value-Math.round(10000.0*value)/10000.0)<1.0E-6) {
			label.setText(String.format("%.4f",value));
		}
	}
	/**
	 * Rounds by size against powers of ten. With sigFigs 2, 1234 is above 1000 and becomes "1200",
	 * 45 is above 10 and becomes "45", and 0.5 is above 0.1 and becomes "0.50". Anything not above
	 * 10^(sigFigs-5) gets five decimals.
	 */
	private void setTextToSF(TextView label,float value,int sigFigs) {
		if (value>Math.pow(10.0,sigFigs+1)) {
			label.setText(String.format("%d",Math.round(value/100.0f)*100));
		}
		else if (value>Math.pow(10.0,sigFigs)) {
			label.setText(String.format("%d",Math.round(value/10.0f)*10));
		}
		else if (value>Math.pow(10.0,sigFigs-1)) {
			label.setText(String.format("%.0f",value));
		}
		else if (value>Math.pow(10.0,sigFigs-2)) {
			label.setText(String.format("%.1f",value));
		}
		else if (value>Math.pow(10.0,sigFigs-3)) {
			label.setText(String.format("%.2f",value));
		}
		else if (value>Math.pow(10.0,sigFigs-4)) {
			label.setText(String.format("%.3f",value));
		}
		else if (value>Math.pow(10.0,sigFigs-5)) {
			label.setText(String.format("%.4f",value));
		}
		else {
			label.setText(String.format("%.5f",value));
		}
	}
	/**
	 * Dose units that start with U or mU mark a unit-based drug, which changes how onCreate sets
	 * up the amount unit.
	 */
	private boolean UnitsInU() {
		return (selectedDrug.CRIunits.startsWith("U") || selectedDrug.CRIunits.startsWith("mU"));
		
	}
	/**
	 * Factor that turns the dose's amount unit into mg, or into U for unit doses; the dose is
	 * divided by it. E.g. mcg gives 1000, so 2 mcg becomes 0.002 mg. ng, mcg and mg are tested
	 * before g, so a g prefix only matches a bare gram unit.
	 */
	private float UnitsConversion() {
		float conv=1.0f;
		if (selectedDrug.CRIunits.startsWith("ng")) {
			conv=1.0E6f;
		}
		else if (selectedDrug.CRIunits.startsWith("mcg")) {
			conv=1.0E3f;
		}
		else if (selectedDrug.CRIunits.startsWith("mg")) {
			conv=1.0f;
		}
		else if (selectedDrug.CRIunits.startsWith("g")) {
			conv=1.0E-3f;		
		}
		else if (selectedDrug.CRIunits.startsWith("mU")) {
			conv=1.0E3f;
		}
		// anything else (including U) stays at 1.0f
		return conv;
	}
	/**
	 * Factor that turns the dose's time base into per hour: per minute times 60, per hour 1, per
	 * 12h and per 24h a fraction. Any other ending stays at 1.
	 */
	private float TimeConversion() {
		float conv=1.0f;
		if (selectedDrug.CRIunits.endsWith("min")) {
			conv=60.0f;
		}
		else if (selectedDrug.CRIunits.endsWith("hr")) {
			conv=1.0f;
		}
		else if (selectedDrug.CRIunits.endsWith("12h")) {
			conv=1.0f/12.0f;
		}
		else if (selectedDrug.CRIunits.endsWith("24h")) {
			conv=0.041666664f;
		}
		return conv;
	}
	/**
	 * Divisor that turns the stock amount into mg: ng and mcg are divided down, g is scaled up,
	 * and mg (2) or unit stock (4) stay at 1.
	 */
	private float AmtUnitConversion() {
		float conv=1.0f;
		switch(amtunits) {
		case 0:conv=1.0E6f;break;
		case 1:conv=1.0E3f;break;
		case 3:conv=1.0E-3f;break;
		}
		return conv;
	}
	/**
	 * Computes ml of stock per hour or per minute. The total dose per time unit is dose × weight
	 * in kg, converted to mg or U. The concentration is amount in mg over volume in ml. E.g. 2
	 * mcg/kg/min, 500 kg, 10 mg in 100 ml: 2*500/1000 = 1 mg/min, times 60 = 60 mg/hr, and 60/0.1
	 * = 600 ml/hr.
	 */
	private void updateDose() {
		  int rbid=mToggleWeight.getCheckedRadioButtonId();
		  View rb=mToggleWeight.findViewById(rbid);
		  int idx=mToggleWeight.indexOfChild(rb);
		  try {
			  float conv;
		  	  // The toggle's first child is kg; any other choice is read as pounds and scaled by
		  	  // the factor below.
		  	  if (idx==0) {
		  		  conv=1.0f; // kg
		  	  }
		  	  else {
		  		  conv=0.45454547f; // lb
		  	  }
		  	 // The dose label is parsed with the default-locale NumberFormat because String.format
		  	 // wrote it in that locale. The typed fields go through Float.parseFloat.
		  	 NumberFormat format = NumberFormat.getInstance();
		  	 // Cleared first, so a rate shows only for the inputs that give it.
		  	 mDoseOutText.setText("");
		  	 Number  Dose= format.parse(mDoseText.getText().toString());
		  	  // Weight is not checked here; an empty or unparsable weight throws, is logged below,
		  	  // and the output text stays empty.
		  	  if (mDoseText.length()>0 && mAmtText.length()>0 && mVolText.length()>0 && Dose.floatValue()>0.001 && Float.parseFloat(mAmtText.getText().toString())>0.001 && Float.parseFloat(mVolText.getText().toString())>0.001) {
		  		  	float conv1=UnitsConversion();
		  		  	float timeconv=TimeConversion();
		  		  	// Despite the name, this is the whole animal's dose per the dose's time unit,
		  		  	// in mg (or U).
		  		  	float mgperkg=Dose.floatValue()*Float.parseFloat(mWeightText.getText().toString())*conv/conv1;
		  		  	float mgperml=(Float.parseFloat(mAmtText.getText().toString())/AmtUnitConversion())/Float.parseFloat(mVolText.getText().toString());
		  		  	float mgperhour=mgperkg*timeconv;
		      	  	float rateperhr=mgperhour/mgperml;
		      	  	float dose;
		      	  	if (rate==1) {
		      	  		dose=rateperhr/60.0f;
		      	  	}
		      	  	else {
		      	  		dose=rateperhr;	 
		      	  	}     	  		
		      	  	 // Rates above 100 show no decimals, rates above 10 show one, and smaller ones
		      	  	 // show two.
		      	  	 if (dose>100.0f) {
		        	   	mDoseOutText.setText(String.format("Infusion rate = %.0f",dose));
		        	 }
		        	 else if (dose>10.0f) {
		        	   	mDoseOutText.setText(String.format("Infusion rate = %.1f",dose));
		        	 }
		        	 else {
		        		mDoseOutText.setText(String.format("Infusion rate = %.2f",dose));
		        	 }
		  	  }
		  }
		  catch(Exception e) {
			  Log.i("EquineDrugs","Exception "+e.getMessage());
		  }
	  }
	  /**
	   * Opens the amount-unit picker with the current unit as its initial choice; the answer comes
	   * back in onActivityResult under UNITS_REQUEST.
	   */
	  public void UnitsClicked(View v) {
			Intent i=new Intent(v.getContext(), UnitsActivity.class);
			// get the current setting
			i.putExtra("INIT", this.amtunits);
			startActivityForResult(i,UNITS_REQUEST);
	  }
	  public void RateClicked(View v) {
			Intent i=new Intent(v.getContext(), RateActivity.class);
			// get the current setting
			i.putExtra("INIT", this.rate);
			startActivityForResult(i,RATE_REQUEST);
	  }
	  @Override
		public void onActivityResult(int requestCode,int resultCode, Intent data) {
		  		super.onActivityResult(requestCode, resultCode, data);
		  		switch(requestCode) {
		  		case UNITS_REQUEST:
			  		if (resultCode==RESULT_OK) {
			  			amtunits=data.getIntExtra("Category", 0);
			  			switch(amtunits) {
			  				case 0:cunitsBut.setText("ng");break;
			  				case 1:cunitsBut.setText("mcg");break;
			  				case 2:cunitsBut.setText("mg");break;
			  				case 3:cunitsBut.setText("g");break;
			  			}
			  			updateDose();
			  		}
			  		break;
		  		case RATE_REQUEST:
			  		if (resultCode==RESULT_OK) {
			  			rate=data.getIntExtra("Rate", 0);
			  			switch(rate) {
			  				case 0:rateBut.setText("ml/hr");break;
			  				case 1:rateBut.setText("ml/min");break;
			  			}
			  			updateDose();
			  		}
			  		break;
		  		}
		  		storeConcentrationForDrug(mAmtText.getText().toString(),mVolText.getText().toString(),amtunits,selectedDrug.id);
	  }
	@Override
	public void afterTextChanged(Editable s) {
		updateDose();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        // Maps progress back onto the CRI range, e.g. progress 25 with range 1–5 gives 2.
        float value=progress*(selectedDrug.CRI_high-selectedDrug.CRI_low)/100.0f+selectedDrug.CRI_low;
         setTextToSF(mDoseText,value,selectedDrug.CRI_sig_figs);
		updateDose();
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		  updateDose();
		  SharedPreferences settings = getPreferences(MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  int rbid=mToggleWeight.getCheckedRadioButtonId();
		  View rb=mToggleWeight.findViewById(rbid);
		  int idx=(mToggleWeight.indexOfChild(rb));
		  // Saves true only when the second toggle button (pounds) is checked.
		  editor.putBoolean(WEIGHT_PARAM,(idx==1));
		  editor.apply();
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		// Saves the current amount, volume and unit on every keystroke in any of the three fields,
		// the weight field included.
		storeConcentrationForDrug(mAmtText.getText().toString(),mVolText.getText().toString(),amtunits,selectedDrug.id);
	}
	public void storeConcentrationForDrug(String amount, String vol, int units,long drugId) {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Locale.ENGLISH keeps the unit digits ASCII so that onCreate's split and parseInt can
		// read them back.
		editor.putString(storedConcentrationKey(drugId), String.format(Locale.ENGLISH,"%s_%s_%d",amount,vol,units));
		editor.apply();
	}
	public String getStoredConcentrationForDrug(long id) {
		  SharedPreferences settings = getPreferences(MODE_PRIVATE);
		  return settings.getString(storedConcentrationKey(id), null);
	}
	public String storedConcentrationKey(long id) {
		// One preference per drug, keyed by "C" and the drug id, e.g. id 12 gives "C12".
		return String.format(Locale.ENGLISH,"C%d",id);
	}
}
