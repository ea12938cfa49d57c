/*
 * SQLiteOpenHelper for a database whose name the caller passes, at version 1 by default. onCreate
 * builds the dps_app_ver table with an adShow column. onUpgrade adds adShow only when
 * isColumnExists reports it absent, so running the upgrade on a table that already has the column
 * leaves the schema unchanged.
 */
package cn.veldera.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.veldera.lib.wozkit.WozLogger;

import io.flutter.Log;

public class DpsSQLiteKit extends SQLiteOpenHelper {
    //数据库名称
    public static String MianDBName = "dps_app_db";
    //数据库表名_版本号
    public static String DpsTableAppVer = "dps_app_ver";
    //数据库版本
    private static Integer Version = 1;

    public DpsSQLiteKit(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DpsSQLiteKit(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * Uses Version (1) as the schema version; a larger value passed through the other constructors
     * triggers onUpgrade on an existing database.
     */
    public DpsSQLiteKit(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("Flutter", "创建数据库");
        WozLogger.i("数据库事件");
        //创建版本表
        db.execSQL("create table " + DpsTableAppVer +
                "(id int primary key,verName varchar(10),verCode int, adShow int)");
    }

    // 通过 PRAGMA table_info 查询表中是否已有该列
    public static boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        // Column names are compared without case, so "ADSHOW" matches "adShow".
        boolean isExists = false;
        Cursor cursor = null;
        try {
            String sql = "PRAGMA table_info(" + tableName + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String queryColumnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (columnName.equalsIgnoreCase(queryColumnName)) {
                    isExists = true;
                    break;
                }
            }
        } catch (Exception e) {
            // 查询失败时按不存在处理
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return isExists;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("Flutter", "更新数据库版本为: oldVersion = " + oldVersion + " newVersion = " + newVersion);

        // Existing rows get 1 through the DEFAULT clause; the check keeps a repeated upgrade from
        // failing on a duplicate column.
        if (!isColumnExists(db, DpsTableAppVer, "adShow")) {
            db.execSQL("alter table " + DpsTableAppVer + " ADD adShow int DEFAULT 1");
        }
    }

}
