/*
 * Context wrapper that moves SQLite files into a "databases" folder placed beside the app's
 * external files folder. It falls back to the normal location when external storage is
 * unavailable. Both the path lookup and the open calls are overridden, so a helper built on this
 * context resolves its file here.
 */
package com.galvevio.crpa.sqlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class CrpaSQLiteDbContext extends ContextWrapper {

    private Context mContext = null;

    public CrpaSQLiteDbContext(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    public File getDatabasePath(String name) {
        File lDataBaseDir = this.getExternalFilesDir(null);
        if (lDataBaseDir == null) {
            // Shared storage is unavailable: the app's own databases folder holds the file.
            return super.getDatabasePath(name);
        }
        // Example: external files at /storage/emulated/0/Android/data/<package>/files give the
        // parent /storage/emulated/0/Android/data/<package>.
        String lDatabasePath = lDataBaseDir.getParent();
        // The search is for a two-character backslash-slash string, so a normal path gets a
        // separator added, giving ".../<package>/databases".
        if (lDatabasePath.lastIndexOf("\\/") == -1) {
            lDatabasePath += File.separator;
        }
        lDatabasePath += "databases";
        File lDatabasePathFile = new File(lDatabasePath);
        if (!lDatabasePathFile.exists()) {
            // The folder is created before the file path is returned, so opening a new database
            // finds its directory.
            lDatabasePathFile.mkdirs();
        }

        lDatabasePath += File.separator + name;
        lDatabasePathFile = new File(lDatabasePath);
        return lDatabasePathFile;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is ignored; the path always comes from getDatabasePath.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
