/*
 * Robolectric tests of the dose calculator (frame7View) and the infusion-rate calculator
 * (frame9View), each reached by tapping Calculate on a drug's page from a newly launched main
 * window. The tests type values and tap buttons, then read the result text after each step, since
 * the screens recompute as their fields change. They cover dose defaults and the slider, screens
 * that need only a concentration or only a weight, the rate and amount unit wheels, values kept
 * for each drug between openings, and the bolus and loading screens that chain into further
 * calculators.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.LauncherTest.openDrug;
import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private MainWindow window;

    @Before
    public void setUp() {
        pastFirstStart();
        // A new main window for each test, so every calculator is reached through a fresh drug
        // list.
        window = launch();
    }

    /**
     * Which calculator Calculate opens depends on the drug, so each helper only states the class
     * it expects.
     */
    private frame7View doseCalculator(String drug) {
        frame5View page = openDrug(window, drug);
        tap(page, "Calculate");
        return open(page, frame7View.class);
    }

    private frame9View criCalculator(String drug) {
        frame5View page = openDrug(window, drug);
        tap(page, "Calculate");
        return open(page, frame9View.class);
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void infuse(frame9View cri, String weight, String amount, String volume) {
        type(cri, R.id.criweightText, weight);
        type(cri, R.id.criAmtText, amount);
        type(cri, R.id.criVolText, volume);
    }

    @Test
    public void doseCalculatorGivesTheDoseAndRemembersConcentrationAndPounds() {
        frame7View calc = doseCalculator("Ketamine");
        assertEquals("Dose", text(calc, R.id.myTitle));
        assertEquals("2.0", text(calc, R.id.Dose));
        assertEquals("2", text(calc, R.id.DoseLow));
        assertEquals("2.2", text(calc, R.id.DoseHigh));
        type(calc, R.id.drugText, "10");
        type(calc, R.id.weightText, "500");
        tap(calc, "lb");
        // 500 lb is 500 / 2.2 = 227.27 kg; 227.27 × 2.0 / 10 = 45.45 ml.
        assertEquals("DOSE = 45.45 ml", text(calc, R.id.DoseOut));
        back(calc);

        calc = doseCalculator("Ketamine");
        // Reopening the same drug brings back its concentration and the lb choice, but the weight
        // must be typed again.
        assertEquals("10", text(calc, R.id.drugText));
        assertTrue(((RadioButton) calc.findViewById(R.id.button_two)).isChecked());
        type(calc, R.id.weightText, "500");
        assertEquals("DOSE = 45.45 ml", text(calc, R.id.DoseOut));
        tap(calc, "kg");
        // In kg: 500 × 2.0 / 10 = 100.00 ml.
        assertEquals("DOSE = 100.00 ml", text(calc, R.id.DoseOut));
    }

    @Test
    public void sliderSetsTheDoseToItsSignificantFigures() {
        frame7View calc = doseCalculator("Acepromazine");
        assertEquals("0.030", text(calc, R.id.Dose));
        assertEquals("0.02", text(calc, R.id.DoseLow));
        assertEquals("0.05", text(calc, R.id.DoseHigh));
        ((SeekBar) calc.findViewById(R.id.DoseBar)).setProgress(50);
        // Progress 50 lands midway between 0.02 and 0.05, shown to three decimals like the default
        // 0.030.
        assertEquals("0.035", text(calc, R.id.Dose));
        type(calc, R.id.drugText, "10");
        type(calc, R.id.weightText, "400");
        // 0.035 × 400 / 10 = 1.40 ml.
        assertEquals("DOSE = 1.40 ml", text(calc, R.id.DoseOut));
    }

    @Test
    public void concentrationOnlyAndWeightOnlyCalculators() {
        frame7View calc = doseCalculator("Oxytocin");
        // The weight field is INVISIBLE and keeps its space, while a weight-only drug's
        // concentration field below is GONE.
        assertEquals(View.INVISIBLE, calc.findViewById(R.id.weightText).getVisibility());
        type(calc, R.id.drugText, "5");
        assertEquals("DOSE = 2.00 ml", text(calc, R.id.DoseOut));
        back(calc);

        calc = doseCalculator("Gentamicin");
        assertEquals(View.GONE, calc.findViewById(R.id.drugText).getVisibility());
        // A fixed dose shows no slider.
        assertEquals(View.GONE, calc.findViewById(R.id.DoseBar).getVisibility());
        assertEquals("6.6", text(calc, R.id.Dose));
        type(calc, R.id.weightText, "500");
        // With no concentration the result is an amount: 6.6 × 500 = 3300 mg.
        assertEquals("DOSE = 3300.00 mg", text(calc, R.id.DoseOut));
    }

    @Test
    public void infusionRateInMlPerHourOrMinuteAndChosenAmountUnits() {
        frame9View cri = criCalculator("Lidocaine");
        assertEquals("CRI Calculation", text(cri, R.id.myTitle));
        assertEquals("2.0", text(cri, R.id.criDose));
        infuse(cri, "500", "100", "50");
        // 100 in 50 ml is 2 per ml, and 2.0 × 500 / 2 = 500 per hour.
        assertEquals("Infusion rate = 500", text(cri, R.id.criDoseOut));

        tap(cri, "ml/hr");
        RateActivity rates = open(cri, RateActivity.class);
        ((WheelView) rates.findViewById(R.id.ratewheel)).setCurrentItem(1);
        tap(rates, "Done");
        closed(rates);
        // 500 / 60 = 8.33 per minute, and the button now reads ml/min.
        assertEquals("Infusion rate = 8.33", text(cri, R.id.criDoseOut));
        assertEquals("ml/min", text(cri, R.id.cridoseunitsbutton));

        tap(cri, "mg");
        UnitsActivity units = open(cri, UnitsActivity.class);
        WheelView wheel = units.findViewById(R.id.unitswheel);
        // The amount wheel opens on item 2, the current mg.
        assertEquals(2, wheel.getCurrentItem());
        wheel.setCurrentItem(1);
        tap(units, "Done");
        closed(units);
        // Item 1 is mcg, so the same 100 is 1000 times weaker and the rate becomes 8333.
        assertEquals("Infusion rate = 8333", text(cri, R.id.criDoseOut));
        back(cri);

        // The concentration and its units are kept for the drug.
        cri = criCalculator("Lidocaine");
        assertEquals("100", text(cri, R.id.criAmtText));
        assertEquals("50", text(cri, R.id.criVolText));
        assertEquals("mcg", text(cri, R.id.criunitsbutton));
    }

    @Test
    public void infusionConvertsDoseUnitsAndTime() {
        frame9View cri = criCalculator("Dobutamine");
        tap(cri, "mg");
        UnitsActivity units = open(cri, UnitsActivity.class);
        ((WheelView) units.findViewById(R.id.unitswheel)).setCurrentItem(3);
        tap(units, "Done");
        closed(units);
        infuse(cri, "500", "0.25", "500");
        // The amount is 0.25 g in 500 ml.
        assertEquals("Infusion rate = 120", text(cri, R.id.criDoseOut));
        back(cri);
        // Only looking at the screen keeps the chosen units.
        back(criCalculator("Dobutamine"));
        cri = criCalculator("Dobutamine");
        assertEquals("g", text(cri, R.id.criunitsbutton));
        type(cri, R.id.criweightText, "500");
        // Only the weight is typed again; the kept amount, volume and units give the same 120.
        assertEquals("Infusion rate = 120", text(cri, R.id.criDoseOut));
        back(cri);

        cri = criCalculator("Insulin");
        assertEquals("0.050", text(cri, R.id.criDose));
        assertEquals(View.GONE, cri.findViewById(R.id.criunitsbutton).getVisibility());
        infuse(cri, "500", "100", "100");
        // 100 in 100 ml is 1 per ml, so 0.050 × 500 / 1 = 25.0.
        assertEquals("Infusion rate = 25.0", text(cri, R.id.criDoseOut));
    }

    @Test
    public void bolusOpensTheInfusionAndLoadingDoseReopensInInfusionMode() {
        frame7View calc = doseCalculator("Butorphanol");
        assertEquals("Bolus", text(calc, R.id.myTitle));
        assertEquals("Give slowly IV", text(calc, R.id.DoseBolus));
        type(calc, R.id.weightText, "450");
        // The title bar's button is tall enough to show its word.
        TextView criButton = calc.findViewById(R.id.cributton);
        // The button's text area must be at least one line high.
        assertTrue(criButton.getHeight() - criButton.getCompoundPaddingTop() - criButton.getCompoundPaddingBottom()
                >= criButton.getLineHeight());
        tap(calc, "CRI");
        frame9View cri = open(calc, frame9View.class);
        // The weight typed on the bolus screen is carried into the infusion calculator.
        assertEquals("450", text(cri, R.id.criweightText));
        assertEquals("mcg/kg/hr", text(cri, R.id.criDoseUnits));
        back(cri);
        back(calc);

        calc = doseCalculator("Detomidine");
        assertEquals("Loading", text(calc, R.id.myTitle));
        assertEquals("mg/kg", text(calc, R.id.DoseUnits));
        type(calc, R.id.drugText, "10");
        type(calc, R.id.weightText, "450");
        // On the loading screen, Dose opens a maintenance dose calculator with the same
        // concentration and weight.
        tap(calc, "Dose");
        frame7View maintenance = open(calc, frame7View.class);
        assertEquals("Dose", text(maintenance, R.id.myTitle));
        assertEquals("mg/kg", text(maintenance, R.id.DoseUnits));
        assertEquals("0.008", text(maintenance, R.id.Dose));
        // 0.008 × 450 = 3.6 mg, and 3.6 / 10 = 0.36 ml.
        assertEquals("DOSE = 0.36 ml", text(maintenance, R.id.DoseOut));
    }
}
