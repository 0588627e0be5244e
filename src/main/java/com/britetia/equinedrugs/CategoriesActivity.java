/*
 * Lets the user pick one category name from a wheel and hands the choice back to the caller as an
 * activity result. The names come in the "categories" string-list extra. Done returns the chosen
 * position, while All Drugs returns a cancel with no position.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CategoriesActivity extends Activity {

    public static final String PUBLIC_STRING_IDENTIFIER = "Category";

    private ArrayList<String> categories;
    private WheelView category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.categories_layout);


        Intent intent = getIntent();
        categories = intent.getStringArrayListExtra("categories");

        category = (WheelView)findViewById(R.id.city);
        category.setVisibleItems(7);
        updateCategories(category,categories,1);
    }

    public void DoneClicked(View v) {
        Intent returnIntent = new Intent();
        // The result is the wheel position, not the name, so the caller must index into the same
        // list it sent.
        returnIntent.putExtra(PUBLIC_STRING_IDENTIFIER,category.getCurrentItem());
        setResult(RESULT_OK,returnIntent);
        finish();
    }
    public void AllDrugsClicked(View v) {
        Intent returnIntent = new Intent();
        // RESULT_CANCELED with no extra signals that no category was chosen.
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }
    private void updateCategories(WheelView wheel, ArrayList<String> categories, int index) {
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this, categories);
        adapter.setTextSize(20);
        wheel.setViewAdapter(adapter);
        // Starts the wheel on position 1, the second name in the list.
        wheel.setCurrentItem(1);
    }
}
