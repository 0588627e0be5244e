package com.britetia.equinedrugs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own notes, one row per drug id. They live in a writable database of their own,
 * since the drug database is opened read-only and is replaced by updates.
 */
public class NotesDataSource {
    private static final String TABLE = "notes";
    private SQLiteDatabase database;
    private final NotesHelper dbHelper;

    private static class NotesHelper extends SQLiteOpenHelper {
        NotesHelper(Context context) {
            super(context, "notes.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE notes (drugId INTEGER PRIMARY KEY, notes TEXT NOT NULL)");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

        }
    }

    public NotesDataSource(Context context) {
        dbHelper = new NotesHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }
    public void close() {
        dbHelper.close();
    }
    /**
     * The saved notes, also handed to the drug, or null when there are none.
     */
    public String GetNotesForDrug(Drug drug) {
        String notes = null;
        Cursor cursor = database.rawQuery("SELECT notes FROM notes WHERE drugId = ?", new String[] { String.valueOf(drug.id) });
        if (cursor.moveToFirst()) {
            notes = cursor.getString(0);
            drug.setNotes(notes);
        }
        cursor.close();
        return notes;
    }
    /**
     * Saving a drug's notes again replaces them.
     */
    public void SaveNotes(long drugId, String notes) {
        ContentValues values = new ContentValues();
        values.put("drugId", drugId);
        values.put("notes", notes);
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    public void updateNotes(long drugId, String notes) {
        ContentValues values = new ContentValues();
        values.put("notes", notes);
        database.update(TABLE, values, "drugId = ?", new String[] { String.valueOf(drugId) });
    }
}
