/*
 * Holds one drug record, filled either from a database row by column position or from a Parcel so
 * it can travel between activities in an Intent. Reading and writing the Parcel follow one fixed
 * field order. ButtonCount derives how many buttons the record needs from its dose-calculation
 * value and its two optional note strings.
 */
package com.britetia.equinedrugs;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Drug implements Parcelable {
    public long id;
    /**
     * hydrated, dirty and inSearch are never set by this class; they only travel through the
     * Parcel.
     */
    boolean hydrated;
    boolean dirty;
    boolean inSearch;
    String drug;
    String group;
    String group2;
    String tradenames;
    String dose;
    String doseUnits;
    String Route;
    String Frequency;
    String Reference;
    String Notes;
    String URLText;
    String DrugUnits;
    String UsualConcentrationUnits;
    String bolusTime;
    String CRIunits;
    String userNotes;
    boolean userNotesExist;
    float dose_low;
    float dose_high;
    float slider_start;
    int slider_sig_figs;
    float CRI_low;
    float CRI_high;
    float CRI_start;
    /**
     * Read from the Frame7 column; any value above 0 adds one to ButtonCount.
     */
    int calcdose;
    int CRI_sig_figs;
    String pregnancyNotes;
    String competitionNotes;

    /**
     * Column indexes 0 to 26 follow the SELECT list in DrugDataSource.getAllDrugs, so reordering
     * or adding a column there shifts every field after it here.
     */
    public void setDrug(Cursor cursor) {
        id = cursor.getLong(0);
        drug = cursor.getString(1);
        group = cursor.getString(2);
        group2 = cursor.getString(3);
        tradenames = cursor.getString(4);
        dose = cursor.getString(5);
        doseUnits = cursor.getString(6);
        Route = cursor.getString(7);
        Frequency = cursor.getString(8);
        dose_low = cursor.getFloat(9);
        dose_high = cursor.getFloat(10);
        slider_start = cursor.getFloat(11);
        slider_sig_figs = cursor.getInt(12);
        DrugUnits = cursor.getString(13);
        UsualConcentrationUnits = cursor.getString(14);
        calcdose = cursor.getInt(15);
        Notes = cursor.getString(16);
        competitionNotes = cursor.getString(17);
        pregnancyNotes = cursor.getString(18);
        Reference = cursor.getString(19);
        URLText = cursor.getString(20);
        bolusTime = cursor.getString(21);
        CRI_low = cursor.getFloat(22);
        CRI_high = cursor.getFloat(23);
        CRIunits = cursor.getString(24);
        CRI_start = cursor.getFloat(25);
        CRI_sig_figs = cursor.getInt(26);}

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Marks that user notes exist even when value is empty, so the flag, not the string length,
     * records that notes were set.
     */
    public void setNotes(String value) {
        userNotes = value;
        userNotesExist = true;
    }

    public Drug() {
    }

    public int ButtonCount() {
        // Starts at 1 as a base. For example, calcdose 2 with pregnancy notes "x" and empty
        // competition notes gives 1 + 1 + 1 = 3.
        int count = 1;
        if (calcdose > 0)
            count++;
        if (pregnancyNotes.length() > 0)
            count++;
        if (competitionNotes.length() > 0)
            count++;
        return count;
    }

    public static final Parcelable.Creator<Drug> CREATOR
            = new Parcelable.Creator<Drug>() {
        public Drug createFromParcel(Parcel in) {
            return new Drug(in);
        }

        public Drug[] newArray(int size) {
            return new Drug[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added to one must be
     * added at the same place in the other, or every later value lands in the wrong field.
     */
    public Drug(Parcel in) {
        id = in.readLong();
        // Booleans are carried as ints, and any non-zero value is read as true.
        hydrated = (in.readInt() != 0);
        dirty = (in.readInt() != 0);
        inSearch = (in.readInt() != 0);
        drug = in.readString();
        group = in.readString();
        tradenames = in.readString();
        dose = in.readString();
        dose_low = in.readFloat();
        dose_high = in.readFloat();
        slider_start = in.readFloat();
        slider_sig_figs = in.readInt();
        doseUnits = in.readString();
        Route = in.readString();
        Frequency = in.readString();
        Notes = in.readString();
        UsualConcentrationUnits = in.readString();
        DrugUnits = in.readString();
        Reference = in.readString();
        URLText = in.readString();
        bolusTime = in.readString();
        userNotes = in.readString();
        userNotesExist = in.readInt() != 0;
        CRI_low = in.readFloat();
        CRI_high = in.readFloat();
        CRI_start = in.readFloat();
        CRIunits = in.readString();
        calcdose = in.readInt();
        CRI_sig_figs = in.readInt();
        pregnancyNotes = in.readString();
        competitionNotes = in.readString();

    }

    @Override
    public void writeToParcel(Parcel out, int dest) {
        out.writeLong(id);
        out.writeInt(hydrated ? 1 : 0);
        out.writeInt(dirty ? 1 : 0);
        out.writeInt(inSearch ? 1 : 0);
        out.writeString(drug);
        out.writeString(group);
        out.writeString(tradenames);
        out.writeString(dose);
        out.writeFloat(dose_low);
        out.writeFloat(dose_high);
        out.writeFloat(slider_start);
        out.writeInt(slider_sig_figs);
        out.writeString(doseUnits);
        out.writeString(Route);
        out.writeString(Frequency);
        out.writeString(Notes);
        out.writeString(UsualConcentrationUnits);
        out.writeString(DrugUnits);
        out.writeString(Reference);
        out.writeString(URLText);
        out.writeString(bolusTime);
        out.writeString(userNotes);
        out.writeInt(userNotesExist ? 1 : 0);
        out.writeFloat(CRI_low);
        out.writeFloat(CRI_high);
        out.writeFloat(CRI_start);
        out.writeString(CRIunits);
        out.writeInt(calcdose);
        out.writeInt(CRI_sig_figs);
        out.writeString(pregnancyNotes);
        out.writeString(competitionNotes);
    }

}
