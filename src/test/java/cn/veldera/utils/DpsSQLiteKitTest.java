/*
 * Checks that DpsSQLiteKit brings an app-version table created at schema version 1 up to date by
 * adding the adShow column, and that isColumnExists tells a present column from an absent one.
 */
package cn.veldera.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpsSQLiteKitTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeAddsAdShowToAnOldTable() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old_db"), null);
        // Builds the old table by hand without adShow and marks the file as version 1, so opening
        // it through DpsSQLiteKit at version 100 goes through the upgrade path.
        old.execSQL("create table dps_app_ver(id int primary key,verName varchar(10),verCode int)");
        old.setVersion(1);
        // Closed so the helper opens the file itself.
        old.close();

        SQLiteDatabase db = new DpsSQLiteKit(context, "old_db", 100).getWritableDatabase();
        assertTrue(DpsSQLiteKit.isColumnExists(db, DpsSQLiteKit.DpsTableAppVer, "adShow"));
        assertFalse(DpsSQLiteKit.isColumnExists(db, DpsSQLiteKit.DpsTableAppVer, "missing"));
        db.close();
    }
}
