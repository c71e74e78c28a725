/*
 * Keeps the game catalog in an on-device SQLite database, with tables for folders, game rows, two
 * scan caches and the keys of games the user has removed. Scanners write rows through put,
 * updateAvailability, updateArchiveCatalog and markFileDeleted. listings reads every row, drops
 * retired rows and archive metadata entries, and groups copies of the same game by listing key. It
 * then merges each group into one Game whose sources let setFavorite and remove act on every copy
 * at once. onCreate builds the whole schema, while onUpgrade adds the same pieces step by step for
 * older databases.
 */
package com.fenlatra.retrotv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Library extends SQLiteOpenHelper {
    /**
     * Immutable view of one games row, or of a group of rows that listings treats as one game.
     */
    static final class Game {
        final String id, system, title, uri, folder, entry, parent, revision, cover, archiveHash, archiveMember, romHash;
        final boolean available, favorite, catalogCurrent;
        final long played;
        final List<Game> sources;

        /**
         * The first twelve columns are read by position, so the cursor must return the games
         * columns in table order, as SELECT * and a null column list do. The later columns are
         * looked up by name; when one is missing, the field falls back to an empty string, and
         * catalogCurrent falls back to true.
         */
        Game(Cursor c) {
            id = c.getString(0);
            system = c.getString(1);
            title = c.getString(2);
            uri = c.getString(3);
            folder = c.getString(4);
            entry = c.getString(5);
            parent = c.getString(6);
            revision = c.getString(7);
            available = c.getInt(8) != 0;
            favorite = c.getInt(9) != 0;
            played = c.getLong(10);
            cover = c.getString(11);
            int hash = c.getColumnIndex("archive_hash");
            archiveHash = hash < 0 ? "" : c.getString(hash);
            int member = c.getColumnIndex("archive_member");
            archiveMember = member < 0 ? "" : c.getString(member);
            int current = c.getColumnIndex("catalog_current");
            catalogCurrent = current < 0 || c.getInt(current) != 0;
            int hashedMedia = c.getColumnIndex("rom_hash");
            romHash = hashedMedia < 0 ? "" : c.getString(hashedMedia);
            sources = Collections.singletonList(this);
        }

        /**
         * Identity fields come from the first element, so the caller must sort the preferred copy
         * first, as listings does. The merged game is a favorite if any copy is, and its played
         * time is the latest among the copies. An empty list throws from get(0).
         */
        Game(List<Game> alternatives) {
            Game first = alternatives.get(0);
            id = first.id;
            system = first.system;
            title = first.title;
            uri = first.uri;
            folder = first.folder;
            entry = first.entry;
            parent = first.parent;
            revision = first.revision;
            cover = first.cover;
            archiveHash = first.archiveHash;
            archiveMember = first.archiveMember;
            available = first.available;
            catalogCurrent = true;
            romHash = first.romHash;
            favorite = alternatives.stream().anyMatch(game -> game.favorite);
            played = alternatives.stream().mapToLong(game -> game.played).max().orElse(0);
            sources = Collections.unmodifiableList(alternatives);
        }

        /**
         * 64 characters is the length of a hex SHA-256, the form that key returns.
         */
        boolean hasSegaRomHash() {
            return "segaMD".equals(system) && romHash.length() == 64;
        }

        /**
         * Sega cartridges with a ROM hash group by content, so the same ROM found in different
         * places becomes one listing. Everything else groups by archive.
         */
        String listingKey() {
            return hasSegaRomHash() ? "sega-rom/" + romHash : archiveListingKey();
        }

        /**
         * For example, archiveHash "ab12", system "nes", an empty archiveMember and entry "x.nes"
         * give "ab12/nes/x.nes". A row with no archive hash or an empty entry uses its own id, so
         * it forms a group by itself.
         */
        private String archiveListingKey() {
            return !archiveHash.isEmpty() && !entry.isEmpty() ?
                archiveHash + "/" + system + "/" + (archiveMember.isEmpty() ? entry : archiveMember) : id;
        }

        /**
         * True when the row points at the library-packs copy named after its own archive hash;
         * listings uses this only as a tiebreaker.
         */
        boolean importedArchive() {
            return !archiveHash.isEmpty() && uri.endsWith("/library-packs/" + archiveHash + ".zip");
        }
    }

    /**
     * Raising this number needs a matching step in onUpgrade, or upgraded databases will lack the
     * new schema.
     */
    private static final int VERSION = 7;

    Library(Context c) {
        super(c, "retro-library.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must produce the same schema that onUpgrade reaches from any older version, since both
        // paths end at VERSION.
        db.execSQL("CREATE TABLE folders(uri TEXT PRIMARY KEY, label TEXT NOT NULL)");
        db.execSQL("CREATE TABLE games(" +
            "id TEXT PRIMARY KEY, system TEXT NOT NULL, title TEXT NOT NULL," +
            " uri TEXT NOT NULL, folder TEXT NOT NULL, entry TEXT NOT NULL," +
            " parent TEXT NOT NULL, revision TEXT NOT NULL, available INTEGER NOT NULL," +
            " favorite INTEGER NOT NULL DEFAULT 0, played INTEGER NOT NULL DEFAULT 0," +
            " cover TEXT NOT NULL DEFAULT '', archive_hash TEXT NOT NULL DEFAULT ''," +
            " archive_member TEXT NOT NULL DEFAULT ''," +
            " catalog_current INTEGER NOT NULL DEFAULT 1," +
            " rom_hash TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX game_origin ON games(folder,uri)");
        db.execSQL("CREATE INDEX game_played ON games(played)");
        addScanCache(db);
        addArtworkCache(db);
        addRemovedGames(db);
        db.execSQL("CREATE INDEX game_rom_hash ON games(rom_hash)");
    }

    private void addRemovedGames(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE removed_games(key TEXT PRIMARY KEY)");
    }

    private void addArtworkCache(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE archive_artwork(uri TEXT PRIMARY KEY, revision TEXT NOT NULL)");
        db.execSQL("CREATE INDEX game_archive_hash ON games(archive_hash)");
    }

    /**
     * Holds archive uri and revision pairs that emptyArchive looks up and recordEmptyArchive
     * writes.
     */
    private void addScanCache(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE empty_archives(uri TEXT PRIMARY KEY, revision TEXT NOT NULL)");
    }

    /**
     * The steps are not exclusive, so a database of any older version passes through every later
     * step in order. Only version 1 databases lack the scan cache table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) addScanCache(db);
        if (oldVersion < 3) db.execSQL("ALTER TABLE games ADD COLUMN archive_hash TEXT NOT NULL DEFAULT ''");
        if (oldVersion < 4) addArtworkCache(db);
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE games ADD COLUMN archive_member TEXT NOT NULL DEFAULT ''");
            addRemovedGames(db);
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE games ADD COLUMN catalog_current INTEGER NOT NULL DEFAULT 1");
            // Clears archive_member on all archive entry rows, so their listing keys fall back to
            // entry until put writes a member again.
            db.execSQL("UPDATE games SET archive_member='' WHERE entry<>''");
            // Discard previous negative scan decisions once.
            db.delete("empty_archives", null, null);
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE games ADD COLUMN rom_hash TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX game_rom_hash ON games(rom_hash)");
        }
    }

    /**
     * Replacing on conflict lets adding an existing folder update its label.
     */
    void addFolder(Uri uri, String label) {
        ContentValues row = new ContentValues();
        row.put("uri", uri.toString());
        row.put("label", label);
        getWritableDatabase().insertWithOnConflict("folders", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    String[] folders() {
        List<String> results = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT uri FROM folders ORDER BY label", null)) {
            while (c.moveToNext()) results.add(c.getString(0));
        }
        return results.toArray(new String[0]);
    }

    /**
     * Game rows of the folder are kept but marked unavailable. Both changes happen in one
     * transaction, so neither happens without the other.
     */
    void removeFolder(String uri) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("folders", "uri=?", new String[]{uri});
            db.execSQL("UPDATE games SET available=0 WHERE folder=?", new Object[]{uri});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every row, including retired and unavailable ones, each as a single-source Game.
     */
    List<Game> games() {
        List<Game> results = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT * FROM games ORDER BY title COLLATE NOCASE", null)) {
            while (c.moveToNext()) results.add(new Game(c));
        }
        return results;
    }

    /**
     * Only rows still in the current catalog are returned; each row becomes its own single-source
     * Game.
     */
    List<Game> archiveSources(String archiveHash) {
        List<Game> sources = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("games", null,
            "archive_hash=? AND catalog_current=1", new String[]{archiveHash}, null, null, null)) {
            while (c.moveToNext()) sources.add(new Game(c));
        }
        return sources;
    }

    List<Game> segaRomSources(String romHash) {
        List<Game> sources = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("games", null,
            "rom_hash=? AND system='segaMD' AND catalog_current=1",
            new String[]{romHash}, null, null, null)) {
            while (c.moveToNext()) sources.add(new Game(c));
        }
        return sources;
    }

    /**
     * A hit needs the same revision as well, so a changed revision reads as not yet scanned.
     */
    boolean artworkScanned(String uri, String revision) {
        try (Cursor c = getReadableDatabase().query("archive_artwork", new String[]{"uri"},
            "uri=? AND revision=?", new String[]{uri, revision}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    void recordArtworkScan(String uri, String revision) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("revision", revision);
        getWritableDatabase().insertWithOnConflict("archive_artwork", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    List<Game> listings() {
        return listings(false);
    }

    /**
     * With hidden false, this returns only groups the user has not removed; with hidden true, it
     * returns only removed groups. The LinkedHashMap keeps groups in the title order of games().
     */
    List<Game> listings(boolean hidden) {
        Set<String> removed = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT key FROM removed_games", null)) {
            while (c.moveToNext()) removed.add(c.getString(0));
        }
        Map<String, List<Game>> groups = new LinkedHashMap<>();
        for (Game game : games()) {
            if (game.catalogCurrent && !GameFiles.archiveMetadata(game.entry)) {
                groups.computeIfAbsent(game.listingKey(), key -> new ArrayList<>()).add(game);
            }
        }
        List<Game> results = new ArrayList<>(groups.size());
        // Preferred copy first: available copies before unavailable ones, then the most recently
        // played, then imported archive copies, then the lowest id. For example, an unavailable
        // copy played yesterday sorts after an available copy never played.
        Comparator<Game> need = Comparator.comparing((Game game) -> game.available).reversed()
            .thenComparing(Comparator.comparingLong((Game game) -> game.played).reversed())
            .thenComparing(Comparator.comparing(Game::importedArchive).reversed())
            .thenComparing(game -> game.id);
        for (List<Game> copies : groups.values()) {
            // The check covers the group key and each copy's id and archive key, which are the
            // three kinds remove writes. A mark made before a Sega ROM was fingerprinted still
            // matches through the archive key after the listing key changes to the sega-rom form.
            boolean userRemoved = removed.contains(copies.get(0).listingKey()) || copies.stream()
                    .anyMatch(game -> removed.contains(game.id) ||
                            removed.contains(game.archiveListingKey()));
            if (userRemoved != hidden) continue;
            copies.sort(need);
            // A single copy is returned as it is, keeping its own catalogCurrent and sources.
            results.add(copies.size() == 1 ? copies.get(0) : new Game(copies));
        }
        return results;
    }

    /**
     * The shorter overloads pass empty strings for the missing values, so calling one on an
     * existing row clears its archive hash, member or ROM hash.
     */
    void put(String id, String system, String title, String uri, String folder,
        String entry, String parent, String revision) {
        put(id, system, title, uri, folder, entry, parent, revision, "", "");
    }

    void put(String id, String system, String title, String uri, String folder,
        String entry, String parent, String revision, String archiveHash) {
        put(id, system, title, uri, folder, entry, parent, revision, archiveHash, "");
    }

    void put(String id, String system, String title, String uri, String folder,
        String entry, String parent, String revision, String archiveHash, String archiveMember) {
        put(id, system, title, uri, folder, entry, parent, revision, archiveHash,
            archiveMember, "");
    }

    /**
     * Upserts by id: it tries an update first and inserts only when no row matched. Each write
     * sets available and catalog_current back to 1, which revives retired rows that are seen
     * again. favorite, played and cover are left unchanged on update and take their column
     * defaults on insert.
     */
    void put(String id, String system, String title, String uri, String folder,
        String entry, String parent, String revision, String archiveHash,
        String archiveMember, String romHash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("system", system);
        row.put("title", RomFormats.normalized(title));
        row.put("uri", uri);
        row.put("folder", folder);
        row.put("entry", entry);
        row.put("parent", parent);
        row.put("revision", revision);
        row.put("available", 1);
        row.put("archive_hash", archiveHash);
        row.put("archive_member", archiveMember);
        row.put("catalog_current", 1);
        row.put("rom_hash", romHash);
        if (db.update("games", row, "id=?", new String[]{id}) == 0) {
            row.put("id", id);
            db.insertOrThrow("games", null, row);
        }
    }

    /**
     * Writes or deletes one removed_games key for the group key and for every source's id and
     * archive key; the set drops duplicates. Ignoring conflicts makes a repeated removal a no-op.
     */
    void remove(Game game, boolean removed) {
        SQLiteDatabase db = getWritableDatabase();
        Set<String> ids = new HashSet<>();
        ids.add(game.listingKey());
        for (Game source : game.sources) {
            ids.add(source.id);
            ids.add(source.archiveListingKey());
        }
        db.beginTransaction();
        try {
            for (String id : ids) {
                if (removed) {
                    ContentValues row = new ContentValues();
                    row.put("key", id);
                    db.insertWithOnConflict("removed_games", null, row,
                            SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    db.delete("removed_games", "key=?", new String[]{id});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks only at current rows from this archive uri that have an entry. Ids in retained are
     * left as they are here; put sets them back to available when it rewrites them.
     */
    void updateArchiveCatalog(String uri, Set<String> retained) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor c = db.rawQuery(
            "SELECT id FROM games WHERE uri=? AND entry<>'' AND catalog_current=1",
            new String[]{uri})) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                if (!retained.contains(id)) {
                    // Entries no longer in the archive's catalog are retired, not deleted.
                    db.execSQL(
                            "UPDATE games SET available=0, catalog_current=0 WHERE id=?",
                            new Object[]{id});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets only rom_hash. For a segaMD row given a 64-character hash, this changes its listing key
     * to the sega-rom form.
     */
    void fingerprintLegacyGame(String id, String romHash) {
        ContentValues values = new ContentValues();
        values.put("rom_hash", romHash);
        getWritableDatabase().update("games", values, "id=?", new String[]{id});
    }

    /**
     * Besides the row with this id, every row with an empty folder and the same uri is marked
     * unavailable.
     */
    void markFileDeleted(String id, String uri) {
        ContentValues values = new ContentValues();
        values.put("available", 0);
        getWritableDatabase().update("games", values,
            "id=? OR (folder='' AND uri=?)", new String[]{id, uri});
    }

    /**
     * Matches only the exact uri and revision, so a changed archive is scanned again.
     */
    boolean emptyArchive(String uri, String revision) {
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT 1 FROM empty_archives WHERE uri=? AND revision=?",
            new String[]{uri, revision})) {
            return c.moveToFirst();
        }
    }

    void recordEmptyArchive(String uri, String revision) {
        ContentValues row = new ContentValues();
        row.put("uri", uri);
        row.put("revision", revision);
        getWritableDatabase().insertWithOnConflict("empty_archives", null,
                row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every row in the folder ends up available exactly when its id is in present; an empty set
     * marks them all unavailable. Only rows whose value actually changes are written.
     */
    void updateAvailability(String folder, Set<String> present) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT id, available FROM games WHERE folder=?",
            new String[]{folder})) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                int wanted = present.contains(id) ? 1 : 0;
                if (wanted != c.getInt(1))
                    db.execSQL("UPDATE games SET available=? WHERE id=?", new Object[]{wanted, id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes every copy, because the merged game counts as a favorite when any copy is one.
     */
    void setFavorite(Game game, boolean favorite) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Game source : game.sources) update(source, "favorite", favorite ? 1 : 0);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a millisecond timestamp on game.id only, which for a merged game is its first sorted
     * copy.
     */
    void played(Game game) { update(game, "played", System.currentTimeMillis()); }

    void cover(Game game, String uri) {
        ContentValues values = new ContentValues();
        values.put("cover", uri);
        getWritableDatabase().update("games", values, "id=?", new String[]{game.id});
    }

    private void update(Game game, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("games", values, "id=?", new String[]{game.id});
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex digits, two per byte. For
     * example, byte -1 gives (0xff)>>>4 = 15 and 0xff&15 = 15, which append "ff". Checked
     * exceptions are rethrown unchecked.
     */
    static String key(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : hash) out.append(Character.forDigit((b & 0xff) >>> 4, 16))
                .append(Character.forDigit(b & 15, 16));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
