/*
 * Implements the Room database behind PrismDatabase for four tables: tracks, playlists, the
 * playlist_tracks link table and taste_actions. createOpenDelegate returns the object Room drives
 * when the file is opened. On a fresh file it creates all tables and records the identity hash. On
 * every open it enables foreign keys and starts invalidation tracking, and onValidateSchema checks
 * the on-disk layout table by table against the expected shape. The three DAOs are created lazily
 * with this database as their shared connection owner and are reused for the life of the instance.
 */
package com.gallavia.nativeapp.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.gallavia.nativeapp.data.local.dao.PlaylistDao
import com.gallavia.nativeapp.data.local.dao.PlaylistDao_Impl
import com.gallavia.nativeapp.data.local.dao.TasteDao
import com.gallavia.nativeapp.data.local.dao.TasteDao_Impl
import com.gallavia.nativeapp.data.local.dao.TrackDao
import com.gallavia.nativeapp.data.local.dao.TrackDao_Impl
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PrismDatabase_Impl : PrismDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so the first call to trackDao() builds one
   * TrackDao_Impl bound to this database and every later call, from any thread, gets that same
   * instance.
   */
  private val _trackDao: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  private val _tasteDao: Lazy<TasteDao> = lazy {
    TasteDao_Impl(this)
  }

  /**
   * Room calls this once to obtain the delegate that creates, drops, opens and validates the
   * schema; the delegate itself holds no state beyond its constructor values.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are schema version 2, the identity hash and a legacy hash; the identity hash
    // must match the value written into room_master_table below, or Room treats the stored schema
    // as different.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "5edfbb8c049250a76c0aa632963b4bd3", "3f829b9351f3b89751dd337afb9ee2d9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullable columns here are localArtworkPath, filePath and lastPlayedAt; the isOffline and
        // isFavorite flags are stored as INTEGER, and a row is keyed by its text id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `artworkUrl` TEXT NOT NULL, `localArtworkPath` TEXT, `streamUrl` TEXT NOT NULL, `filePath` TEXT, `isOffline` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `playCount` INTEGER NOT NULL, `lastPlayedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_artist` ON `tracks` (`artist`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_isOffline` ON `tracks` (`isOffline`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_isFavorite` ON `tracks` (`isFavorite`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_addedAt` ON `tracks` (`addedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `isCurated` INTEGER NOT NULL, `autoDownload` INTEGER NOT NULL, `coverUrl` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The composite key lets a track appear at most once per playlist. Deleting a playlist
        // cascades to its rows here. With foreign keys enabled, deleting a track that is still
        // listed fails under NO ACTION.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlist_tracks` (`playlistId` TEXT NOT NULL, `trackId` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `trackId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`trackId`) REFERENCES `tracks`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Both foreign key columns get their own index, which the validation below also expects.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_tracks_playlistId` ON `playlist_tracks` (`playlistId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_tracks_trackId` ON `playlist_tracks` (`trackId`)")
        // trackId here has no foreign key, so taste actions can name tracks that are absent from
        // tracks; ids come from AUTOINCREMENT and are not reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `taste_actions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackId` TEXT NOT NULL, `artist` TEXT NOT NULL, `title` TEXT NOT NULL, `actionType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_taste_actions_artist` ON `taste_actions` (`artist`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_taste_actions_timestamp` ON `taste_actions` (`timestamp`)")
        // The master table holds the identity hash that later opens compare against the hash given
        // to the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5edfbb8c049250a76c0aa632963b4bd3')")
      }

      // Drops only the four entity tables; their indices go with them, and room_master_table is
      // left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `playlists`")
        connection.execSQL("DROP TABLE IF EXISTS `playlist_tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `taste_actions`")
      }

      // No extra setup is done after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking on this connection so that observers of the four tables learn of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before migration steps run; the tables declared
        // here include no such tables.
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration completes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn (tracks, playlists, playlist_tracks, taste_actions) this builds the
      // expected columns, foreign keys and indices and reads the actual ones from the connection.
      // It returns a failure at the first table that differs, so a later mismatch is reported only
      // after earlier ones are fixed.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, primary key position, default
        // value and origin; position 1 marks id as the sole key column and 0 marks a non-key
        // column.
        _columnsTracks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTracks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsTracks.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, 1))
        _columnsTracks.put("album", TableInfo.Column("album", "TEXT", true, 0, null, 1))
        _columnsTracks.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true,
            0, null, 1))
        _columnsTracks.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", true, 0, null, 1))
        // A not-null flag of false matches the nullable localArtworkPath column in the CREATE
        // statement; if one side changes without the other, validation fails.
        _columnsTracks.put("localArtworkPath", TableInfo.Column("localArtworkPath", "TEXT", false,
            0, null, 1))
        _columnsTracks.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, 1))
        _columnsTracks.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null, 1))
        _columnsTracks.put("isOffline", TableInfo.Column("isOffline", "INTEGER", true, 0, null, 1))
        _columnsTracks.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1))
        _columnsTracks.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", true, 0,
            null, 1))
        _columnsTracks.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1))
        _columnsTracks.put("playCount", TableInfo.Column("playCount", "INTEGER", true, 0, null, 1))
        _columnsTracks.put("lastPlayedAt", TableInfo.Column("lastPlayedAt", "INTEGER", false, 0,
            null, 1))
        // An empty set means tracks must have no foreign keys at all for the comparison to pass.
        val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; each entry mirrors one
        // CREATE INDEX above.
        _indicesTracks.add(TableInfo.Index("index_tracks_artist", false, listOf("artist"),
            listOf("ASC")))
        _indicesTracks.add(TableInfo.Index("index_tracks_isOffline", false, listOf("isOffline"),
            listOf("ASC")))
        _indicesTracks.add(TableInfo.Index("index_tracks_isFavorite", false, listOf("isFavorite"),
            listOf("ASC")))
        _indicesTracks.add(TableInfo.Index("index_tracks_addedAt", false, listOf("addedAt"),
            listOf("ASC")))
        val _infoTracks: TableInfo = TableInfo("tracks", _columnsTracks, _foreignKeysTracks,
            _indicesTracks)
        val _existingTracks: TableInfo = TableInfo.read(connection, "tracks")
        // Equality covers columns, foreign keys and indices, so any edit to a CREATE statement
        // must be repeated in these expectations or every open reports a mismatch.
        if (!_infoTracks.equals(_existingTracks)) {
          // The failure message names the table and entity class and prints the expected and found
          // layouts one after the other.
          return RoomOpenDelegate.ValidationResult(false, """
              |tracks(com.gallavia.nativeapp.data.local.entity.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTracks + """
              |
              | Found:
              |""".trimMargin() + _existingTracks)
        }
        val _columnsPlaylists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaylists.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPlaylists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsPlaylists.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsPlaylists.put("isCurated", TableInfo.Column("isCurated", "INTEGER", true, 0, null,
            1))
        _columnsPlaylists.put("autoDownload", TableInfo.Column("autoDownload", "INTEGER", true, 0,
            null, 1))
        _columnsPlaylists.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, 1))
        _columnsPlaylists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysPlaylists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // playlists has no secondary indices, so any index added to it on disk would fail this
        // check.
        val _indicesPlaylists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylists: TableInfo = TableInfo("playlists", _columnsPlaylists,
            _foreignKeysPlaylists, _indicesPlaylists)
        val _existingPlaylists: TableInfo = TableInfo.read(connection, "playlists")
        if (!_infoPlaylists.equals(_existingPlaylists)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playlists(com.gallavia.nativeapp.data.local.entity.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylists + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylists)
        }
        val _columnsPlaylistTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 follow PRIMARY KEY(playlistId, trackId): playlistId is the first
        // key column and trackId the second.
        _columnsPlaylistTracks.put("playlistId", TableInfo.Column("playlistId", "TEXT", true, 1,
            null, 1))
        _columnsPlaylistTracks.put("trackId", TableInfo.Column("trackId", "TEXT", true, 2, null, 1))
        _columnsPlaylistTracks.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            1))
        _columnsPlaylistTracks.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysPlaylistTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns, matching the CASCADE rule for playlists in the CREATE
        // statement.
        _foreignKeysPlaylistTracks.add(TableInfo.ForeignKey("playlists", "CASCADE", "NO ACTION",
            listOf("playlistId"), listOf("id")))
        // The tracks reference uses NO ACTION for both delete and update, as declared in the
        // CREATE statement.
        _foreignKeysPlaylistTracks.add(TableInfo.ForeignKey("tracks", "NO ACTION", "NO ACTION",
            listOf("trackId"), listOf("id")))
        val _indicesPlaylistTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlaylistTracks.add(TableInfo.Index("index_playlist_tracks_playlistId", false,
            listOf("playlistId"), listOf("ASC")))
        _indicesPlaylistTracks.add(TableInfo.Index("index_playlist_tracks_trackId", false,
            listOf("trackId"), listOf("ASC")))
        val _infoPlaylistTracks: TableInfo = TableInfo("playlist_tracks", _columnsPlaylistTracks,
            _foreignKeysPlaylistTracks, _indicesPlaylistTracks)
        val _existingPlaylistTracks: TableInfo = TableInfo.read(connection, "playlist_tracks")
        if (!_infoPlaylistTracks.equals(_existingPlaylistTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playlist_tracks(com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef).
              | Expected:
              |""".trimMargin() + _infoPlaylistTracks + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylistTracks)
        }
        val _columnsTasteActions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The INTEGER id at key position 1 matches the AUTOINCREMENT primary key.
        _columnsTasteActions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTasteActions.put("trackId", TableInfo.Column("trackId", "TEXT", true, 0, null, 1))
        _columnsTasteActions.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, 1))
        _columnsTasteActions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsTasteActions.put("actionType", TableInfo.Column("actionType", "TEXT", true, 0, null,
            1))
        _columnsTasteActions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysTasteActions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasteActions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTasteActions.add(TableInfo.Index("index_taste_actions_artist", false,
            listOf("artist"), listOf("ASC")))
        _indicesTasteActions.add(TableInfo.Index("index_taste_actions_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoTasteActions: TableInfo = TableInfo("taste_actions", _columnsTasteActions,
            _foreignKeysTasteActions, _indicesTasteActions)
        val _existingTasteActions: TableInfo = TableInfo.read(connection, "taste_actions")
        if (!_infoTasteActions.equals(_existingTasteActions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |taste_actions(com.gallavia.nativeapp.data.local.entity.TasteActionEntity).
              | Expected:
              |""".trimMargin() + _infoTasteActions + """
              |
              | Found:
              |""".trimMargin() + _existingTasteActions)
        }
        // Reached only when all four tables match their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Watches the four tables; the map arguments are empty because there are no full-text shadow
   * tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "playlists",
        "playlist_tracks", "taste_actions")
  }

  public override fun clearAllTables() {
    // Deletes the rows of the four tables; true signals that the schema uses foreign keys, since
    // playlist_tracks refers to both playlists and tracks.
    super.performClear(true, "tracks", "playlists", "playlist_tracks", "taste_actions")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation reports needing, so
   * Room can check that the required converters are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TasteDao::class, TasteDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migration steps between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily created instance; the same applies to playlistDao() and tasteDao().
   */
  public override fun trackDao(): TrackDao = _trackDao.value

  public override fun playlistDao(): PlaylistDao = _playlistDao.value

  public override fun tasteDao(): TasteDao = _tasteDao.value
}
