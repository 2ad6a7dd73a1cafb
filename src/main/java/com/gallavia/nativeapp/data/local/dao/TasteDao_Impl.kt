/*
 * Implements TasteDao over Room's SQLite connection. recordAction appends one taste_actions row
 * through an insert adapter, and getTopArtists runs the scoring query and maps each row to an
 * ArtistAffinity. Both get their connection from performSuspending and bind their arguments by
 * position.
 */
package com.gallavia.nativeapp.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.gallavia.nativeapp.data.local.entity.TasteActionEntity
import kotlin.reflect.KClass

public class TasteDao_Impl(
  private val db: RoomDatabase,
) : TasteDao {
  /**
   * Used by recordAction. OR ABORT makes a clash on a key throw, rather than replacing or skipping
   * the row.
   */
  private val insertAdapterOfTasteActionEntity: EntityInsertAdapter<TasteActionEntity> = object :
      EntityInsertAdapter<TasteActionEntity>() {
    // The id column is bound as 0 when unset, which SQLite's AUTOINCREMENT key replaces with the
    // next id.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `taste_actions` (`id`,`trackId`,`artist`,`title`,`actionType`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

    // Positions 1 to 6 follow the column list in createQuery. The strings are bound as text with
    // no null branch, since the entity fields they come from are non-null.
    protected override fun bind(statement: SQLiteStatement, entity: TasteActionEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.trackId)
      statement.bindText(3, entity.artist)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.actionType)
      statement.bindLong(6, entity.timestamp)
    }
  }

  /**
   * The false and true arguments mark this as a write run inside a transaction.
   */
  override suspend fun recordAction(action: TasteActionEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfTasteActionEntity.insert(_connection, action)
  }

  /**
   * The true and false arguments mark this as read-only, outside a transaction. Any actionType
   * other than UNLIKE counts +1. For example, LIKE, LIKE and UNLIKE score 1 and are kept, while
   * LIKE and UNLIKE score 0 and HAVING drops the artist. Artists with equal scores come in no set
   * order.
   */
  override suspend fun getTopArtists(limit: Int): List<ArtistAffinity> = performSuspending(db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT artist, SUM(CASE WHEN actionType = 'UNLIKE' THEN -1 ELSE 1 END) AS score FROM taste_actions GROUP BY artist HAVING score > 0 ORDER BY score DESC LIMIT ?")
    try {
      var _argIndex: Int = 1
      // In SQLite a negative LIMIT means no upper bound, and 0 returns no rows.
      _stmt.bindLong(_argIndex, limit.toLong())
      // The columns are named in the query, so their positions are known without a lookup.
      val _columnIndexOfArtist: Int = 0
      val _columnIndexOfScore: Int = 1
      val _result: MutableList<ArtistAffinity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ArtistAffinity
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpScore: Int
        // SUM comes back as a 64-bit integer and is narrowed to Int for ArtistAffinity.score.
        _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
        _item = ArtistAffinity(_tmpArtist,_tmpScore)
        _result.add(_item)
      }
      _result
    } finally {
      // finally releases the statement even when a read throws.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty, because every column is a String, Long or Int read without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
