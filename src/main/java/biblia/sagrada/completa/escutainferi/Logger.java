/*
 * Writes one info line per event to the Android log, tagged with the category and reading "action:
 * label"; the context is not used.
 */
package biblia.sagrada.completa.escutainferi;

import android.content.Context;
import android.util.Log;

/**
 * Registro de eventos do app no log do Android.
 */
public class Logger {

    public static final Logger vsobaiPerfi = new Logger();

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(category, action + ": " + label);
    }
}
