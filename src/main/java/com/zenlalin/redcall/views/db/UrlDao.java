/*
 * Keeps the server URL in the url table as a single-row setting: getUrl reads it, and salvar
 * writes it by inserting or updating. Each operation opens the database by name, closes it in
 * finally, and reports failure as null or 0, in the same way as PersonalizadoDao. Its own COLUMNS
 * array matches the url table's _id and url columns.
 */
package com.zenlalin.redcall.views.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UrlDao {
    private static final String[] COLUMNS = {"_id", "url"};
    private Context ctx;
    protected SQLiteDatabase db;

    
    public UrlDao(Context ctx) {
        this.ctx = ctx;
    }
    
    
    /**
     * Returns column 1 of the first row. It returns null when the table is empty, when the stored
     * url is null, or when the query fails.
     */
    public String getUrl() {
        String url = null;
        Cursor cursor = null;
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            String table = CreateDataBase.TABLE_URL;
            String[] columns = COLUMNS;
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if(cursor.moveToNext()){
                url = cursor.getString(1);
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null) cursor.close();
            db.close();
        }

        return url;
    }
    
    /**
     * An empty table leads to an insert that returns the new row id. Otherwise every row is
     * updated and the number of changed rows is returned.
     */
    public long salvar(String url){
        long result = 0;
        try {
            if(getUrl() == null){
                result = inserir(url);
            }else{
                result = atualizar(url);
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            db.close();
        }
        
        return result;
    }

    private long inserir(String url) {
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            ContentValues values = new ContentValues();
            values.put(COLUMNS[1], url);
            
            String table = CreateDataBase.TABLE_URL;
            String nullColumnHack = "";

            // Returns the new row id, or -1 if SQLite rejects the insert.
            return db.insert(table, nullColumnHack, values);
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            db.close();
        }
        
        return 0;
    }

    private long atualizar(String url) {
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            ContentValues values = new ContentValues();
            values.put(COLUMNS[1], url);

            String table = CreateDataBase.TABLE_URL;
            String whereClause = null;
            String [] whereArgs = null;
            
            return db.update(table , values, whereClause, whereArgs);
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            db.close();
        }
        
        return 0;
    }

}
