/*
 * Implements PlaylistDao on a Room database with hand-bound SQLite statements. Two insert adapters
 * write playlist rows and playlist–track link rows. Suspend methods run one query or update
 * through performSuspending, and Flow methods use createFlow to re-run their query whenever a
 * listed table changes. Each read prepares a statement, looks up column indexes by name, turns
 * stored 0/1 integers into booleans and NULL into Kotlin null, and closes the statement in a
 * finally block. Playlist-with-tracks reads make two passes over one statement, with a private
 * helper filling each playlist's track list in between.
 */
package com.gallavia.nativeapp.data.local.dao

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.local.relation.PlaylistWithTracks
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds no mutable state of its own besides the two insert adapters. Every method borrows a
 * connection from db for the span of one call, so instances can be shared across coroutines.
 */
public class PlaylistDao_Impl(
  private val db: RoomDatabase,
) : PlaylistDao {
  /**
   * Writes one playlists row per call. Because the statement is INSERT OR REPLACE, inserting a
   * playlist whose id already exists replaces that row instead of failing on the key conflict.
   */
  private val insertAdapterOfPlaylistEntity: EntityInsertAdapter<PlaylistEntity> = object :
      EntityInsertAdapter<PlaylistEntity>() {
    // The seven placeholders are bound by position in bind, so the column list here and the index
    // numbers there must change together.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `playlists` (`id`,`name`,`description`,`isCurated`,`autoDownload`,`coverUrl`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

    // Binds each PlaylistEntity field to the placeholder with the same position in createQuery,
    // from 1 for id through 7 for createdAt.
    protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.description)
      // SQLite has no boolean type, so flags are stored as 1 or 0. The read paths below treat any
      // nonzero value as true.
      val _tmp: Int = if (entity.isCurated) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      val _tmp_1: Int = if (entity.autoDownload) 1 else 0
      statement.bindLong(5, _tmp_1.toLong())
      // coverUrl is the only nullable playlist column, so it is the only one that needs an
      // explicit bindNull branch.
      val _tmpCoverUrl: String? = entity.coverUrl
      if (_tmpCoverUrl == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpCoverUrl)
      }
      statement.bindLong(7, entity.createdAt)
    }
  }

  /**
   * Writes one playlist_tracks link row. With INSERT OR REPLACE, re-adding a link that collides on
   * the table's key overwrites its addedAt and orderIndex instead of throwing.
   */
  private val insertAdapterOfPlaylistTrackCrossRef: EntityInsertAdapter<PlaylistTrackCrossRef> =
      object : EntityInsertAdapter<PlaylistTrackCrossRef>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `playlist_tracks` (`playlistId`,`trackId`,`addedAt`,`orderIndex`) VALUES (?,?,?,?)"

    // Binds playlistId, trackId, addedAt and orderIndex in the same order as the column list in
    // createQuery.
    protected override fun bind(statement: SQLiteStatement, entity: PlaylistTrackCrossRef) {
      statement.bindText(1, entity.playlistId)
      statement.bindText(2, entity.trackId)
      statement.bindLong(3, entity.addedAt)
      // orderIndex is an Int in the entity and is widened to Long for bindLong. The read side
      // narrows it back with toInt.
      statement.bindLong(4, entity.orderIndex.toLong())
    }
  }

  /**
   * Passes isReadOnly = false and inTransaction = true, so the insert runs on a writer connection
   * inside a transaction. An exception from the adapter leaves the table unchanged.
   */
  override suspend fun insertPlaylist(playlist: PlaylistEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfPlaylistEntity.insert(_connection, playlist)
  }

  /**
   * Links one track to one playlist. Callers choose orderIndex themselves; getMaxOrderIndex is the
   * query in this class that reports the current highest value.
   */
  override suspend fun addTrackToPlaylist(crossRef: PlaylistTrackCrossRef): Unit =
      performSuspending(db, false, true) { _connection ->
    insertAdapterOfPlaylistTrackCrossRef.insert(_connection, crossRef)
  }

  /**
   * createFlow re-runs this block whenever the playlists table is invalidated and emits the new
   * list. Because only playlists is observed, edits to tracks or playlist_tracks alone do not
   * trigger a new emission. The second argument, false, means the query runs without a
   * transaction.
   */
  public override fun getAllPlaylistsFlow(): Flow<List<PlaylistEntity>> = createFlow(db, false,
      arrayOf("playlists")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists ORDER BY createdAt DESC")
    // The try/finally makes sure the statement is closed even if a column lookup or a row
    // conversion throws.
    try {
      // getColumnIndexOrThrow fails at once if the result set has no such column. A schema
      // mismatch therefore shows up as an exception here rather than as a wrong field value.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<PlaylistEntity> = mutableListOf()
      // step() returns false once the rows run out. An empty table therefore yields an empty list,
      // not null.
      while (_stmt.step()) {
        val _item: PlaylistEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        // A stored 1 reads as true and 0 as false. Any other nonzero value, such as 2, also reads
        // as true because the test is != 0.
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        // The isNull check has to come before getText, because coverUrl is the only nullable
        // column being read.
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        // Constructor arguments are positional and must follow PlaylistEntity's parameter order,
        // which matches the insert column order.
        _item = PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same query and row mapping as getAllPlaylistsFlow, but it returns a one-time snapshot. It runs
   * as read-only (true) and outside a transaction (false).
   */
  override suspend fun getAllPlaylistsList(): List<PlaylistEntity> = performSuspending(db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists ORDER BY createdAt DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<PlaylistEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: PlaylistEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the raw link rows for one playlist, sorted by orderIndex ascending. A playlist with no
   * links yields an empty list. Rows with equal orderIndex come back in no defined order, because
   * no tiebreaker column is given.
   */
  override suspend fun getTracksForPlaylistCrossRefs(playlistId: String): List<PlaylistTrackCrossRef>
      = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlist_tracks WHERE playlistId = ? ORDER BY orderIndex ASC")
    try {
      // Placeholders are 1-based, so the single playlistId argument goes to index 1.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
      val _result: MutableList<PlaylistTrackCrossRef> = mutableListOf()
      while (_stmt.step()) {
        val _item: PlaylistTrackCrossRef
        val _tmpPlaylistId: String
        _tmpPlaylistId = _stmt.getText(_columnIndexOfPlaylistId)
        val _tmpTrackId: String
        _tmpTrackId = _stmt.getText(_columnIndexOfTrackId)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpOrderIndex: Int
        // The stored integer is narrowed from Long to Int to fit PlaylistTrackCrossRef.orderIndex.
        _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
        _item = PlaylistTrackCrossRef(_tmpPlaylistId,_tmpTrackId,_tmpAddedAt,_tmpOrderIndex)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The flow observes playlist_tracks, tracks and playlists, because the result combines all
   * three. A change to any of them re-runs the block. Passing true runs the two passes and the
   * relation fetch in one transaction, so they see the same data.
   */
  public override fun getAllPlaylistsWithTracksFlow(): Flow<List<PlaylistWithTracks>> =
      createFlow(db, true, arrayOf("playlist_tracks",
      "tracks", "playlists")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists ORDER BY createdAt DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      // Maps each playlist id to the list that the relation helper fills. The map starts with
      // empty lists, so a playlist with no tracks still gets a list rather than a missing key.
      val _collectionTracks: ArrayMap<String, MutableList<TrackEntity>> = ArrayMap()
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfId)
        // The containsKey guard keeps one list per id even if the same id were returned twice. The
        // list created first is never replaced.
        if (!_collectionTracks.containsKey(_tmpKey)) {
          _collectionTracks[_tmpKey] = mutableListOf()
        }
      }
      // reset() rewinds the statement to before its first row, so the loop below can step through
      // the same playlists again without re-preparing the query.
      _stmt.reset()
      // Must run after the key pass and before the build pass. The build pass reads the lists this
      // call fills, and they are shared by reference.
      __fetchRelationshiptracksAscomGallaviaNativeappDataLocalEntityTrackEntity(_connection,
          _collectionTracks)
      // Second pass over the same playlist rows, now in the same createdAt DESC order as the first
      // pass.
      val _result: MutableList<PlaylistWithTracks> = mutableListOf()
      while (_stmt.step()) {
        val _item: PlaylistWithTracks
        val _tmpPlaylist: PlaylistEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpPlaylist =
            PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
        val _tmpTracksCollection: MutableList<TrackEntity>
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_columnIndexOfId)
        // getValue throws if the key is absent. This cannot happen, because the first pass added
        // every id that this pass can read from the same statement.
        _tmpTracksCollection = _collectionTracks.getValue(_tmpKey_1)
        _item = PlaylistWithTracks(_tmpPlaylist,_tmpTracksCollection)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observes the same three tables as getAllPlaylistsWithTracksFlow. It therefore re-emits on any
   * change to those tables, even one that does not touch this playlist. It emits null while no
   * playlist has the given id.
   */
  public override fun getPlaylistWithTracksFlow(id: String): Flow<PlaylistWithTracks?> =
      createFlow(db, true, arrayOf("playlist_tracks",
      "tracks", "playlists")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists WHERE id = ? LIMIT 1")
    // The id is bound before the first step(). reset() later keeps that binding, so both passes
    // read the same row.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      // LIMIT 1 means this map holds at most one key. When the id does not exist, the map stays
      // empty and the relation helper returns at once without querying.
      val _collectionTracks: ArrayMap<String, MutableList<TrackEntity>> = ArrayMap()
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfId)
        if (!_collectionTracks.containsKey(_tmpKey)) {
          _collectionTracks[_tmpKey] = mutableListOf()
        }
      }
      // Rewinds the single-row statement so the if (step()) below can read the playlist row again
      // after the tracks are fetched.
      _stmt.reset()
      __fetchRelationshiptracksAscomGallaviaNativeappDataLocalEntityTrackEntity(_connection,
          _collectionTracks)
      // Null here means no playlist row matched. A playlist that exists but has no tracks instead
      // gets a non-null result with an empty track list.
      val _result: PlaylistWithTracks?
      if (_stmt.step()) {
        val _tmpPlaylist: PlaylistEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpPlaylist =
            PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
        val _tmpTracksCollection: MutableList<TrackEntity>
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_columnIndexOfId)
        // The key was put into the map during the first pass over this same row, so getValue finds
        // it.
        _tmpTracksCollection = _collectionTracks.getValue(_tmpKey_1)
        _result = PlaylistWithTracks(_tmpPlaylist,_tmpTracksCollection)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot version of getPlaylistWithTracksFlow. It passes isReadOnly = true and inTransaction =
   * true, so the key pass, the relation fetch and the build pass all read the same data.
   */
  override suspend fun getPlaylistWithTracks(id: String): PlaylistWithTracks? =
      performSuspending(db, true, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists WHERE id = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      // Same two-pass scheme as the flow version. With at most one row, the map gets zero or one
      // entry.
      val _collectionTracks: ArrayMap<String, MutableList<TrackEntity>> = ArrayMap()
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfId)
        if (!_collectionTracks.containsKey(_tmpKey)) {
          _collectionTracks[_tmpKey] = mutableListOf()
        }
      }
      // The rewind is needed because the key pass already consumed the only row.
      _stmt.reset()
      __fetchRelationshiptracksAscomGallaviaNativeappDataLocalEntityTrackEntity(_connection,
          _collectionTracks)
      val _result: PlaylistWithTracks?
      if (_stmt.step()) {
        val _tmpPlaylist: PlaylistEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpPlaylist =
            PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
        val _tmpTracksCollection: MutableList<TrackEntity>
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_columnIndexOfId)
        _tmpTracksCollection = _collectionTracks.getValue(_tmpKey_1)
        _result = PlaylistWithTracks(_tmpPlaylist,_tmpTracksCollection)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns just the playlist row, or null when no row has that id. No tracks are fetched and no
   * transaction is used.
   */
  override suspend fun getPlaylistById(id: String): PlaylistEntity? = performSuspending(db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM playlists WHERE id = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _columnIndexOfIsCurated: Int = getColumnIndexOrThrow(_stmt, "isCurated")
      val _columnIndexOfAutoDownload: Int = getColumnIndexOrThrow(_stmt, "autoDownload")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      // With LIMIT 1, only one step() is attempted. A false result means no match, and the branch
      // below returns null.
      val _result: PlaylistEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpDescription: String
        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
        val _tmpIsCurated: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsCurated).toInt()
        _tmpIsCurated = _tmp != 0
        val _tmpAutoDownload: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoDownload).toInt()
        _tmpAutoDownload = _tmp_1 != 0
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _result =
            PlaylistEntity(_tmpId,_tmpName,_tmpDescription,_tmpIsCurated,_tmpAutoDownload,_tmpCoverUrl,_tmpCreatedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * SQL MAX over zero matching rows still returns one row whose value is NULL. A playlist with no
   * links therefore gives null, and links with orderIndex 0, 1 and 4 give 4.
   */
  override suspend fun getMaxOrderIndex(playlistId: String): Int? = performSuspending(db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT MAX(orderIndex) FROM playlist_tracks WHERE playlistId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
      // The else branch below covers step() returning false, although an aggregate query without
      // GROUP BY yields a row even when nothing matches.
      val _result: Int?
      if (_stmt.step()) {
        // Column 0 is the only column, MAX(orderIndex). The isNull check turns the empty-playlist
        // case into Kotlin null instead of reading 0.
        val _tmp: Int?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0).toInt()
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observes tracks and playlist_tracks. An edit to a track's row, such as its favorite flag,
   * re-emits this list as well as changes to the links.
   */
  override fun getOrderedTracksForPlaylistFlow(playlistId: String): Flow<List<TrackEntity>> =
      createFlow(db, false, arrayOf("tracks",
      "playlist_tracks")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("""
    |
    |        SELECT tracks.* FROM tracks 
    |        INNER JOIN playlist_tracks ON tracks.id = playlist_tracks.trackId 
    |        WHERE playlist_tracks.playlistId = ? 
    |        ORDER BY playlist_tracks.orderIndex ASC, playlist_tracks.addedAt ASC
    |    
    """.trimMargin())
    // trimMargin removes everything up to each leading |, so the SQL keeps only its own line
    // breaks and spacing, which SQLite ignores.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
      // getColumnIndexOrThrow resolves these names against the tracks.* columns of the join. The
      // playlist_tracks columns are not selected, so its addedAt cannot shadow the track's own
      // addedAt.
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
      // Order comes from the SQL: orderIndex ascending, then addedAt ascending. For example, links
      // with orderIndex 2 and addedAt 50, orderIndex 2 and addedAt 10, and orderIndex 1 come back
      // as the orderIndex 1 track, then the addedAt 10 track, then the addedAt 50 track.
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
        // localArtworkPath, filePath and lastPlayedAt are the nullable track columns, and each
        // gets its own isNull branch.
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
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Snapshot version of getOrderedTracksForPlaylistFlow with the same SQL and mapping. It runs
   * read-only and outside a transaction.
   */
  override suspend fun getOrderedTracksForPlaylist(playlistId: String): List<TrackEntity> =
      performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("""
    |
    |        SELECT tracks.* FROM tracks 
    |        INNER JOIN playlist_tracks ON tracks.id = playlist_tracks.trackId 
    |        WHERE playlist_tracks.playlistId = ? 
    |        ORDER BY playlist_tracks.orderIndex ASC, playlist_tracks.addedAt ASC
    |    
    """.trimMargin())
    // A track linked to the playlist twice would appear twice in the result, because the inner
    // join yields one row per link.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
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
      // An unknown playlistId, or one with no links, gives an empty list.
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
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only the playlists row. This statement does not touch playlist_tracks or tracks.
   */
  override suspend fun deletePlaylistById(playlistId: String): Unit = performSuspending(db, false,
      true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM playlists WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
      // step() runs the DELETE. An id that matches nothing deletes zero rows and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every link between this playlist and track. The orderIndex values of the remaining
   * links are left as they are, so gaps such as 0, 2 can appear. Sorting still works, because
   * ORDER BY needs only relative order.
   */
  override suspend fun removeTrackFromPlaylist(playlistId: String, trackId: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM playlist_tracks WHERE playlistId = ? AND trackId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistId)
      _argIndex = 2
      _stmt.bindText(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the track from every playlist in one statement. The tracks row itself is not deleted
   * here.
   */
  override suspend fun removeTrackFromAllPlaylists(trackId: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM playlist_tracks WHERE trackId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites orderIndex on matching links only and does not shift other links. Two links can then
   * share an index, and the ordered-track queries fall back to addedAt between them. Calling it
   * with a pair that has no link changes nothing.
   */
  override suspend fun updateTrackOrder(
    playlistId: String,
    trackId: String,
    newIndex: Int,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE playlist_tracks SET orderIndex = ? WHERE playlistId = ? AND trackId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newIndex.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, playlistId)
      _argIndex = 3
      _stmt.bindText(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes exactly the two playlist ids written into the SQL text. Playlists with those ids are
   * removed even if their isCurated column is 0, and curated playlists with other ids are kept.
   */
  override suspend fun deleteCuratedPlaylists(): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM playlists WHERE id IN ('pl-hits', 'pl-discover')")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the autoDownload flag of one playlist. An unknown id updates nothing.
   */
  override suspend fun setAutoDownload(playlistId: String, autoDownload: Boolean): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE playlists SET autoDownload = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // Writes the flag in the same 1/0 encoding the insert adapter uses, so reads decode it
      // consistently.
      _stmt.bindLong(_argIndex, if (autoDownload) 1L else 0L)
      _argIndex = 2
      _stmt.bindText(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the name column. Description, cover and createdAt are left as they were.
   */
  override suspend fun renamePlaylist(playlistId: String, newName: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE playlists SET name = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newName)
      _argIndex = 2
      _stmt.bindText(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills the lists in _map in place with the tracks linked to each playlist id key. It reads
   * every matching id in one IN query and adds nothing to the map. Ids with no links keep their
   * empty lists. The order within each list is whatever SQLite returns, because the query has no
   * ORDER BY.
   */
  private
      fun __fetchRelationshiptracksAscomGallaviaNativeappDataLocalEntityTrackEntity(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<TrackEntity>>) {
    // The keys become both the bound IN arguments and the lookup keys when rows come back.
    val _keySet: Set<String> = _map.keys
    // With no playlists there is nothing to fetch. Returning here also avoids building an IN ()
    // clause with no placeholders.
    if (_keySet.isEmpty()) {
      return
    }
    // Keeps the bound-parameter count within 999, SQLite's classic per-statement limit.
    // recursiveFetchArrayMap splits larger maps into chunks of at most 999 keys and calls this
    // method once per chunk. For example, 2500 playlists are fetched as 999, 999 and 502. Passing
    // true tells it the values are collections the chunk fills in place.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshiptracksAscomGallaviaNativeappDataLocalEntityTrackEntity(_connection,
            _tmpMap)
      }
      return
    }
    // The query selects the 15 track columns in fixed order, then the junction's playlistId as a
    // 16th column, so each row can be routed back to its playlist.
    val _sql: String = buildString {
      append("SELECT `tracks`.`id` AS `id`,`tracks`.`title` AS `title`,`tracks`.`artist` AS `artist`,`tracks`.`album` AS `album`,`tracks`.`durationSeconds` AS `durationSeconds`,`tracks`.`artworkUrl` AS `artworkUrl`,`tracks`.`localArtworkPath` AS `localArtworkPath`,`tracks`.`streamUrl` AS `streamUrl`,`tracks`.`filePath` AS `filePath`,`tracks`.`isOffline` AS `isOffline`,`tracks`.`isFavorite` AS `isFavorite`,`tracks`.`fileSizeBytes` AS `fileSizeBytes`,`tracks`.`addedAt` AS `addedAt`,`tracks`.`playCount` AS `playCount`,`tracks`.`lastPlayedAt` AS `lastPlayedAt`,_junction.`playlistId` FROM `playlist_tracks` AS _junction INNER JOIN `tracks` ON (_junction.`trackId` = `tracks`.`id`) WHERE _junction.`playlistId` IN (")
      val _inputSize: Int = _keySet.size
      // Appends one ? per key with commas between them. For example, 3 keys produce ?,?,? inside
      // the IN parentheses.
      appendPlaceholders(this, _inputSize)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Binding happens before the try, so an exception while binding would skip the finally that
    // closes the statement.
    var _argIndex: Int = 1
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    // Column positions are fixed rather than looked up, because the SELECT list above sets them.
    // The track columns are 0 to 14 and the junction playlistId is 15, after them.
    try {
      // _junction.playlistId
      val _itemKeyIndex: Int = 15
      val _columnIndexOfId: Int = 0
      val _columnIndexOfTitle: Int = 1
      val _columnIndexOfArtist: Int = 2
      val _columnIndexOfAlbum: Int = 3
      val _columnIndexOfDurationSeconds: Int = 4
      val _columnIndexOfArtworkUrl: Int = 5
      val _columnIndexOfLocalArtworkPath: Int = 6
      val _columnIndexOfStreamUrl: Int = 7
      val _columnIndexOfFilePath: Int = 8
      val _columnIndexOfIsOffline: Int = 9
      val _columnIndexOfIsFavorite: Int = 10
      val _columnIndexOfFileSizeBytes: Int = 11
      val _columnIndexOfAddedAt: Int = 12
      val _columnIndexOfPlayCount: Int = 13
      val _columnIndexOfLastPlayedAt: Int = 14
      // A track linked to several playlists in the chunk produces one row per link. Each matching
      // list therefore gets its own TrackEntity for it.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Every row's playlistId was one of the bound keys, so the lookup normally succeeds. The
        // null check skips any row whose key is not in this map.
        val _tmpRelation: MutableList<TrackEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: TrackEntity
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
          _item_1 = TrackEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDurationSeconds,_tmpArtworkUrl,_tmpLocalArtworkPath,_tmpStreamUrl,_tmpFilePath,_tmpIsOffline,_tmpIsFavorite,_tmpFileSizeBytes,_tmpAddedAt,_tmpPlayCount,_tmpLastPlayedAt)
          // The add goes into the list the caller owns, so the caller's map sees the result
          // without any copy-back.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Always closes the relation statement, including when a getText or conversion call throws
      // partway through the rows.
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because this DAO uses no type converters. Booleans and nullable values
   * are converted inline in each read and bind.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
