/*
 * Opens the bundled drug database read-only and turns its rows into Drug objects and a sorted list
 * of group names. The constructor first has DataBaseHelper copy the file on first run, then opens
 * it. This lets every query method use the database straight away.
 */
package com.britetia.equinedrugs;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrugDataSource {
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;

    public DrugDataSource(Context context) {
        dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        }
        catch(IOException ioe) {
            // An IOException while copying becomes an unchecked Error, so a failed first-run copy
            // stops the caller rather than leaving a source with no database.
            throw new Error("Unable to create database");
        }
        try {
            database = dbHelper.openDataBase();
        }catch(SQLException sqle){
            throw sqle;
        }
    }

    public void open() throws SQLException {
        // Replaces the handle opened in the constructor; call this after close before querying
        // again.
        database = dbHelper.openDataBase();
    }
    public void close() {
        // Closes the helper, which also closes the database it last opened.
        dbHelper.close();
    }
    public List<Drug> getAllDrugs() {
        List<Drug> druglist = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT pk, Drug, DrugGroup,DrugGroup2,TradeNames, Dose, DoseUnits, Route, Frequency, DoseLow, DoseHigh, SliderStart, SliderSigFig, drugunit, UsualConcUnits,Frame7,Notes,Competition,Pregnancy,Reference,URL,bolusTime,CRIlow,CRIhigh,CRIunits,CRIstart,CRIsigFig FROM drugs",null);
        // On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop
        // adds nothing and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug drug = cursorToDrug(cursor);
            druglist.add(drug);
            cursor.moveToNext();
        }
        cursor.close();
        return druglist;
    }
    public ArrayList<String> getAllCategories() {
        ArrayList<String> categorylist = new ArrayList<>();
        // DISTINCT with ORDER BY gives each group name once, sorted the way SQLite compares text.
        Cursor cursor = database.rawQuery("select distinct DrugGroup from drugs order by DrugGroup",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            categorylist.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return categorylist;
    }
    private Drug cursorToDrug(Cursor cursor) {
        Drug drug = new Drug();
        drug.setDrug(cursor);
        return drug;
    }
}
