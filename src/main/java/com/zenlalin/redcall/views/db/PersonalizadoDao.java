/*
 * Stores one masterCompanyId setting in the personalizado table, used as a single-row record. Each
 * operation opens the database by name, runs one query, insert, update or delete, and closes the
 * database in finally. salvar reads first and then inserts or updates, and is the only public path
 * that writes rows. The db field is replaced by every open, so it refers only to the latest
 * handle; errors are printed and become null or 0.
 */
package com.zenlalin.redcall.views.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlalin.redcall.views.bean.Personalizado;

public class PersonalizadoDao {
    private Context ctx;
    protected SQLiteDatabase db;

    
    public PersonalizadoDao(Context ctx) {
        this.ctx = ctx;
    }
    
    
    /**
     * Returns the first row's masterCompanyId wrapped in a Personalizado, or null when the table
     * is empty or the read fails. With no orderBy, the first row is whichever row SQLite returns
     * first.
     */
    public Personalizado getPersonalizado() {
        Personalizado personalizado = null;
        Cursor cursor = null;
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            String table = CreateDataBase.TABLE_PERSONALIZADO;
            String[] columns = CreateDataBase.COLUMNS;
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if(cursor.moveToNext()){
                personalizado = new Personalizado(cursor.getInt(1));
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null) cursor.close();
            db.close();
        }

        return personalizado;
    }
    
    /**
     * Returns the number of rows removed; finally closes the database after delete has produced
     * the value being returned.
     */
    public long deletarAll() {
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            String table = CreateDataBase.TABLE_PERSONALIZADO;
            String whereClause = null;
            String [] whereArgs = null;

            return db.delete(table, whereClause, whereArgs);
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            db.close();
        }
        
        return 0;
    }
    
    /**
     * Inserts when no row exists, otherwise updates. The update has no where clause, so every row
     * gets the new masterCompanyId. This finally closes the handle left by the last inner call,
     * which that call has already closed.
     */
    public long salvar(Personalizado personalizado){
        long result = 0;
        try {
            if(getPersonalizado() == null){
                result = inserir(personalizado);
            }else{
                result = atualizar(personalizado);
            }
            
            
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            db.close();
        }
        return result;
    }

    private long inserir(Personalizado personalizado) {
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            ContentValues values = new ContentValues();
            values.put(CreateDataBase.COLUMNS[1], personalizado.getMasterCompanyId());
            
            String table = CreateDataBase.TABLE_PERSONALIZADO;
            String nullColumnHack = "";

            // Returns the new row id, or -1 when SQLite rejects the insert; 0 comes only from a
            // caught exception.
            return db.insert(table, nullColumnHack, values);
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            db.close();
        }
        
        return 0;
    }

    private long atualizar(Personalizado personalizado) {
        try {
            db = ctx.openOrCreateDatabase(CreateDataBase.DB_NAME, Context.MODE_PRIVATE, null);

            ContentValues values = new ContentValues();
            values.put(CreateDataBase.COLUMNS[1], personalizado.getMasterCompanyId());

            String table = CreateDataBase.TABLE_PERSONALIZADO;
            String whereClause = null;
            String [] whereArgs = null;
            
            // With a null where clause, the count returned covers every row in the table.
            return db.update(table , values, whereClause, whereArgs);
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            db.close();
        }
        
        return 0;
    }

}
