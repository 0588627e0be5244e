package com.britetia.equinedrugs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt drug database that ships in assets as drugs.sql. On first run it is copied
 * into the app's database directory. onCreate and onUpgrade do nothing because the schema comes
 * with the file.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
    public final static String DATABASE_COPY_1 = "DatabaseCopy1";
    private static final int DB_VERSION = 1;

    private static String DB_NAME = "drugs.sql";
    private String DB_PATH;

    private SQLiteDatabase database;
    private final Context myContext;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        DB_PATH = context.getDatabasePath(DB_NAME).getPath();
        this.myContext = context;
    }


    public SQLiteDatabase openDataBase() throws SQLException {
        database = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READONLY );
        return database;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

    }
    /**
     * The copy flag is written only after copyDataBase returns, so a copy that throws is retried
     * on the next launch.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if(!dbExist){
            //By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            SQLiteDatabase db = this.getWritableDatabase();
            assert db.getPath().compareTo(DB_PATH)==0;
            // Releases the helper's handle on the empty database before its file is overwritten.
            this.close();
            copyDataBase();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(myContext);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(DataBaseHelper.DATABASE_COPY_1,true);
            editor.apply();
        }
    }
    /**
     * Replaces the database file with downloaded bytes and reports percent done. With fileLength
     * 2048, after 1024 bytes the value is 50. total is a long, so total*100 does not overflow for
     * large files. The bytes go to a file beside it that takes its place only once complete, so a
     * failed download leaves the old database.
     */
    public void updateDatabase(InputStream input, int fileLength, updateDatabaseView.UpdateDatabaseInterface intrf) throws IOException {
        byte[] data = new byte[1024];
        long total = 0;

        // Output stream
        File download = new File(DB_PATH + ".download");
        OutputStream output = new FileOutputStream(download);
        try {
            int count;
            while ((count = input.read(data)) > 0) {
                total += count;
                // publishing the progress....
                intrf.publishDownloadProgress((total*100)/fileLength);
                output.write(data, 0, count);
            }
        } finally {
            output.close();
        }
        if (!download.renameTo(new File(DB_PATH))) {
            throw new IOException("Could not replace " + DB_PATH);
        }
    }
    
    /**
     * True only when the copy flag is set and the file is also present. Either one missing
     * triggers a fresh copy.
     */
    private boolean checkDataBase(){
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        boolean attempted = prefs.getBoolean(DataBaseHelper.DATABASE_COPY_1, false);
        if(attempted == true) {
            File DbFile = new File(DB_PATH);
            if (DbFile.exists()) {
                result = true;
            }
        }
        return result;
    }
    @Override
    public synchronized void close() {
        if(database != null)
            database.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        String outFileName = this.DB_PATH;
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        int copied = 0;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
            copied+=length;
        }

        //Close the streams
        myOutput.flush();
        myInput.close();
        myOutput.close();

        Log.i("EquineDrugs","Amount copied "+copied);
    }


}
