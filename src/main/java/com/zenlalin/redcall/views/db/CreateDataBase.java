/*
 * Creates the app's SQLite schema: the url, usuario and personalizado tables, each with an
 * autoincrement _id. The same private criar(SQLiteDatabase) runs from the helper's onCreate and
 * onUpgrade and from the public criar(), which opens the database file by name itself. Every
 * statement is "create table if not exists", so running it again leaves existing tables and their
 * rows as they are.
 */
package com.zenlalin.redcall.views.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class CreateDataBase extends SQLiteOpenHelper {

    public static final String DB_NAME = "redcall";
    
    /**
     * Raising this makes the helper call onUpgrade, which only adds missing tables and does not
     * change the columns of tables already present.
     */
    private static final int DB_VERSION = 1;
    
    public static final String TABLE_URL = "url";
    public static final String TABLE_USUARIO = "usuario";
    public static final String TABLE_PERSONALIZADO = "personalizado";

    /**
     * Column list of the personalizado table, read by index elsewhere: index 1 is masterCompanyId.
     */
    public static final String[] COLUMNS = {"_id", "masterCompanyId"};
    
    private Context context;

    private final String CREATE_TABLE_URL = "create table if not exists " + TABLE_URL+ " (_id integer primary key autoincrement, url text);";
    private final String CREATE_TABLE_PERSONALIZADO = "create table if not exists " + TABLE_PERSONALIZADO+ " (_id integer primary key autoincrement, masterCompanyId integer);";
    private final String CREATE_TABLE_USUARIO = "create table if not exists " + TABLE_USUARIO+ " (_id integer primary key autoincrement, login text, senha text, detail text, filePath text );";

    public CreateDataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        criar(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        criar(db);
    }

    public void criar(){
        // Only the database opened here is closed here; the helper's callbacks keep theirs open.
        try (SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)) {
            criar(db);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    private void criar(SQLiteDatabase db){

        try {
            // If any statement throws SQLiteException, setTransactionSuccessful is skipped and
            // endTransaction rolls all three back. Other exception types propagate after that
            // rollback.
            db.beginTransaction();
            
            db.execSQL(CREATE_TABLE_URL);
            
            db.execSQL(CREATE_TABLE_USUARIO);
            
            db.execSQL(CREATE_TABLE_PERSONALIZADO);
            
            db.setTransactionSuccessful();
        } catch (SQLiteException e){
            e.printStackTrace();
        }finally{
            db.endTransaction();
        }
    }
}
