/*
 * A single shared instance gives access to the app's private preferences file, named after the
 * package, and to display helpers for stored text and note dates.
 */
package biblia.sagrada.completa.escutainferi;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acesso às preferências do app e formatação do texto exibido.
 */
public class AppPrefs {

    public static final AppPrefs vsobaiPerfi = new AppPrefs();

    // O único SharedPreferences do app.
    public SharedPreferences getPreferences(Context context) {
        // Every caller, the tests included, gets the same file, so a key written anywhere is
        // visible everywhere.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // Texto como exibido no modo dado; "DEFAULT" o deixa como está gravado.
    public String applyTextMode(String text, String mode) {
        return text;
    }

    // Converte a data gravada por saveNote (yyyy-MM-dd HH:mm:ss) em dd/MM/yyyy HH:mm.
    // Um texto que não segue esse formato volta como veio.
    public String formatDate(String storedDate) {
        try {
            // Both formatters are built on each call, so no SimpleDateFormat state is shared
            // between callers or threads.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            return shown.format(stored.parse(storedDate));
        } catch (ParseException exception) {
            // Returning the input unchanged keeps the display working for text in any other shape.
            return storedDate;
        }
    }
}
