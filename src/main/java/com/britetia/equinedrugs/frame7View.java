/*
 * Calculates a drug amount from a slider dose, a concentration and a body weight, and shows it as
 * "DOSE = …". onCreate reads the Drug and the "uCRI", "Conc" and "Weight" extras. It then picks
 * one of two sets of drug fields: the CRI range, units and significant figures when uCRI is true,
 * and the plain dose fields otherwise. The seek bar maps progress 0–100 linearly onto that range.
 * Slider moves, text edits and the kg/lb toggle all end in updateDose, which clears the output and
 * recomputes it. Activity preferences keep the lb choice and the last concentration typed for each
 * drug and mode.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class frame7View extends Activity implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, TextWatcher {
	
	private Drug selectedDrug;
	private TextView mDoseText;
	private TextView mDoseOutText;
	private EditText mConcText;
	private EditText mWeightText;
	private SeekBar mSeekBar;
	private SegmentedRadioGroup mToggleWeight;
	private boolean useCRI;
	/**
	 * Preference key for a boolean that is true when the second segment, lb, was last selected.
	 */
	private static final String WEIGHT_PARAM = "WeightInLb";

	/**
	 * Opens frame9View with the concentration and weight text typed here, so that screen starts
	 * from the same inputs.
	 */
	View.OnClickListener CRIClickHandler = new View.OnClickListener() {
	    public void onClick(View v) {
	        Intent i = new Intent(v.getContext(), frame9View.class);
        	i.putExtra("drug", selectedDrug);
        	i.putExtra("Conc", mConcText.getText().toString() );
        	i.putExtra("Weight", mWeightText.getText().toString() );
        	startActivity(i);
	    }
	};
	
	/**
	 * Reopens this activity in CRI mode with the current concentration and weight. It is wired
	 * only when calcdose is 4 and this instance is not already in CRI mode.
	 */
	View.OnClickListener DoseClickHandler = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Intent i = new Intent(v.getContext(), frame7View.class);
	    	i.putExtra("drug", selectedDrug);
	    	i.putExtra("uCRI", true);
	    	i.putExtra("Conc", mConcText.getText().toString() );
	    	i.putExtra("Weight", mWeightText.getText().toString() );
	    	startActivity(i);
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
    	Intent i = getIntent();
    	selectedDrug = i.getParcelableExtra("drug");
        // length() is called on initialConc below, so it must not be null; the launchers shown
        // here send "" when there is nothing to carry over.
        useCRI = i.getBooleanExtra("uCRI", false);
        String initialConc = i.getStringExtra("Conc");
        String initialWeight = i.getStringExtra("Weight");

        
		setContentView(R.layout.frame7);
		
		if (customTitleSupported) {
			// calcdose 2 gets a title button to frame9View. calcdose 4 outside CRI mode gets the
			// same button relabelled "Dose" to reopen in CRI mode. Every other case gets the plain
			// title bar.
			if (selectedDrug.calcdose == 2) {
	            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_cri);
	            Button b = (Button) findViewById(R.id.cributton);
	            b.setOnClickListener(CRIClickHandler);

	        } else if (selectedDrug.calcdose == 4 && useCRI == false) {
	        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_cri);
	            Button b = (Button) findViewById(R.id.cributton);
	            b.setText("Dose");
	            b.setOnClickListener(DoseClickHandler);
	        
	        } else {
	        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	        }
		}
    	
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Private activity preferences hold both the lb choice and the stored concentrations.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        boolean weightinLb = settings.getBoolean(WEIGHT_PARAM, false);

        
        mSeekBar = (SeekBar) findViewById(R.id.DoseBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        mDoseText = (TextView) findViewById(R.id.Dose);
        
        mConcText = (EditText) findViewById(R.id.drugText);
        
        // A passed-in concentration wins. Otherwise the last value stored for this drug and mode
        // is restored, and with none stored the field keeps its layout text.
        if ( initialConc.length() > 0 ) {
 		   //set the text in the EditText control
        	mConcText.setText(initialConc.toCharArray(), 0, initialConc.length());
 		} else {
 			String storedConc = getStoredConcentrationForDrug(selectedDrug.id, useCRI);
 			if (storedConc != null)
 				mConcText.setText(storedConc);
 		}
        
        // The listener is attached after the initial text is set, so filling the field neither
        // stores it again nor runs updateDose before mDoseOutText and mToggleWeight are looked up.
        mConcText.addTextChangedListener(this);
        
        mWeightText = (EditText) findViewById(R.id.weightText);
        mWeightText.setText(initialWeight, TextView.BufferType.EDITABLE); 
        
        mWeightText.addTextChangedListener(this);
        mWeightText.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		
                // Enter on key-down hides the keyboard and consumes the key; other keys pass
                // through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
        			HideSoftKeyboard(mWeightText);
                        return true;
                    }      
                return false;
        	}
        });
        
        mDoseOutText = (TextView) findViewById(R.id.DoseOut);
        
        mToggleWeight = (SegmentedRadioGroup) findViewById(R.id.segment_text);
        mToggleWeight.setOnCheckedChangeListener(this);
        
        // If this check changes the selection, onCheckedChanged runs and calls updateDose, which
        // is why the output view and toggle are found first.
        if (weightinLb) {
        	RadioButton lbbut = (RadioButton) findViewById(R.id.button_two);
        	mToggleWeight.check(lbbut.getId());
        } 
        
        
        // find SeekBar progress that corresponds to the dose calculated from dose_low, dose_high, and slider_start
        
        float start;
        
        if (useCRI) {
        	// Maps the start dose onto 0–99.9. Example: dose_low 1, dose_high 3 and slider_start 2
        	// give 99.9 × 1 / 2 = 49.95, truncated to progress 49. When high equals low this is
        	// 0/0, or NaN, which the int cast turns into 0; that case hides the bar below.
        	start = (float) (99.9 * (selectedDrug.CRI_start - selectedDrug.CRI_low) / (selectedDrug.CRI_high - selectedDrug.CRI_low));

        } else {
        	start = (float) (99.9 *(selectedDrug.slider_start - selectedDrug.dose_low) / (selectedDrug.dose_high - selectedDrug.dose_low));

        }
        
        // setProgress may call onProgressChanged, which writes a value rebuilt from the truncated
        // progress (1.98 in the example above). The text is therefore set again just after from
        // the exact start value.
        mSeekBar.setProgress( (int) start );
        
        if (useCRI)  {
        	// A range under 0.000001 means a single fixed dose, shown with natural decimals
        	// instead of significant-figure rounding.
        	if (selectedDrug.CRI_high - selectedDrug.CRI_low > 0.000001)  {
        		setTextToSF(mDoseText,selectedDrug.CRI_start,selectedDrug.CRI_sig_figs);
        	} else {
        		setTextWithNaturalSF(mDoseText,selectedDrug.CRI_high);
        	}
        } else {
            if (selectedDrug.dose_high - selectedDrug.dose_low > 0.000001) {
            	setTextToSF(mDoseText,selectedDrug.slider_start,selectedDrug.slider_sig_figs);
            } else {
        		setTextWithNaturalSF(mDoseText,selectedDrug.dose_high);
        	}
        }

    	TextView myTitleText = (TextView) findViewById(R.id.myTitle);
    	if (myTitleText != null) {
    		
    		// calcdose 4 shows "Loading" outside CRI mode and "Dose" in it; calcdose 2 shows
    		// "Bolus"; every other value shows "Dose".
    		if (selectedDrug.calcdose == 4) {
    			if (useCRI) {
    				myTitleText.setText("Dose");
    			} else {
    				myTitleText.setText("Loading");
    			}
    		} else if (selectedDrug.calcdose == 2) {
    			myTitleText.setText("Bolus");
    		} else {
    			myTitleText.setText("Dose");
    		}
    	}

    	FontFitTextView drugTitle = (FontFitTextView) findViewById(R.id.Name);
    	if (drugTitle != null) {
    		drugTitle.setText(selectedDrug.drug);
    	}
    	
    	TextView drugRoute = (TextView) findViewById(R.id.DoseRoute);
    	if (drugRoute != null) {
    		drugRoute.setText(selectedDrug.Route);
    	}
    	
    	TextView drugBolus = (TextView) findViewById(R.id.DoseBolus);
    	if (drugBolus != null) {
    		drugBolus.setText(selectedDrug.bolusTime);
    	}
    	
    	TextView drugUnits = (TextView) findViewById(R.id.DoseUnits);
    	if (drugUnits != null) {
    		if (useCRI) {
    		    drugUnits.setText(selectedDrug.CRIunits);
    		} else {
    			drugUnits.setText(selectedDrug.doseUnits);
    		}
    	}
    	

    	TextView doseLow = (TextView) findViewById(R.id.DoseLow);
    	if (doseLow != null) {
    		if (useCRI) {
    			setTextWithNaturalSF(doseLow,selectedDrug.CRI_low); 
    		} else {
    			setTextWithNaturalSF(doseLow,selectedDrug.dose_low); }
    	}

    	TextView doseHigh = (TextView) findViewById(R.id.DoseHigh);
    	if (doseHigh != null) {
    		if (useCRI) {
    			setTextWithNaturalSF(doseHigh,selectedDrug.CRI_high); 
    		} else {
    			setTextWithNaturalSF(doseHigh,selectedDrug.dose_high);
    		}
    	}
    	
		// If dose_high and/or CRI_high equal dose low we should remove a lot of the controls
		if ( (!useCRI && selectedDrug.dose_high - selectedDrug.dose_low < 0.000001) ||
			 (useCRI  && selectedDrug.CRI_high - selectedDrug.CRI_low <0.000001)) {
			mSeekBar.setVisibility(View.GONE);
			doseLow.setVisibility(View.GONE);
			doseHigh.setVisibility(View.GONE);
		} else {
			// Exactly one arrangement is visible: the slider with its low and high labels, or the
			// DoseTitle view.
			TextView doseTitle = (TextView) findViewById(R.id.DoseTitle);
	    	doseTitle.setVisibility(View.GONE);
		}
    	
    	TextView concUnits = (TextView) findViewById(R.id.ConcUnits);
    	if (concUnits != null) {
    		concUnits.setText(selectedDrug.UsualConcentrationUnits);
    	}
    	
    	// Special handling for dose calculators
    	
    	if (selectedDrug.calcdose == 6) {
    		// uses only weight, not concentration.
    		TextView concTitle = (TextView) findViewById(R.id.ConcTitle);
    		concTitle.setVisibility(View.GONE);
    		mConcText.setVisibility(View.GONE);
    		concUnits.setVisibility(View.GONE);
    		View separator = findViewById(R.id.separator3);
    		separator.setVisibility(View.INVISIBLE);
    		
    	}
    	
    	if (selectedDrug.calcdose == 5) {
    		// uses no weight, just concentration
    		TextView weightTitle = (TextView) findViewById(R.id.WeightTitle);
    		weightTitle.setVisibility(View.INVISIBLE);
    		mWeightText.setVisibility(View.INVISIBLE);
    		mToggleWeight.setVisibility(View.INVISIBLE);
    		View separator = findViewById(R.id.separator4);
    		separator.setVisibility(View.INVISIBLE);
    	}
    	
        // Computes once with all initial values in place, since none of the listeners may have
        // fired yet.
        updateDose();

    }
    
	
	/**
	 * Acts only while an EditText has focus, and takes the window token from inp rather than from
	 * the focused view.
	 */
	private void HideSoftKeyboard(EditText inp)
	{
		if(getCurrentFocus()!=null && getCurrentFocus() instanceof EditText){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inp.getWindowToken(), 0);
		}
	}
    
    /**
     * Tries 0 to 4 decimals and uses the first that reproduces the value within 0.000001: 3 gives
     * "3", 2.5 gives "2.5" and 0.125 gives "0.125". A value needing more than 4 decimals matches
     * no branch, and the label keeps its previous text.
     */
    private void setTextWithNaturalSF(TextView label, float value) {
    	
    	// Removes trailing zeroes (up to 4)
    	// Shows max 4 decimal places
    	
    	if(Math.abs(value-Math.round(value)) < 0.000001) {
    		label.setText(String.format("%.0f",value));
    	} else {
		 if (Math.abs(value-(Math.round(value*10.0)/10.0)) < 0.000001) {
    		label.setText(String.format("%.1f",value));
		 } else {
			 if (Math.abs(value-(Math.round(value*100.0)/100.0)) < 0.000001) {
	    		label.setText(String.format("%.2f",value));
			 } else {
				 if (Math.abs(value-(Math.round(value*1000.0)/1000.0)) < 0.000001) {
		    		label.setText(String.format("%.3f",value));
				 } else {
		    		if (Math.abs(value-(Math.round(value*10000.0)/10000.0)) < 0.000001) {
		    			label.setText(String.format("%.4f",value));
		    		}
				 }
			 }
		}
    	} 
    }
    
	/**
	 * Picks the rounding by comparing the value with powers of ten offset by SF. With SF 2: above
	 * 1000 it rounds to hundreds (1549 gives "1500"), above 100 to tens (154 gives "150"), and
	 * above 10 it truncates to an integer (15.7 gives "15"). Above 1 it shows one decimal (5 gives
	 * "5.0"), then one more decimal per lower decade, reaching five at or below 0.001. The
	 * comparisons are strict, so exactly 100 takes the integer branch.
	 */
	private void setTextToSF (TextView label, float value, int SF) {
		  
		   if (value > (Math.pow(10,SF+1))) {
		    label.setText(String.format("%d",100*Math.round(value/100) ));
		   } else {
		    if (value > (Math.pow(10,SF))) {
		     label.setText(String.format("%d",10*Math.round(value/10)));
		    } else {
		     if (value > (Math.pow(10,(SF-1)))) {
		      label.setText(String.format("%d",(int) value));
		     } else {
		      if (value > (Math.pow(10,SF-2))) {
		       label.setText(String.format("%.1f",value));
		      } else {
		       if (value > (Math.pow(10,SF-3))) {
		        label.setText(String.format("%.2f",value));
		       } else {
		        if (value > (Math.pow(10,SF-4))) {
		         label.setText(String.format("%.3f",value));
		        } else {
		         if (value > (Math.pow(10,SF-5))) {
		          label.setText(String.format("%.4f",value));
		         } else {
		          label.setText(String.format("%.5f",value));
		         }
		        }
		       }
		      }
		     }
		    }
		   }

	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		float value;
		
		if (useCRI) {
			// The float product keeps /100 from being integer division. With low 1 and high 3,
			// progress 49 gives 2 × 49 / 100 + 1 = 1.98, and progress 100 gives 3.
			value = (selectedDrug.CRI_high-selectedDrug.CRI_low)*progress/100+selectedDrug.CRI_low;
		} else {
			value = (selectedDrug.dose_high-selectedDrug.dose_low)*progress/100+selectedDrug.dose_low;
		}
		
		if (useCRI) {
			setTextToSF(mDoseText,value, selectedDrug.CRI_sig_figs);
		} else {
			setTextToSF(mDoseText,value, selectedDrug.slider_sig_figs);
		}
		
		updateDose();
	}
	
	
	/**
	 * No action is needed here because each change is handled in onProgressChanged.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}

	private void updateDose() {
		
		int idx, rbid;
		float conv;
		
		rbid = mToggleWeight.getCheckedRadioButtonId();
		View rb = mToggleWeight.findViewById(rbid);
		// The unit follows the checked button's position in the group, not its id: position 0 is
		// kg, and any other position is treated as lb.
		idx = mToggleWeight.indexOfChild(rb);
		
		if (idx == 0) {
			// kg
			conv = 1;
		} else {
			// lb to kg
			conv = (float) 0.45454545;
		}

		// Cleared first, so a dose shows only for the inputs that give it.
		mDoseOutText.setText("");
		// calcdose 6 multiplies weight by conversion by dose and ignores concentration: 1100 lb at
		// dose 2 gives 500 × 2, or "DOSE = 1000.00 …". This branch formats with the default
		// locale, while the other two use Locale.ENGLISH.
		if (selectedDrug.calcdose == 6 ) {
			
			// Special calculation using only weight and dose
			
			try {
			   NumberFormat format = NumberFormat.getInstance();
			   // Dose text is parsed with the device locale, matching setTextToSF, which formats
			   // with the default locale. Weight and concentration go through Float.parseFloat.
			   // Any parse failure is caught and leaves the output empty.
			   Number Dose = format.parse(mDoseText.getText().toString());
			   
			   // An empty dose field makes format.parse throw before these checks; the catch then
			   // leaves the output blank.
			   if ((mDoseText.length() > 0) && (mWeightText.length() > 0) && (Dose.floatValue() > 0.001) &&
						 (Float.parseFloat(mWeightText.getText().toString()) > 0.001)) {
					float dose = Float.parseFloat(mWeightText.getText().toString()) * conv * Dose.floatValue() ;
				
					mDoseOutText.setText(String.format("DOSE = %.2f %s", dose, selectedDrug.DrugUnits));	
				}
			
			} catch (Exception e) {
				Log.i("EquineDrugs","Exception 1 "+e.getMessage());
			}
			 
		} else if (selectedDrug.calcdose == 5 ) {
			
			// Special calculation requiring only concentration and dose
			
			try {
			   NumberFormat format = NumberFormat.getInstance();
			   Number Dose = format.parse(mDoseText.getText().toString());
			   
			   if ((mDoseText.length() > 0) && (mConcText.length() > 0) && (Dose.floatValue() > 0.001) && 
					(Float.parseFloat(mConcText.getText().toString()) > 0.001)) {
				   // calcdose 5 divides dose by concentration with no weight: dose 50 at
				   // concentration 25 gives "DOSE = 2.00 …".
				   float dose = Dose.floatValue() / Float.parseFloat(mConcText.getText().toString());
				  
				   mDoseOutText.setText(String.format(Locale.ENGLISH,"DOSE = %.2f %s", dose, selectedDrug.DrugUnits));	
				}
			 
			} catch (Exception e) {
				Log.i("EquineDrugs","Exception 2" +e.getMessage());
			}

			
 		
		} else {
		
			try {
				NumberFormat format = NumberFormat.getInstance();
				Number Dose = format.parse(mDoseText.getText().toString());

				if ((mDoseText.length() > 0) && (mConcText.length() > 0) && (mWeightText.length() > 0) &&
				 (Dose.floatValue() > 0.001) && (Float.parseFloat(mConcText.getText().toString()) > 0.001)) {
					// The general case is kg weight × dose / concentration: 1100 lb (500 kg) at
					// dose 2 and concentration 100 gives 10, or "DOSE = 10.00 …". An empty or
					// non-numeric weight throws in parseFloat and is caught, leaving the output
					// blank.
					float dose = Float.parseFloat(mWeightText.getText().toString()) * conv * Dose.floatValue()
							/ Float.parseFloat(mConcText.getText().toString());
					mDoseOutText.setText(String.format(Locale.ENGLISH,"DOSE = %.2f %s", dose, selectedDrug.DrugUnits));
				}
			} catch (Exception e) {
					Log.i("EquineDrugs","Exception 3" +e.getMessage());
			}
		}
	}
	
	/**
	 * Runs for both edit fields, so every edit also re-saves the current concentration under this
	 * drug and mode's key. An empty field is not saved, which keeps the earlier stored value.
	 */
	public void afterTextChanged(Editable s) {
		// Store concentrations for later reuse.
		if (mConcText.length() > 0) {
		   storeConcentrationForDrug(mConcText.getText().toString(),selectedDrug.id, useCRI);
		}
		updateDose();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// not implemented
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// not implemented
		
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateDose();
	    
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		int rbid = mToggleWeight.getCheckedRadioButtonId();
		View rb = mToggleWeight.findViewById(rbid);
		// Recomputes with the new unit, then saves whether the second segment, lb, is selected;
		// apply() writes in the background.
		editor.putBoolean(WEIGHT_PARAM, (mToggleWeight.indexOfChild(rb) == 1));

		
		editor.apply();
	}
	
	public void storeConcentrationForDrug(String concentration, long drugId, Boolean cri) {
	    
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString(storedConcentrationKey(drugId, cri), concentration);
		
		editor.apply();
	}
	
	public String getStoredConcentrationForDrug(long drugId, Boolean cri) {
	    
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	return settings.getString(storedConcentrationKey(drugId, cri), null);
		
	}
	
	public String storedConcentrationKey(long drugId, Boolean cri) {
		// Builds "A" plus the drug id in CRI mode and "B" plus the id otherwise, so drug 42 gives
		// "A42" and "B42" and the two modes keep separate concentrations. Locale.ENGLISH keeps the
		// digits ASCII whatever the device locale.
		return String.format(Locale.ENGLISH, "%s%d", (cri ? "A" : "B"), drugId);
	}
}
