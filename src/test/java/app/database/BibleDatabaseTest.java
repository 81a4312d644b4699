/*
 * Checks BibleDatabase against the small database that the started app copies in: three books, a
 * few verses, notes, marks, subheadings, commentary and blessings. Each test waits for the
 * launch's setup task, takes the shared instance and acquires a connection before querying.
 * Results come back as cursors that the tests read and then close. Some tests drop a table or move
 * the file away between a release and an acquire, to see how the queries behave when data or the
 * file is missing.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biblia.sagrada.completa.StartedAppTest;
import biblia.sagrada.completa.escutainferi.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Each job of BibleDatabase through the instance that the started app prepared. */
public class BibleDatabaseTest extends StartedAppTest {

    /**
     * StartedAppTest closes this instance and clears its static field after each test, so every
     * test gets a new one.
     */
    private BibleDatabase db;

    @Before
    public void openPreparedDatabase() throws Exception {
        // Blocks until the setup task queued by onCreate has run, so the database file exists
        // before any query.
        awaitSetup();
        db = BibleDatabase.getInstance(app());
        // Holds are counted, as onlyTheLastReleaseClosesTheConnection shows, so a release later in
        // a test balances this acquire.
        db.acquireDatabase();
    }

    /**
     * Reads the _id column of every row from the first one, then closes the cursor, so the caller
     * must not use it again.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        return ids;
    }

    /** Drops a table from the file while the helper's connection is closed, then reopens it. */
    private void dropTable(String table) {
        db.releaseDatabase();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE " + table);
        file.close();
        db.acquireDatabase();
    }

    @Test
    public void booksMapBetweenIdAndBookNumberWithCachedNames() {
        SharedPreferences preferences = AppPrefs.vsobaiPerfi.getPreferences(app());

        // The range is inclusive on row ids, so 2 to 3 yields both rows.
        assertEquals(Arrays.asList(2, 3), ids(db.getBooksInRange(2, 3)));
        assertEquals(3, db.getBookCount());
        // getBookName takes a book number (20) and getBookNameById takes a row id (3). Each stores
        // the name it finds in preferences under its own key prefix followed by the argument.
        assertEquals("Êxodo", db.getBookName(20));
        assertEquals("Êxodo", preferences.getString("jcheiroImundi_20", null));
        assertEquals("Levítico", db.getBookNameById(3));
        assertEquals("Levítico", preferences.getString("kgentiosSuave_3", null));
        // The mapping goes both ways: number 20 is id 2, and id 3 is number 30.
        assertEquals(2, db.getBookIdByNumber(20));
        assertEquals(30, db.getBookNumber(3));
        // An unknown number gives null for the name and 0 for the id, so 0 means not found.
        assertNull(db.getBookName(99));
        assertEquals(0, db.getBookIdByNumber(99));
    }

    @Test
    public void chaptersOfABook() {
        assertEquals(2, db.getChapterCount(1));
        assertEquals(1, db.getChapterCount(2));
        // The cursor is read without moveToFirst, so it comes back already on its first row;
        // column 1 holds the chapter number.
        Cursor chapters = db.getChaptersOfBook(1);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(1));
        chapters.moveToNext();
        assertEquals(2, chapters.getInt(1));
        chapters.close();
    }

    @Test
    public void versesByChapterByBookNumberAndById() {
        // Book id 1, chapter 2 holds verse ids 4 and 5; ids() rewinds this cursor and closes it.
        Cursor chapter = db.getChapterVerses(1, 2);
        chapter.moveToFirst();
        assertEquals("O rio corria entre as pedras.", chapter.getString(chapter.getColumnIndexOrThrow("texto")));
        assertEquals(Arrays.asList(4, 5), ids(chapter));

        // The arguments are book number, chapter and verse. For 20, 1, 2 the cursor is already on
        // the row with id 7 in column 0 and book id 2 in libro.
        Cursor verse = db.getVerse(20, 1, 2);
        assertEquals(7, verse.getInt(0));
        assertEquals(2, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        verse.close();

        // The lookup by verse id also comes back positioned without a move.
        Cursor byId = db.getVerseById(9);
        assertEquals("Havia paz nas tendas e alegria nas mesas.", byId.getString(byId.getColumnIndexOrThrow("texto")));
        byId.close();
    }

    @Test
    public void searchHighlightsMatchesCaseInsensitively() {
        // The arguments are book id 1, chapter 1 and the term. Uppercase LUZ matches both "luz"
        // and "Luz", and each match is wrapped in highlight markup in column 4, keeping the
        // verse's own casing.
        Cursor found = db.searchVerses(1, 1, "LUZ");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("No começo havia silêncio e a <span style='background-color: #ffeb3b'>"
                + "<font color='#1a1a1a'>luz</font></span> chegou.", found.getString(4));
        found.moveToNext();
        assertEquals(3, found.getInt(0));
        assertTrue(found.getString(4).contains("<font color='#1a1a1a'>Luz</font>"));
        found.close();

        // No match gives an empty cursor that is already closed, so callers check the count before
        // reading.
        Cursor none = db.searchVerses(1, 1, "mar");
        assertEquals(0, none.getCount());
        assertTrue(none.isClosed());

        // A term with an unbalanced parenthesis gives no rows rather than an exception.
        assertEquals(0, db.searchVerses(1, 1, "luz (").getCount());
    }

    @Test
    public void bisFlagTogglesOnAndOff() {
        // Takes the verse id as a string and returns the new state: true when the flag is set,
        // false when it is cleared.
        assertTrue(db.toggleBis("4"));
        assertTrue(db.isVerseFlagged("4"));
        assertEquals(Arrays.asList(4), ids(db.getFlaggedVerses()));

        assertFalse(db.toggleBis("4"));
        assertFalse(db.isVerseFlagged("4"));
        assertEquals(Arrays.asList(), ids(db.getFlaggedVerses()));
    }

    @Test
    public void colourMarkOfAnyColourTogglesOnAndOff() {
        // Colour 7 is stored in the mark column, and a second toggle with the same colour clears
        // the mark.
        assertTrue(db.toggleMark("5", 7));
        assertTrue(db.isVerseMarked("5"));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(7, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();

        assertFalse(db.toggleMark("5", 7));
        assertFalse(db.isVerseMarked("5"));
        assertEquals(Arrays.asList(), ids(db.getMarkedVerses()));
    }

    @Test
    public void noteIsSavedOncePerVerseListedAndDeleted() {
        // Notes are keyed by book number, chapter and verse, so a second save updates the same row
        // and keeps its id.
        db.saveNote(20, 1, 2, "primeira");
        int noteId = db.findNoteId(20, 1, 2);
        assertNotEquals(0, noteId);
        db.saveNote(20, 1, 2, "segunda");
        assertEquals(noteId, db.findNoteId(20, 1, 2));

        // getNoteText joins the text, the stored timestamp and the note id with pipes.
        String[] parts = db.getNoteText(20, 1, 2).split("\\|");
        assertEquals("segunda", parts[0]);
        assertTrue(parts[1].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(String.valueOf(noteId), parts[2]);

        Cursor notes = db.getNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        // Each note row joins its verse: column 0 holds verse id 7, column 4 the verse text,
        // column 7 the note, and column 8 the date as formatDate renders it, in parentheses.
        assertEquals(7, notes.getInt(0));
        assertEquals("De noite a luz do fogo guiava a todos.", notes.getString(4));
        assertEquals("segunda", notes.getString(7));
        assertTrue(notes.getString(8).matches("\\(\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}\\)"));
        notes.close();

        // After deletion both lookups report absence: 0 for the id and null for the text.
        db.deleteNote(noteId);
        assertEquals(0, db.findNoteId(20, 1, 2));
        assertNull(db.getNoteText(20, 1, 2));
    }

    @Test
    public void subheadingOrNullAndTableCreatedWhereAbsent() {
        // The key is book number 10, chapter 1, verse 1; a verse without a subheading gives null.
        assertEquals("O começo de tudo", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));

        // With the table gone the query returns null, and tableExists afterwards shows that the
        // table has been created again.
        dropTable("cabezales");
        assertNull(db.getSubheading(10, 1, 1));
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(db.tableExists(file, "cabezales"));
        file.close();
    }

    @Test
    public void commentaryAtItsStartingVerseOrNull() {
        // A commentary is found only at the verse where it starts, so verse 2 of the same chapter
        // gives null.
        assertEquals("A caminhada mostra a confiança do povo.", db.getCommentary(20, 1, 1));
        assertNull(db.getCommentary(20, 1, 2));

        // A missing table also gives null rather than an exception.
        dropTable("comentarios");
        assertNull(db.getCommentary(20, 1, 1));
    }

    @Test
    public void randomBlessingGoesThroughEveryRowBeforeRepeating() {
        // Three calls over the three-row table must return three different rows, each a list of
        // five strings ending with the book name and the verse text.
        Set<List<String>> blessings = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            blessings.add(db.getRandomBlessing());
        }

        assertEquals(new HashSet<>(Arrays.asList(
                Arrays.asList("1", "1", "1", "Gênesis", "No começo havia silêncio e a luz chegou."),
                Arrays.asList("1", "2", "1", "Êxodo", "O povo caminhou pelo deserto em paz."),
                Arrays.asList("2", "3", "1", "Levítico", "Havia paz nas tendas e alegria nas mesas.")
        )), blessings);
        // A fourth call, made after every row has been used, still returns one of the same rows.
        assertTrue(blessings.contains(db.getRandomBlessing()));
    }

    @Test
    public void onlyTheLastReleaseClosesTheConnection() {
        // This second acquire adds a hold, so the first release leaves the connection open and
        // only the second closes it.
        db.acquireDatabase();
        db.releaseDatabase();
        assertTrue(db.isDatabaseOpen());
        db.releaseDatabase();
        assertFalse(db.isDatabaseOpen());

        db.acquireDatabase();
        // close shuts the connection even while a hold is outstanding.
        db.close();
        assertFalse(db.isDatabaseOpen());

        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        // tableExists checks the SQLiteDatabase it is given, not the helper's own connection.
        assertTrue(db.tableExists(file, "libros"));
        assertFalse(db.tableExists(file, "nada"));
        file.close();
    }

    @Test
    public void methodsThatOpenOnDemandGiveNothingWhenTheFileCannotBeOpenedAndOpenItOnceItCan() {
        // Releases the hold taken in setup, then renames the file so that the next open fails.
        db.releaseDatabase();
        File away = new File(DB_PATH + ".away");
        new File(DB_PATH).renameTo(away);

        // Each on-demand method gives its empty value (a null cursor, a null name or a count of 0)
        // and leaves the connection closed.
        assertNull(db.getBooksInRange(1, 3));
        assertNull(db.getBookNameById(1));
        assertEquals(0, db.getChapterCount(1));
        assertFalse(db.isDatabaseOpen());

        away.renameTo(new File(DB_PATH));
        // Once the file is back, the next call opens it again without an explicit acquire.
        assertEquals(Arrays.asList(1, 2, 3), ids(db.getBooksInRange(1, 3)));
    }
}
