/*
 * Base class for tests that run the app under Robolectric. Before the class and after every test
 * it deletes the data directory and recreates the databases folder. After each test it also closes
 * and forgets the BibleDatabase singleton and resets the static state on TambemDesprez. Helpers
 * let a test wait for the setup work that the launch queued, or start the app again over the files
 * and preferences the previous launch left.
 */
package biblia.sagrada.completa;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.database.BibleDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device's part for tests of the app as Robolectric starts it from its manifest: the
 * app's databases directory exists, empty, before each start, and the app's static state is
 * cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {

    /**
     * The tests open this file directly, and clearDataDirectory creates its parent folder.
     */
    protected static final String DB_PATH = "data/data/biblia.sagrada.completa/databases/bible.db";

    @BeforeClass
    public static void createDatabasesDirectory() {
        clearDataDirectory();
    }

    @After
    public void resetApp() throws Exception {
        // The helper is closed before its file is deleted.
        forgetHelper();
        // The counter is static and would otherwise carry over into the next test's blessing
        // sequence.
        TambemDesprez.blessingAttempts = 0;
        clearDataDirectory();
    }

    protected static TambemDesprez app() {
        return (TambemDesprez) RuntimeEnvironment.getApplication();
    }

    /** Waits for the setup task that the start queued, then runs its onPostExecute. */
    protected static void awaitSetup() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty marker finishes,
        // every task queued before it has finished too.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        // Idling the main looper runs the results posted there now, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app again as a later launch: a new helper over the files and preferences left. */
    protected static void relaunch() throws Exception {
        forgetHelper();
        // Calls onCreate again on the same Application object, and getInstance builds a new helper
        // because the instance field was cleared.
        app().onCreate();
    }

    /** Closes the helper and drops the static instance, which outlives a test in the sandbox. */
    private static void forgetHelper() throws Exception {
        BibleDatabase.getInstance(app()).close();
        // Reflection reaches the static field named instance, so the next getInstance builds a new
        // object.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TambemDesprez.databaseReady = false;
    }

    private static void clearDataDirectory() {
        delete(new File("data"));
        // The parent folders are recreated so the database can be written into an empty directory.
        new File(DB_PATH).getParentFile().mkdirs();
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete fails on a directory
     * that is not empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
