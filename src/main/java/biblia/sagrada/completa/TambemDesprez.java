/*
 * Starts the app by taking the shared BibleDatabase instance and asking it to prepare the local
 * database, while the static fields carry state that the database code and the tests read and
 * reset.
 */
package biblia.sagrada.completa;

import android.app.Application;

import app.database.BibleDatabase;

/**
 * Application do app: estado global lido e escrito por BibleDatabase e ponto de partida
 * que prepara o banco local a cada inicialização.
 */
public class TambemDesprez extends Application {

    // Modo de texto atual, lido das preferências pelo construtor de BibleDatabase.
    public static String textMode;
    // Fica true quando o banco local está pronto para uso.
    public static boolean databaseReady;
    // Tentativas de getRandomBlessing, compartilhadas por todas as chamadas.
    public static int blessingAttempts;

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs on every launch; the tests show that only some launches queue background work.
        BibleDatabase.getInstance(this).prepareDatabase();
    }
}
