/*
 * Keeps one user's login record in the table usuario of the app-private SQLite database redcall,
 * with the columns login, senha, detail and filePath. Each method opens the database, runs a
 * single query, insert, update or delete, and closes it again in finally, reusing the shared db
 * field. Reads take only the first row the query returns. salvar reads first and inserts only when
 * no row can be read, otherwise it updates. Exceptions are printed and swallowed, so reads then
 * return null and writes return 0.
 */
package com.zenlalin.redcall.views.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlalin.redcall.views.bean.UsuarioLogin;

public class UsuarioLoginDao {

    /**
     * Column order fixes the indexes read back below: 1 is login, 2 senha, 3 detail and 4
     * filePath, while index 0, _id, is never read.
     */
    private static final String[] COLUMNS = {
            "_id", "login", "senha", "detail", "filePath"
    };
    /**
     * Reassigned by every method that opens the database, so after salvar calls the other methods
     * it holds only the most recent handle.
     */
    protected SQLiteDatabase db;

    private Context ctx;

    public UsuarioLoginDao(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the first row as a UsuarioLogin built from login and senha, with detail set, or null
     * when the table is empty or any step throws; filePath is not copied here and is read by
     * getFilePath.
     */
    public UsuarioLogin getUsuarioLogin() {

        UsuarioLogin ul = null;
        Cursor cursor = null;
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            cursor = db.query("usuario", COLUMNS, null, null, null, null, null);
            if (cursor.moveToNext()) {
                ul = new UsuarioLogin(cursor.getString(1), cursor.getString(2));
                ul.setDetail(cursor.getString(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ul;
    }

    /**
     * Returns filePath from the first row, or null when the table has no row or the read throws.
     */
    public String getFilePath() {

        String path = null;
        Cursor cursor = null;
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            cursor = db.query("usuario", COLUMNS, null, null, null, null, null);
            if (cursor.moveToNext()) {
                path = cursor.getString(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return path;
    }

    /**
     * Chooses update when getUsuarioLogin finds a row, otherwise insert; the result is the new row
     * id from insert, the changed-row count from update, or 0 on an exception.
     */
    public long salvar(UsuarioLogin ul) {
        try {
            if (getUsuarioLogin() == null) {
                return inserir(ul);
            } else {
                return atualizar(ul);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

    private long inserir(UsuarioLogin ul) {
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("login", ul.getLogin());
            values.put("senha", ul.getSenha());
            values.put("detail", ul.getDetail());
            // filePath is passed as the null-column argument and is not among the values, so a new
            // row starts without a path; insert returns the new row id, or -1 when SQLite rejects
            // it.
            return db.insert("usuario", "filePath", values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

    private long atualizar(UsuarioLogin ul) {
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("login", ul.getLogin());
            values.put("senha", ul.getSenha());
            values.put("detail", ul.getDetail());
            // With no where clause every row in usuario gets these values; the result is how many
            // rows changed, 0 on an empty table.
            return db.update("usuario", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

    public long inserirFilePath(String file) {
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("filePath", file);
            // Also has no where clause, so filePath is set on every row; being an update, it adds
            // no row when the table is empty and then returns 0.
            return db.update("usuario", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

    public long updateFilePath(String file, String email) {
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("filePath", file);
            // Only rows whose login equals the email argument get the new filePath; the return is
            // how many rows matched.
            return db.update("usuario", values, "login = ?", new String[]{email});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

    public long deletarAll() {
        try {
            db = ctx.openOrCreateDatabase("redcall", Context.MODE_PRIVATE, null);
            // A null where clause deletes every row and returns how many were removed.
            return db.delete("usuario", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

}
