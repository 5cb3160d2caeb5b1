/*
 * Runs SQL for a webview caller against one SQLite database at a time, taking JSON parameters and
 * returning JSON with a message and a code (0 on success, 404 when a JSONException is caught
 * inside the try). getInstance keeps a single shared helper and replaces it when a different
 * database name is asked for. The file's location comes from CrpaSQLiteDbContext, and onCreate
 * only logs, so tables exist only through createDatabaseTable or execSQL. Read and write
 * connections are cached in fields, reopened on demand, and closed again at the end of most
 * operations.
 */
package com.galvevio.crpa.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrpaSQLiteDBHelper extends SQLiteOpenHelper implements AutoCloseable{

    // 定义 静态类
    private static CrpaSQLiteDBHelper mHelper;

    /**
     * Wrapper whose getDatabasePath decides where the file lives; the constructor passes it to the
     * base helper as well.
     */
    private CrpaSQLiteDbContext mContext = null;

    private String mDBName = null;
    // 定义表明，默认一个库中一个数据表
    private String mTableName="";
    // webview
    private IWebview mWebview;
    // 可读连接
    private SQLiteDatabase mRDB = null;
    // 可写连接
    private SQLiteDatabase mWDB = null;
    // 回调js方法
    private String mCompleteCallback;


    public CrpaSQLiteDBHelper(IWebview pWebView, CrpaSQLiteDbContext pContext, String pDBname, int pDBVersion) {
        super(pContext, pDBname, null, pDBVersion);
        mWebview = pWebView;
        mContext = pContext;
        mDBName = pDBname;
    }

    /**
     * 对外提供唯一的改库实例接口
     */
    public static CrpaSQLiteDBHelper getInstance(IWebview pWebView, String pDBName) {
        // Example: the shared helper holds "a.db" and "b.db" is requested; the old helper and its
        // links are closed and a new one is built with version 1.
        if (mHelper != null && !mHelper.getDBName().equals(pDBName)) {
            mHelper.close();
            mHelper = null;
        }
        if (mHelper == null) {
            CrpaSQLiteDbContext lSQLiteDbContext = new CrpaSQLiteDbContext(pWebView.getContext());
            mHelper = new CrpaSQLiteDBHelper(pWebView, lSQLiteDbContext, pDBName, 1);
        }
        return mHelper;
    }

    @Override
    public void close() {
        // The base close runs first, then the cached links are closed and cleared.
        super.close();
        _closeLink();
    }

    /**
     * 获取当前数据库的名称
     */
    public String getDBName() {
        return mDBName;
    }

    /**
     * 获取当前数据库的地址
     */
    public String getDBPath() {
        File lDBPath = mContext.getDatabasePath(mDBName);
        return lDBPath.getAbsolutePath();
    }

    /**
     * 创建数据库表
     */
    public String createDatabaseTable(JSONObject pParams) throws JSONException {
        // 注意获取到的数据表名在undefined到必传
        mTableName = pParams.getString("tableName");
        // When the table already exists, createSql is never read, and the read link opened by the
        // check stays open until the next _closeLink.
        if (!_checkHaveTable(mTableName)) {
            // 若没有此表则创建
            _createTable(pParams.getString("createSql"));
        }
        JSONObject lRes = new JSONObject();
        lRes.put("message", "成功");
        lRes.put("code", 0);
        return lRes.toString();
    }

    public SQLiteDatabase _openReadLink() {
        // The link is reopened whenever it is closed, because most operations close both links
        // when they finish.
        if (mRDB == null || !mRDB.isOpen()) {
            mRDB = this.getReadableDatabase();
        }
        return mRDB;
    }

    private SQLiteDatabase _openWriteLink() {
        if (mWDB == null || !mWDB.isOpen()) {
            mWDB = this.getWritableDatabase();
        }
        return mWDB;
    }

    public void _closeLink() {
        if (mWDB != null && mWDB.isOpen()) {
            mWDB.close();
            mWDB = null;
        }
        if (mRDB != null && mRDB.isOpen()) {
            mRDB.close();
            mRDB = null;
        }
    }

    /**
     * 根据表名判断是否存在当前表
     * @param pTableName
     * @return true - 存在
     *         false - 不存在
     */
    private boolean _checkHaveTable(String pTableName) {
        SQLiteDatabase lDb = _openReadLink();
        String lSql = "select count(*) as c from sqlite_master where type='table' and name=?";
        // The table name is bound as a parameter; no row, or a count of 0, gives false.
        try (Cursor lCursor = lDb.rawQuery(lSql, new String[]{pTableName})) {
            if (lCursor.moveToFirst()) {
                int lCount = lCursor.getInt(0);
                if (lCount > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives true only when the caller's query returns at least one row; any exception gives false.
     */
    private boolean checkColumnExist(String pSql) {
        SQLiteDatabase lDb = _openReadLink();
        Cursor cursor = null;
        try {
            cursor = lDb.rawQuery(pSql, null);
            return cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null!=cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 创建数据表
     */
    private void _createTable(String pSql) {
        SQLiteDatabase db = this._openWriteLink();
        db.execSQL(pSql);
        _closeLink();//关闭连接
    }

    /**
     * 单条数据库执行 或 批量数据库执行
     */
    public String execSQL(JSONObject pParams) throws JSONException {
        JSONObject lRes = new JSONObject();
        // The write link is opened before any parameter is read; the finally block closes it even
        // when parsing fails.
        SQLiteDatabase db = _openWriteLink();
        try {
            // 获取数据表名
            mTableName = pParams.getString("tableName");
            // 获取sql语句列表
             JSONArray lArraySql = pParams.isNull("sqlList")?null:pParams.getJSONArray("sqlList");
             // 获取sql语句
             String lSql = pParams.isNull("sql")?null:pParams.getString("sql");

             // sqlList takes precedence over sql; when both are absent, nothing runs and code 0 is
             // still returned. No transaction is opened, so statements before a failing one stay
             // applied.
             if (lArraySql != null) {
                 // 若存在sql语句列表则逐条执行
                for (int i = 0; i < lArraySql.length(); i++) {
                    db.execSQL(lArraySql.getString( i ));
                }
             } else if (lSql != null){
                // 若只存在sql语句
                db.execSQL(lSql);
             }
            lRes.put("message", "成功");
            lRes.put("code", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            lRes.put("message", "执行异常");
            lRes.put("code", 404);
        } finally {
            _closeLink();//关闭连接
        }

        return lRes.toString();
    }

    /**
     * 查询数据
     */
    public JSONObject selectSQL(JSONObject pParams) throws JSONException {

        // This is read before the try, so a missing tableName throws out to the caller instead of
        // giving code 404.
        mTableName = pParams.getString("tableName");
        JSONObject lRes = new JSONObject();
        SQLiteDatabase db = _openReadLink();
        Cursor cursor = null;
        try {
            // 注意 Sql语句中的表名为获取此次的表名；%s 换成表名，其余的 % 原样保留（如 like 'a%'）
            String sql = pParams.getString("sql").replace("%s", mTableName);

            cursor = db.rawQuery(sql, null);
            // 定义一个jsonArray 用于存储结果
            JSONArray lJSArray = new JSONArray();
            if (cursor.moveToFirst()) {
                ArrayList<String> lColumnNames = new ArrayList<String>();
                for (int i = 0; i < cursor.getColumnNames().length; i++) {
                    lColumnNames.add(cursor.getColumnName(i));
                }
                do {
                    JSONObject lData = new JSONObject();
                    for (String lColumnName : lColumnNames) {
                        // Every value is read as a string; for a null column, org.json's put
                        // removes the key, so that field is absent from the row object.
                        lData.put(lColumnName, cursor.getString(cursor.getColumnIndex(lColumnName)));
                    }
                    lJSArray.put(lData);
                } while (cursor.moveToNext());
            }
            // An empty result still gives code 0, with an empty selectDataList.
            lRes.put("message", "成功");
            lRes.put("code", 0);
            lRes.put("selectDataList", lJSArray);
        }catch (JSONException e) {
            e.printStackTrace();
            lRes.put("message", "执行异常");
            lRes.put("code", 404);
            // The finally block still closes the cursor and links before this return.
            return lRes;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            _closeLink();
        }
        return lRes;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only logs; tables are created later by createDatabaseTable.
        Log.i("CrpaMsgDBHelp", "create Database------------->");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("CrpaMsgDBHelp", "update Database------------->");
    }
}
