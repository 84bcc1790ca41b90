/*
 * Room data access for the event table: it reads all rows or a live-updating subset by id, and it
 * inserts, updates and deletes rows singly, in lists or all at once.
 */
package xyz.ralvorix.sdk.model.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import xyz.ralvorix.sdk.model.Event

@Dao
interface EventDao {
    @Query("SELECT * FROM event")
    fun getAll(): List<Event>

    @Query("SELECT * FROM event WHERE id IN (:eventIds)")
    fun loadAllByIds(eventIds: List<Long>): LiveData<List<Event>>

    /**
     * When a key already exists, REPLACE overwrites the stored row; it returns one row id per
     * event.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg events: Event): List<Long>

    @Update
    fun updateEvents(vararg events: Event): Int

    @Delete
    fun delete(event: Event)

    @Delete
    fun deleteEvents(events: List<Event>)

    @Query("DELETE FROM event")
    fun deleteAllEvents()
}
