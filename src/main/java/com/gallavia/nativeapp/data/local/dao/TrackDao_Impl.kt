/*
 * Implements TrackDao over Room's SQLite connection API. Each query prepares its SQL, binds
 * arguments by position, steps through the rows and builds TrackEntity values from columns found
 * by name, then closes the statement in finally. Writes go through performSuspending inside a
 * transaction, one-shot reads through performSuspending read-only, and the Flow methods through
 * createFlow watching the tracks table, so any write to tracks re-runs them. The two insert
 * adapters share one binding layout and differ only in their conflict clause.
 */
package com.gallavia.nativeapp.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * db is the only state kept; every method takes its connection from it.
 */
public class TrackDao_Impl(
  private val db: RoomDatabase,
) : TrackDao {
  /**
   * Adapter used by insertTrack. Its fifteen placeholders line up one to one with the column list
   * and with the bind positions below.
   */
  private val insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity> = object :
      EntityInsertAdapter<TrackEntity>() {
    // OR REPLACE deletes the row with the clashing key before inserting. Every stored field,
    // playCount and isFavorite included, is then overwritten with what the entity carries.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `tracks` (`id`,`title`,`artist`,`album`,`durationSeconds`,`artworkUrl`,`localArtworkPath`,`streamUrl`,`filePath`,`isOffline`,`isFavorite`,`fileSizeBytes`,`addedAt`,`playCount`,`lastPlayedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds by position in createQuery's column order, from index 1 for id to index 15 for
    // lastPlayedAt. Adding a column means changing the SQL, these binds and the reading code
    // together.
    protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.artist)
      statement.bindText(4, entity.album)
      statement.bindLong(5, entity.durationSeconds)
      statement.bindText(6, entity.artworkUrl)
      // Nullable fields go through bindNull, as bindText takes only a non-null String. A track
      // without a local cover stores SQL NULL.
      val _tmpLocalArtworkPath: String? = entity.localArtworkPath
      if (_tmpLocalArtworkPath == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpLocalArtworkPath)
      }
      statement.bindText(8, entity.streamUrl)
      val _tmpFilePath: String? = entity.filePath
      if (_tmpFilePath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpFilePath)
      }
      // Booleans are stored as integers, true as 1 and false as 0. The WHERE isOffline = 1 and
      // isFavorite = 1 queries rely on that encoding.
      val _tmp: Int = if (entity.isOffline) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      val _tmp_1: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(11, _tmp_1.toLong())
      statement.bindLong(12, entity.fileSizeBytes)
      statement.bindLong(13, entity.addedAt)
      // playCount is an Int widened to Long, because integers are bound only as Long.
      statement.bindLong(14, entity.playCount.toLong())
      // A track never played carries lastPlayedAt null and is stored as NULL, not as 0.
      val _tmpLastPlayedAt: Long? = entity.lastPlayedAt
      if (_tmpLastPlayedAt == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpLastPlayedAt)
      }
    }
  }

  /**
   * Adapter used by insertTracks. It binds exactly as the first adapter and differs only in its
   * conflict clause.
   */
  private val insertAdapterOfTrackEntity_1: EntityInsertAdapter<TrackEntity> = object :
      EntityInsertAdapter<TrackEntity>() {
    // OR IGNORE leaves a row whose id is already stored untouched.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `tracks` (`id`,`title`,`artist`,`album`,`durationSeconds`,`artworkUrl`,`localArtworkPath`,`streamUrl`,`filePath`,`isOffline`,`isFavorite`,`fileSizeBytes`,`addedAt`,`playCount`,`lastPlayedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Same fifteen bindings as the REPLACE adapter. A change made to one must go into the other,
    // or single and batch inserts would store different columns.
    protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.artist)
      statement.bindText(4, entity.album)
      statement.bindLong(5, entity.durationSeconds)
      statement.bindText(6, entity.artworkUrl)
      val _tmpLocalArtworkPath: String? = entity.localArtworkPath
      if (_tmpLocalArtworkPath == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpLocalArtworkPath)
      }
      statement.bindText(8, entity.streamUrl)
      val _tmpFilePath: String? = entity.filePath
      if (_tmpFilePath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpFilePath)
      }
      val _tmp: Int = if (entity.isOffline) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      val _tmp_1: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(11, _tmp_1.toLong())
      statement.bindLong(12, entity.fileSizeBytes)
      statement.bindLong(13, entity.addedAt)
      // For a row that is inserted, this becomes its starting play count, which incrementPlayCount
      // raises afterwards.
      statement.bindLong(14, entity.playCount.toLong())
      val _tmpLastPlayedAt: Long? = entity.lastPlayedAt
      if (_tmpLastPlayedAt == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpLastPlayedAt)
      }
    }
  }

  /**
   * The false and true arguments mark this as a write inside a transaction. The call returns once
   * the row is written.
   */
  override suspend fun insertTrack(track: TrackEntity): Unit = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfTrackEntity.insert(_connection, track)
  }

  /**
   * The adapter inserts the list row by row inside one transaction, so an error partway undoes the
   * earlier rows. An empty list writes nothing.
   */
  override suspend fun insertTracks(tracks: List<TrackEntity>): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfTrackEntity_1.insert(_connection, tracks)
  }

  /**
   * createFlow watches the tracks table. The query runs when the Flow is collected and again after
   * each write to tracks, emitting a fresh list each time; false means no transaction around the
   * read.
   */
  public override fun getAllTracksFlow(): Flow<List<TrackEntity>> = createFlow(db, false,
      arrayOf("tracks")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks ORDER BY addedAt DESC")
    // finally closes the statement even when a column lookup or read throws, so each run releases
    // it.
    try {
      // Columns are found by name because SELECT * returns them in table order. A missing column
      // throws here instead of reading the wrong one.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      // Filled row by row; an empty table gives an empty list, not null.
      val _result: MutableList<TrackEntity> = mutableListOf()
      // step moves to the next row and returns false after the last one, ending the loop.
      while (_stmt.step()) {
        val _item: TrackEntity
        val _tmpId: String
        // Fields that are non-null in the entity are read straight with getText or getLong, with
        // no isNull check.
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        // isNull is checked first so that a SQL NULL becomes Kotlin null instead of being read as
        // text.
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        // The integer turns back into a Boolean through != 0, so any nonzero value reads as true.
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        // Stored as a 64-bit integer and narrowed to Int to match the entity's playCount.
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        // Arguments are positional and must follow the order of TrackEntity's constructor. Two
        // swapped String fields would still compile and silently land in the wrong properties.
        _item = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
        _result.add(_item)
      }
      // The finished list is the block's result and so becomes the emitted value.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot form of getAllTracksFlow. The true and false arguments run it read-only outside a
   * transaction, and it returns a single snapshot without watching for changes.
   */
  override suspend fun getAllTracksList(): List<TrackEntity> = performSuspending(db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks ORDER BY addedAt DESC")
    try {
      // The indexes are looked up once per run, before the loop, and reused for every row.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: MutableList<TrackEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrackEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        _item = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
        // add appends, so the list keeps the addedAt DESC order that SQL produced.
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Differs from getAllTracksFlow only in its WHERE clause. Because it watches the whole table, a
   * write to a track that is not offline also makes it re-run and emit an equal list.
   */
  public override fun getOfflineTracksFlow(): Flow<List<TrackEntity>> = createFlow(db, false,
      arrayOf("tracks")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks WHERE isOffline = 1 ORDER BY addedAt DESC")
    try {
      // Lookups can come before the first step because they read only the statement's column
      // names, not row data.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: MutableList<TrackEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrackEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        _item = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
        _result.add(_item)
      }
      // Holds only offline rows, still newest addedAt first.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Snapshot of the offline tracks, newest addedAt first. An empty list means no track is marked
   * offline.
   */
  override suspend fun getOfflineTracksList(): List<TrackEntity> = performSuspending(db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks WHERE isOffline = 1 ORDER BY addedAt DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: MutableList<TrackEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrackEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        _item = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
        _result.add(_item)
      }
      // The list goes back to the suspended caller once the read completes.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits again after setFavorite, updateTrackAddedAt or any other write to tracks.
   * updateTrackAddedAt is what changes where a favourite sits in this list.
   */
  public override fun getFavoriteTracksFlow(): Flow<List<TrackEntity>> = createFlow(db, false,
      arrayOf("tracks")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY addedAt DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: MutableList<TrackEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrackEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        _item = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
        _result.add(_item)
      }
      // Only rows with isFavorite stored as 1 reach this list.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * LIMIT 1 and a single step read at most one row.
   */
  override suspend fun getTrackById(id: String): TrackEntity? = performSuspending(db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks WHERE id = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      // The id is bound at index 1 rather than placed into the SQL text, so an id containing
      // quotes is matched exactly as written.
      _stmt.bindText(_argIndex, id)
      // Column names do not depend on the bound argument, so they are resolved after binding just
      // as in the list queries.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: TrackEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        // Built only from the first matching row; LIMIT 1 means no second step is needed.
        _result = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The blocking form of getTrackById: it runs on the calling thread.
   */
  override fun getTrackByIdSync(id: String): TrackEntity? = performBlocking(db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM tracks WHERE id = ? LIMIT 1")
    // Reads the same columns with the same null handling as getTrackById; only the way the
    // connection is obtained differs.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
      val _columnIndexOfLocalArtworkPath: Int = getColumnIndexOrThrow(_stmt, "localArtworkPath")
      val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfIsOffline: Int = getColumnIndexOrThrow(_stmt, "isOffline")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
      val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _result: TrackEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpArtworkUrl: String
        _tmpArtworkUrl = _stmt.getText(_columnIndexOfArtworkUrl)
        val _tmpLocalArtworkPath: String?
        if (_stmt.isNull(_columnIndexOfLocalArtworkPath)) {
          _tmpLocalArtworkPath = null
        } else {
          _tmpLocalArtworkPath = _stmt.getText(_columnIndexOfLocalArtworkPath)
        }
        val _tmpStreamUrl: String
        _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        val _tmpFilePath: String?
        if (_stmt.isNull(_columnIndexOfFilePath)) {
          _tmpFilePath = null
        } else {
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        }
        val _tmpIsOffline: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOffline).toInt()
        _tmpIsOffline = _tmp != 0
        val _tmpIsFavorite: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
        _tmpIsFavorite = _tmp_1 != 0
        val _tmpFileSizeBytes: Long
        _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpPlayCount: Int
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpLastPlayedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
          _tmpLastPlayedAt = null
        } else {
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        }
        _result = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
      } else {
        // No matching row gives null, as in the suspend form.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The four values are bound in the order their markers appear: filePath, sizeBytes and
   * localArtworkPath in SET, then id in WHERE at index 4.
   */
  override suspend fun markAsOffline(
    id: String,
    filePath: String,
    sizeBytes: Long,
    localArtworkPath: String?,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET isOffline = 1, filePath = ?, fileSizeBytes = ?, localArtworkPath = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, filePath)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 3
      // A null localArtworkPath is written as NULL, so a download without a cover clears any cover
      // path stored before.
      if (localArtworkPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, localArtworkPath)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      // step runs the update once. An unknown id changes no rows and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the file fields of one track but leaves its localArtworkPath in place.
   */
  override suspend fun removeOfflineStatus(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET isOffline = 0, filePath = NULL, fileSizeBytes = 0 WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * With no WHERE clause and no arguments, every row in tracks is reset by one statement inside
   * one transaction.
   */
  override suspend fun clearAllOfflineStatus(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET isOffline = 0, filePath = NULL, fileSizeBytes = 0, localArtworkPath = NULL")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun setFavorite(id: String, isFavorite: Boolean): Unit = performSuspending(db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET isFavorite = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // The Boolean is bound as 1 or 0, the encoding the insert adapters use and the isFavorite =
      // 1 filter reads.
      val _tmp: Int = if (isFavorite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The new count is computed in SQL from the stored value, so two calls raise it by two even when
   * they overlap. lastPlayedAt is not changed here.
   */
  override suspend fun incrementPlayCount(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET playCount = playCount + 1 WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * For example, giving a track an addedAt larger than every other row's puts it first in all the
   * addedAt DESC lists, favourites included.
   */
  override suspend fun updateTrackAddedAt(id: String, addedAt: Long): Unit = performSuspending(db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tracks SET addedAt = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, addedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only the tracks row, and nothing when the id is unknown.
   */
  override suspend fun deleteTrackById(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM tracks WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empty, because every column maps to a String, Long, Int or Boolean, which the code above
   * converts inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
