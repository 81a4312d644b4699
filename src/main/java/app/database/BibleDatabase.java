/*
 * Copies a prebuilt SQLite Bible file from the app's assets into its databases directory, then
 * reads and updates its tables: libros, versiculos, notas, bless, cabezales and comentarios. At
 * startup, prepareDatabase decides whether the file must be copied or the bless script applied.
 * That work runs on an AsyncTask, which then sets TambemDesprez.databaseReady and the
 * "edoegkRetribu" preference. All queries share one SQLiteDatabase field, opened by
 * acquireDatabase and closed by releaseDatabase through a reference count. Several lookups open it
 * on demand, while others expect it to be open already. Book names, ids, numbers and chapter
 * counts are cached in SharedPreferences, and displayed text passes through
 * prefsHelper.applyTextMode with TambemDesprez.textMode.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.sagrada.completa.R;
import biblia.sagrada.completa.TambemDesprez;
import biblia.sagrada.completa.escutainferi.AppPrefs;
import biblia.sagrada.completa.escutainferi.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Helper principal de acesso ao banco de dados local Bible.db.
 *
 * Esta classe concentra:
 * - preparação do banco local para uso no aplicativo
 * - abertura, leitura, atualização e fechamento do banco
 * - consultas a livros, capítulos, versículos, notas e marcações
 * - preferências relacionadas ao banco e criação da tabela de bênçãos
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the process, so the context given on the first
     * call is the one every later caller shares.
     */
    private static BibleDatabase instance;
    /**
     * Used for assets, resources, colors and logging; it is the context handed to the constructor.
     */
    private Context context;

    // Controla a versão "upgradeada" local para evitar executar scripts extras repetidamente.
    private boolean upgraded;
    /**
     * Holds the setup flags and the per-book lookup caches; getChapterVerses reassigns it from
     * prefsHelper on each call.
     */
    private SharedPreferences preferences;

    /**
     * Number of acquireDatabase calls not yet matched by releaseDatabase; atomic so the increment
     * and decrement stay consistent when several threads open and release the connection.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * The single connection every query uses. It is null until the first successful acquire; after
     * the count falls to zero it is closed but not cleared, which is why openness is checked with
     * isOpen rather than null alone.
     */
    private SQLiteDatabase database;

    private final AppPrefs prefsHelper = AppPrefs.vsobaiPerfi;
    private final Logger logger = Logger.vsobaiPerfi;

    // Singleton simples para manter o ponto único de acesso ao helper do SQLite.
    public static synchronized BibleDatabase getInstance(Context context) {
        // The method is synchronized, so two threads that both see null cannot each build their
        // own helper.
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    public BibleDatabase(Context context) {
        // The file name and version 1 go to SQLiteOpenHelper, but the schema comes from the copied
        // asset and this class opens the file directly by path, so the empty onCreate and
        // onUpgrade never populate anything.
        super(context, "bible.db", null, 1);
        this.context = context;
        this.preferences = prefsHelper.getPreferences(context);
        // Starts the cached flag from storage so prepareDatabase can decide without a query; false
        // when the key was never written.
        this.upgraded = preferences.getBoolean("isUpgraded", false);
        // Publishes the saved text mode, or "DEFAULT" when none is saved, to the static field that
        // every applyTextMode call in this class reads.
        TambemDesprez.textMode = this.preferences.getString("okguahPoder", "DEFAULT");

        // getDatabasePath also creates the app's databases directory, which copyDatabaseFromAssets
        // writes into.
        context.getDatabasePath("bible.db");
    }

    /**
     * Left empty because the tables arrive with the copied file rather than being created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }

    /**
     * Left empty since the helper version is always 1 and no migration runs through this path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Cuida do fluxo de configuração do banco.
     * Se a base ainda não estiver pronta, delega para uma AsyncTask que copia o arquivo
     * e executa as preparações iniciais fora da main thread.
     */
    public void prepareDatabase() {
        // The setup task runs when the file is missing or the flag is false. On a first install
        // the file is missing, so it is copied. When a file is present but the flag is false, the
        // task takes the bless-table branch instead. When both checks pass, readiness is marked at
        // once on the calling thread.
        if (!isDatabaseReady() || !upgraded) {
            // Readiness is set only in onPostExecute after this background work, so queries made
            // before TambemDesprez.databaseReady turns true may find no file.
            new DatabaseSetupTask().execute();
        } else {
            preferences.edit().putBoolean("edoegkRetribu", true).apply();
            TambemDesprez.databaseReady = true;
        }
    }

    // Tarefa auxiliar que executa a cópia/atualização do banco em background.
    private class DatabaseSetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A fresh copy sets isUpgraded to true right away. Because createBlessTable returns
            // early when that flag is true, the bless script runs only for a file that was already
            // present while the flag was false.
            if (!isDatabaseReady()) {
                copyDatabaseFromAssets();
                preferences.edit().putBoolean("isUpgraded", true).apply();
            } else {
                createBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the flag, the static readiness value and
            // the book-count query below all happen there.
            super.onPostExecute(aVoid);

            preferences.edit().putBoolean("edoegkRetribu", true).apply();
            TambemDesprez.databaseReady = true;

            // Armazena em cache a quantidade total de livros para evitar repetir a consulta.
            if (preferences.getInt("bookTotal", 0) == 0) {
                // Acquire and release are paired so the reference count ends where it started, and
                // the connection closes again if nothing else holds it.
                acquireDatabase();
                int totalBooks = getBookCount();
                preferences.edit().putInt("bookTotal", totalBooks).apply();
                releaseDatabase();
            }
        }
    }

    /**
     * Verifica se o arquivo físico do banco já existe no diretório interno do app.
     * Erros do SQLite são registrados e interpretados como "não pronto".
     */
    private boolean isDatabaseReady() {
        // Stays null when opening throws, and that null is what turns into a false result.
        SQLiteDatabase checkDatabase = null;

        try {
            // The same path literal appears in copyDatabaseFromAssets and acquireDatabase; all
            // three must name the same file.
            String dbPath = "data/data/biblia.sagrada.completa/databases/bible.db";
            File dbFile = new File(dbPath);
            // Returns before touching SQLite; a directory at that path also counts as not ready.
            if (!dbFile.exists() || dbFile.isDirectory()) {
                return false;
            }

            // Opening read-write confirms the file is a database SQLite can open, not just a file
            // that exists. An SQLiteException is logged and reported as not ready.
            checkDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDatabase.setLocale(Locale.getDefault());
            checkDatabase.setLockingEnabled(true);
            // Writes user_version 1 into the file so it matches the version given to the helper.
            checkDatabase.setVersion(1);
        } catch (SQLiteException exception) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + exception);
        }

        // The probe connection is closed here and never reused; later queries open their own
        // through acquireDatabase.
        if (checkDatabase != null) {
            checkDatabase.close();
        }

        // The variable keeps its reference after close, so true means only that the open
        // succeeded.
        return checkDatabase != null;
    }

    /**
     * Copia o banco empacotado em assets para o diretório do aplicativo.
     * Esse é o passo que materializa o SQLite local usado em toda a navegação bíblica.
     */
    private void copyDatabaseFromAssets() {
        try {
            String assetPath = "bible.db";
            String outputPath = "data/data/biblia.sagrada.completa/databases/bible.db";
            // The whole asset replaces whatever file is at the output path.
            InputStream inputStream = context.getAssets().open(assetPath);
            OutputStream outputStream = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int length;
            // Copies 1024 bytes at a time until read reports the end of the stream.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException exception) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + exception);
            // Raising an Error ends doInBackground before isUpgraded is written, so a failed copy
            // leaves the flag false and setup runs again on the next prepareDatabase.
            throw new Error("Problem copying database from resource file: " + exception.getMessage());
        }
    }

    /**
     * Lê uma stream qualquer e devolve seu conteúdo como String.
     * Tem uso pontual para scripts internos, como o auxiliar aplicado à tabela de bênçãos.
     */
    private static String readStreamAsString(InputStream inputStream) throws IOException {
        // Decodes the whole stream as UTF-8 in 2048-char chunks into one string. The input stream
        // is closed in finally, whether reading succeeds or throws.
        String text;
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while (true) {
                int n = reader.read(buffer);
                // read returns -1 only at end of stream; any other count, including a short one,
                // is appended.
                if (n == -1) {
                    break;
                }
                writer.write(buffer, 0, n);
            }
            text = writer.toString();
        } finally {
            inputStream.close();
        }

        return text;
    }

    /**
     * Each call must be matched by releaseDatabase. Example: the first call moves the count from 0
     * to 1 and opens the file. A second call moves it to 2 and returns early while the connection
     * is open. If the first open had failed, that second call tries again.
     */
    public void acquireDatabase() {
        // Mantém um contador de referência por quantidade de acessos ao banco. A connection that
        // is not open is opened again whatever the count, so an open that failed is retried.
        if (openCount.incrementAndGet() != 1 && isDatabaseOpen()) {
            return;
        }

        try {
            // Each open builds a new connection object and replaces the field, so the previous one
            // is only referenced here if it is already closed.
            database = SQLiteDatabase.openDatabase(
                    "data/data/biblia.sagrada.completa/databases/bible.db",
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            );
            // Write-ahead logging lets readers keep working while a write commits; the mode is
            // stored in the file, so later opens keep it.
            database.execSQL("PRAGMA journal_mode=WAL;");
        } catch (SQLiteException exception) {
            // A failed open leaves the field as it was, null or closed, which is why the lookups
            // below recheck isOpen after acquiring.
            logger.logEvent(context, "DB Helper", "Open db", "Error: " + exception);
        }
    }

    public void releaseDatabase() {
        // Only the release that brings the count back to zero closes the connection. Example:
        // acquire, acquire, release leaves 1 and the file stays open; a second release reaches 0
        // and closes it.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    @Override
    public synchronized void close() {
        // Closes the shared connection whatever openCount holds and leaves the counter unchanged;
        // super.close then closes any connection the helper itself opened.
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public boolean isDatabaseOpen() {
        // A null field and a closed one both count as not open.
        return database != null && database.isOpen();
    }

    /**
     * Cria a tabela "bless", caso ainda não tenha sido feito, e executa o script
     * bless.sql responsável por popular a coleção de bênçãos.
     */
    private void createBlessTable() {
        // Re-reads the flag because DatabaseSetupTask may have written it after this object loaded
        // its copy.
        upgraded = preferences.getBoolean("isUpgraded", false);
        if (upgraded) {
            return;
        }

        try {
            // Paired with releaseDatabase in finally, so the count is restored even when the
            // script fails.
            acquireDatabase();
            // A non-exclusive transaction lets readers on other connections keep going in WAL mode
            // while the script runs.
            database.beginTransactionNonExclusive();

            // IF NOT EXISTS lets this run again on a file that already has the table without
            // raising an error.
            String createTableQuery = "CREATE TABLE IF NOT EXISTS bless ("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
                    + "book int(11) NOT NULL, "
                    + "chapter int(11) NOT NULL, "
                    + "verse TEXT NOT NULL, "
                    + "sent int(4) NOT NULL);";
            database.execSQL(createTableQuery);

            InputStream inputStream = context.getResources().getAssets().open("bless.sql");
            String sqlScript = readStreamAsString(inputStream);
            // Each line of bless.sql is run as one statement, so the file must hold exactly one
            // complete statement per line.
            Scanner scanner = new Scanner(sqlScript);

            while (scanner.hasNextLine()) {
                String statement = scanner.nextLine();
                database.execSQL(statement);
            }
            scanner.close();
        } catch (IOException exception) {
            logger.logEvent(context, "DB Helper", "Add update", "Error: " + exception);
            exception.printStackTrace();
        } finally {
            // The transaction is marked successful even when the script stopped partway, so
            // statements already run are committed. The flag is then set to true, so the script is
            // not run again.
            database.setTransactionSuccessful();
            database.endTransaction();
            releaseDatabase();
            preferences.edit().putBoolean("isUpgraded", true).apply();
        }
    }

    /**
     * Verifica se uma tabela já existe no `sqlite_master`.
     * Isso é usado para decidir se a feature de bênçãos pode ser carregada imediatamente.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        // The table name is passed as a bound argument. DISTINCT collapses the table and its
        // indexes, which share tbl_name, into one row, so any count above zero means the name
        // exists.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        // A null cursor is reported the same as a missing table.
        if (cursor != null) {
            int resultCount = cursor.getCount();
            cursor.close();
            return resultCount > 0;
        }
        return false;
    }

    /**
     * Returns _id and nombre for books whose _id lies in the inclusive range; startId 1 and endId
     * 39 give ids 1 through 39. The connection is opened on demand and null is returned if it
     * cannot be. The cursor sits on its first row, and the caller must close it.
     */
    public Cursor getBooksInRange(int startId, int endId) {
        String[] columns = new String[]{"_id", "nombre"};
        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }
        if (database == null || !database.isOpen()) {
            return null;
        }

        Cursor cursor = database.query(
                "libros",
                columns,
                "_id BETWEEN " + startId + " AND " + endId,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Recupera uma bênção aleatória da tabela local de apoio e o versículo correspondente.
     * O método também atualiza o contador de envios para distribuir melhor o conteúdo.
     */
    public ArrayList<String> getRandomBlessing() {
        // On success the list holds five strings in this order: verse number, book id, chapter,
        // book name and verse text. It is empty when no blessing could be produced.
        ArrayList<String> blessingData = new ArrayList<>();
        upgraded = preferences.getBoolean("isUpgraded", false);
        Cursor verseCursor = null;
        Cursor blessCursor = null;

        // This method does not open the connection itself, so it yields nothing until
        // acquireDatabase has run somewhere.
        if (database == null) {
            return blessingData;
        }

        if (upgraded && tableExists(database, "bless")) {
            try {
                // Sorting by sent first picks from the least-sent rows, and RANDOM breaks ties.
                // With sent counts 0, 0 and 2, one of the two rows at 0 is chosen.
                String query = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
                blessCursor = database.rawQuery(query, null);

                if (blessCursor != null && blessCursor.moveToFirst()) {
                    // Columns are read by position: id, book, chapter, verse and sent, in the
                    // order createBlessTable declares them.
                    int book = blessCursor.getInt(1);
                    int chapter = blessCursor.getInt(2);
                    int verse = blessCursor.getInt(3);
                    // The bless row stores a book number; getVerse turns it into a libros _id
                    // before matching versiculos.
                    verseCursor = getVerse(book, chapter, verse);
                    int sentCount = blessCursor.getInt(4) + 1;

                    if (verseCursor != null && verseCursor.moveToFirst()) {
                        blessingData.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                        blessingData.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                        blessingData.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                        blessingData.add(getBookNameById(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                        blessingData.add(prefsHelper.applyTextMode(
                                verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")),
                                TambemDesprez.textMode
                        ));

                        // The sent count rises only when the verse was found, so a row whose verse
                        // is missing keeps its low count.
                        ContentValues values = new ContentValues();
                        values.put("sent", sentCount);
                        String[] whereArgs = new String[]{String.valueOf(blessCursor.getInt(0))};

                        try {
                            database.beginTransaction();
                            database.update("bless", values, "id=?", whereArgs);
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                }

                if (verseCursor != null) {
                    verseCursor.close();
                }
                if (blessCursor != null) {
                    blessCursor.close();
                }
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }

            // TambemDesprez.blessingAttempts is a static counter that this class never resets.
            // Because it is incremented before the test, at most nine recursive retries happen
            // over the life of the process. Once it reaches 10, empty results are returned as they
            // are.
            if (blessingData.isEmpty() && ++TambemDesprez.blessingAttempts < 10) {
                blessingData = getRandomBlessing();
            }
        } else if (!tableExists(database, "bless")) {
            createBlessTable();
        }

        return blessingData;
    }

    /**
     * The book number is turned into a libros _id first, giving 0 when unknown. The cursor is
     * placed on its first match, if any, and the caller must close it. It needs an open
     * connection.
     */
    public Cursor getVerse(int bookNumber, int chapter, int verse) {
        int bookId = getBookIdByNumber(bookNumber);
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = database.query(
                "versiculos",
                columns,
                "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getBookName(int bookNumber) {
        // Preferências funcionam aqui como um cache leve para evitar consultas repetidas aos mesmos metadados.
        String bookName = preferences.getString("jcheiroImundi_" + bookNumber, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database == null || !database.isOpen()) {
                return null;
            }

            // Looks up by book_number, while getBookNameById looks up by _id, and each keeps its
            // own cache key.
            Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookName = prefsHelper.applyTextMode(cursor.getString(0), TambemDesprez.textMode);
                preferences.edit().putString("jcheiroImundi_" + bookNumber, bookName).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookName;
    }

    public int getBookCount() {
        // Needs an already open connection and returns 0 otherwise, which the setup task treats as
        // not cached.
        if (database == null) {
            return 0;
        }

        String query = "SELECT count(DISTINCT _id) FROM libros";
        Cursor cursor = database.rawQuery(query, null);
        int bookCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            bookCount = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return bookCount;
    }

    public int getChapterCount(int bookId) {
        // A stored 0 reads as not cached, so a book whose count is truly 0 is queried on every
        // call.
        int chapterCount = preferences.getInt("xhumanidAjuntou_" + bookId, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database == null || !database.isOpen()) {
                return 0;
            }

            // Counts distinct capitulo values among the book's verses; bookId is the libros _id,
            // not the book number.
            String query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                chapterCount = cursor.getInt(0);
                preferences.edit().putInt("xhumanidAjuntou_" + bookId, chapterCount).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return chapterCount;
    }

    public Cursor searchVerses(int bookId, int chapter, String term) {
        // Masking with 0xFFFFFF drops the alpha byte before hex formatting; for example,
        // 0xFFFF8800 becomes 0xFF8800, which prints as "ff8800".
        String highlightColor = Integer.toHexString(ContextCompat.getColor(context, R.color.gmoradorFazen) & 0xFFFFFF);
        String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.spossaAuxili) & 0xFFFFFF);

        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"}
        );
        // The verses come back already passed through applyTextMode, so the term is matched
        // against the displayed form of the text.
        Cursor chapterVerses = getChapterVerses(bookId, chapter);
        if (chapterVerses != null) {
            chapterVerses.moveToFirst();
            int matchCount = 0;
            while (!chapterVerses.isAfterLast()) {
                String verseText = chapterVerses.getString(chapterVerses.getColumnIndexOrThrow("texto"));
                // The term is quoted, so characters such as "." or "(" match only themselves.
                // "(?i)" makes the match case-insensitive, and "$0" puts the matched text back
                // inside the highlight markup.
                String highlightedText = verseText.replaceAll(
                        "(?i)" + Pattern.quote(term),
                        "<span style='background-color: #" + backgroundColor + "'><font color='#" + highlightColor + "'>$0</font></span>"
                );

                int id = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("_id"));
                int number = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("numero"));
                int chapterNumber = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("capitulo"));
                int book = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("libro"));
                int flagged = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("bis"));
                int mark = chapterVerses.getInt(chapterVerses.getColumnIndexOrThrow("mark"));

                // Text that is unchanged means no match, so only matching verses are added. An
                // empty term matches at every position, which makes every verse of the chapter
                // count as a match.
                if (!highlightedText.equals(verseText)) {
                    matrixCursor.addRow(new Object[]{
                            id, number, chapterNumber, book, highlightedText, flagged, mark
                    });
                    matchCount++;
                }

                chapterVerses.moveToNext();
            }

            // With no matches the returned cursor is already closed rather than null, so callers
            // must not read from it.
            if (matchCount == 0) {
                matrixCursor.close();
            }
        }

        return matrixCursor;
    }

    /**
     * Unlike the other verse queries, mark is not among the columns. The cursor sits on its first
     * row and needs an open connection.
     */
    public Cursor getVerseById(int verseId) {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = database.query("versiculos", columns, "_id = " + verseId, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Grouping by capitulo gives one row per chapter of the book; the _id in each row belongs to
     * one of that chapter's verses.
     */
    public Cursor getChaptersOfBook(int bookId) {
        String[] columns = new String[]{"_id", "capitulo"};
        Cursor cursor = database.query(
                "versiculos",
                columns,
                "libro = " + bookId,
                null,
                "capitulo",
                null,
                null,
                null
        );
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public int getBookIdByNumber(int bookNumber) {
        // Maps a book number to its libros _id through the cache. Zero means not cached, and it is
        // also what is returned when no row matches.
        int bookId = preferences.getInt("fserviamEnviado_" + bookNumber, 0);
        if (bookId == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database == null || !database.isOpen()) {
                return 0;
            }

            Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookId = cursor.getInt(0);
                preferences.edit().putInt("fserviamEnviado_" + bookNumber, bookId).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookId;
    }

    public int getBookNumber(int bookId) {
        // The reverse of getBookIdByNumber, cached under its own prefix, with 0 again meaning not
        // cached or not found.
        int bookNumber = preferences.getInt("yinoceEsteja_" + bookId, 0);
        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database == null || !database.isOpen()) {
                return 0;
            }

            Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookNumber = cursor.getInt(0);
                preferences.edit().putInt("yinoceEsteja_" + bookId, bookNumber).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookNumber;
    }

    public String getBookNameById(int bookId) {
        // Cached under a separate prefix from getBookName, and with the same rule that the text
        // mode active on first read is the one kept.
        String bookName = preferences.getString("kgentiosSuave_" + bookId, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database == null || !database.isOpen()) {
                return null;
            }

            Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookName = prefsHelper.applyTextMode(cursor.getString(0), TambemDesprez.textMode);
                preferences.edit().putString("kgentiosSuave_" + bookId, bookName).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookName;
    }

    public Cursor getChapterVerses(int bookId, int chapter) {
        preferences = prefsHelper.getPreferences(context);
        // Verses are copied into an in-memory cursor so their text can be changed by
        // applyTextMode. The returned cursor is not moved to its first row, unlike the query
        // cursors above.
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"}
        );
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query(
                "versiculos",
                columns,
                "libro = " + bookId + " AND capitulo = " + chapter,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String verseText = prefsHelper.applyTextMode(
                        cursor.getString(cursor.getColumnIndexOrThrow("texto")),
                        TambemDesprez.textMode
                );

                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int flagged = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                matrixCursor.addRow(new Object[]{
                        id, number, chapterNumber, book, verseText, flagged, mark
                });
                cursor.moveToNext();
            }
            // Only the database cursor is closed; the copied rows do not depend on it.
            cursor.close();
        }

        return matrixCursor;
    }

    /**
     * Flips bis between "1" and "0" for the verse and returns the new state; a verse at 0 is
     * written as 1 and true is returned.
     */
    public boolean toggleBis(String verseId) {
        boolean flagged = false;
        ContentValues values = new ContentValues();

        if (!isVerseFlagged(verseId)) {
            values.put("bis", "1");
            flagged = true;
        } else {
            values.put("bis", "0");
        }

        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return flagged;
    }

    public boolean isVerseFlagged(String verseId) {
        boolean isFlagged = false;
        String[] columns = new String[]{"bis"};
        String[] whereArgs = new String[]{verseId};
        Cursor cursor = database.query("versiculos", columns, "_id = ?", whereArgs, null, null, null);

        // The stored value is compared as the string "1", so any other value reads as not flagged.
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1")) {
            isFlagged = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return isFlagged;
    }

    /**
     * Any non-zero mark is cleared to 0; otherwise favoriteColorId is stored and true is returned.
     * Passing 0 as the color writes 0 yet still returns true.
     */
    public boolean toggleMark(String verseId, int favoriteColorId) {
        boolean marked = false;
        ContentValues values = new ContentValues();

        if (!isVerseMarked(verseId)) {
            values.put("mark", favoriteColorId);
            marked = true;
        } else {
            values.put("mark", "0");
        }

        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return marked;
    }

    public boolean isVerseMarked(String verseId) {
        boolean isMarked = false;
        String[] columns = new String[]{"mark"};
        String[] whereArgs = new String[]{verseId};
        Cursor cursor = database.query("versiculos", columns, "_id = ?", whereArgs, null, null, null);

        // Any non-zero mark, whatever its color id, counts as marked, as in getMarkedVerses.
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) {
            isMarked = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return isMarked;
    }

    public Cursor getMarkedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // Returns every verse with a non-zero mark, positioned on the first row, for the caller to
        // close.
        Cursor cursor = database.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getFlaggedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // Returns every verse whose bis equals 1, positioned on the first row, for the caller to
        // close.
        Cursor cursor = database.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Gives the _id of the first note for that verse, or 0 when none exists; saveNote reads 0 as
     * the signal to insert.
     */
    public int findNoteId(int bookNumber, int chapter, int verse) {
        Cursor cursor = database.rawQuery(
                "SELECT _id FROM notas WHERE book_number = " + bookNumber
                        + " AND chapter = " + chapter
                        + " AND verse = " + verse,
                null
        );

        int noteId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return noteId;
    }

    /**
     * Joins each note, ordered by its _id, with the verse it points at. Each row holds the verse
     * columns followed by the note text and the date, wrapped in parentheses.
     */
    public Cursor getNotes() {
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"}
        );
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};

        Cursor notesCursor = database.query("notas", columns, null, null, null, null, "_id");
        Cursor verseCursor = null;

        if (notesCursor != null) {
            notesCursor.moveToFirst();
            while (!notesCursor.isAfterLast()) {
                // The previous verse cursor is closed before the next lookup, so at most one stays
                // open at a time.
                if (verseCursor != null) {
                    verseCursor.close();
                }
                verseCursor = getVerse(
                        notesCursor.getInt(notesCursor.getColumnIndexOrThrow("book_number")),
                        notesCursor.getInt(notesCursor.getColumnIndexOrThrow("chapter")),
                        notesCursor.getInt(notesCursor.getColumnIndexOrThrow("verse"))
                );

                int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int number = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapter = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String verseText = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int flagged = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                String noteDate = notesCursor.getString(notesCursor.getColumnIndexOrThrow("date"));
                // Whatever prefsHelper.formatDate returns is wrapped in parentheses before it goes
                // into the row.
                String formattedDate = "(" + prefsHelper.formatDate(noteDate) + ")";
                String noteText = notesCursor.getString(notesCursor.getColumnIndexOrThrow("text"));

                matrixCursor.addRow(new Object[]{
                        id, number, chapter, book, verseText, flagged, mark, noteText, formattedDate
                });
                notesCursor.moveToNext();
            }
            notesCursor.close();
        }

        if (verseCursor != null) {
            verseCursor.close();
        }

        return matrixCursor;
    }

    /**
     * Upserts one note per verse. When findNoteId finds one, that row is updated, and the date is
     * always reset to the current time in yyyy-MM-dd HH:mm:ss form in the default locale.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String noteText) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        int noteId = findNoteId(bookNumber, chapter, verse);
        ContentValues values = new ContentValues();
        values.put("book_number", bookNumber);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", noteText);
        values.put("date", dateFormat.format(now));

        // Zero from findNoteId means no note exists yet, so a new row is inserted.
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", values, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes the note with that _id; an id that does not exist deletes nothing.
     */
    public void deleteNote(int noteId) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + noteId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns text, date and id joined by "|" in that order, or null when the verse has no note. A
     * "|" inside the note text therefore adds an extra field when split.
     */
    public String getNoteText(int bookNumber, int chapter, int verse) {
        String query = "SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber
                + " AND chapter = " + chapter
                + " AND verse = " + verse;

        Cursor cursor = database.rawQuery(query, null);
        String result = null;

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    public String getSubheading(int bookNumber, int chapter, int verse) {
        // The table is created on each call if absent, so the query below runs even on a file
        // without subheadings and then simply returns null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_number int(11) NOT NULL, "
                + "chapter int(11) NOT NULL, "
                + "verse int(11) NOT NULL, "
                + "subheading text NOT NULL);");

        String query = "SELECT subheading FROM cabezales WHERE book_number = " + bookNumber
                + " AND chapter = " + chapter
                + " AND verse = " + verse;

        Cursor cursor = database.rawQuery(query, null);
        String subheading = null;

        if (cursor != null && cursor.moveToFirst()) {
            subheading = prefsHelper.applyTextMode(cursor.getString(0), TambemDesprez.textMode);
        }

        if (cursor != null) {
            cursor.close();
        }

        return subheading;
    }

    /**
     * Matches only a commentary whose range starts at the given chapter and verse, and returns
     * null when the table is missing or nothing matches.
     */
    public String getCommentary(int bookNumber, int chapter, int verse) {
        String commentary = null;
        // Checking first keeps the query from failing on a database file that has no comentarios
        // table.
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text FROM comentarios WHERE book_number = " + bookNumber
                    + " AND chapter_number_from = " + chapter
                    + " AND verse_number_from = " + verse;

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                commentary = prefsHelper.applyTextMode(cursor.getString(0), TambemDesprez.textMode);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return commentary;
    }
}
