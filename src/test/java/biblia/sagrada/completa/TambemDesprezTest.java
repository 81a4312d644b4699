/*
 * Checks what a launch does to the database file, the static flags and the preferences. A first
 * launch copies the database and records a book total, and a later launch sets the flags at once.
 * A launch over a file that lacks the bless table runs background work that rebuilds it.
 */
package biblia.sagrada.completa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biblia.sagrada.completa.escutainferi.AppPrefs;

import java.io.File;

import org.junit.Test;

public class TambemDesprezTest extends StartedAppTest {

    private static SharedPreferences preferences() {
        return AppPrefs.vsobaiPerfi.getPreferences(app());
    }

    @Test
    public void firstLaunchCopiesDatabaseAndCachesBookTotal() throws Exception {
        // Until the setup task has run, the ready flag is still false.
        assertFalse(TambemDesprez.databaseReady);

        awaitSetup();

        assertTrue(new File(DB_PATH).isFile());
        assertTrue(TambemDesprez.databaseReady);
        assertTrue(preferences().getBoolean("edoegkRetribu", false));
        assertTrue(preferences().getBoolean("isUpgraded", false));
        // The total of 3 matches the three books in the copied database.
        assertEquals(3, preferences().getInt("bookTotal", 0));
    }

    @Test
    public void laterLaunchSetsFlagsWithoutBackgroundWork() throws Exception {
        awaitSetup();
        // Removing this key shows that the later launch writes it again.
        preferences().edit().remove("edoegkRetribu").commit();

        // With the file and isUpgraded already present, the relaunch alone sets both flags,
        // without awaitSetup.
        relaunch();

        assertTrue(TambemDesprez.databaseReady);
        assertTrue(preferences().getBoolean("edoegkRetribu", false));
    }

    @Test
    public void launchOverOlderDatabaseFillsBlessFromScript() throws Exception {
        awaitSetup();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless and clearing isUpgraded makes the file look like an older one that still
        // needs the upgrade.
        db.execSQL("DROP TABLE bless");
        db.close();
        preferences().edit().remove("isUpgraded").commit();

        relaunch();
        // This launch queues background work, so the flag stays false until awaitSetup runs it.
        assertFalse(TambemDesprez.databaseReady);
        awaitSetup();

        assertTrue(TambemDesprez.databaseReady);
        assertTrue(preferences().getBoolean("isUpgraded", false));
        db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT book, chapter, verse, sent FROM bless ORDER BY id", null);
        // The rebuilt table has four rows, and the first reads book 10, chapter 1, verse 3, sent
        // 0.
        assertEquals(4, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("10|1|3|0", cursor.getString(0) + "|" + cursor.getString(1) + "|"
                + cursor.getString(2) + "|" + cursor.getString(3));
        cursor.close();
        db.close();
    }
}
