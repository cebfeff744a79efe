/*
 * Room DAO for the shelf rows, one row per BookShelfId, written one entity at a time and read by
 * id or all at once.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Data access for the BookShelf table. BookShelfDao_Impl is the implementation that is used (no
 * annotation processor runs); the annotations restate the SQL it runs.
 */
@Dao
public interface BookShelfDao {

    /**
     * With ABORT, inserting a shelf whose BookShelfId is already stored fails with a constraint
     * error instead of replacing the row; the result is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(BookShelf bookshelf);

    @Delete
    void delete(BookShelf bookshelf);

    /**
     * Matches the row by its primary key and returns how many rows changed, 0 when no shelf has
     * that id.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    int update(BookShelf bookshelf);

    @Query("DELETE FROM Bookshelf")
    void deleteAll();

    /**
     * Returns null when no shelf has the id.
     */
    @Query("select * from BookShelf where BookShelfId = :shelfID")
    BookShelf getBookShelfByID(String shelfID);

    @Query("SELECT * FROM Bookshelf")
    List<BookShelf> loadAllBookShelf();
}
