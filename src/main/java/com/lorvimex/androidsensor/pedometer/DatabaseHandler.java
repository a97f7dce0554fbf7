/*
 * Keeps pedometer step logs in a single SQLite table and offers create, read, update and delete
 * calls over it. Each row has an auto-assigned id, a text date column used as a lookup key, and
 * two step counts. Lookups match the id or the date text exactly and return null or an empty list
 * when nothing matches. addSteplog and deleteStepLog close the connection when done, while the
 * query, update and clear calls leave it open.
 */
package com.lorvimex.androidsensor.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	// All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "aupSteplogs";
 
    // Step logs table name
    private static final String TABLE_STEP_LOGS = "steplogs";
 
    // Step logs table column names
    private static final String KEY_ID = "id";
    /**
     * Holds a lookup string, not a parsed date: the controller queries it with a prefix plus
     * midnight milliseconds, and also with the plain SAVE_KEY.TOTAL_STEP string.
     */
    private static final String KEY_DATE = "date";
    /**
     * The two count columns map to getStepCount and getStepCountToday on StepLog, in this order,
     * which the positional cursor reads depend on.
     */
    private static final String KEY_STEP_COUNT = "step_count";
    private static final String KEY_STEP_COUNT_TODAY = "step_count_today";
    
	/**
	 * Opening is lazy; onCreate or onUpgrade run on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs only when the database file does not exist yet. An INTEGER PRIMARY KEY column aliases
	 * the SQLite rowid, so inserts that omit it get an id assigned.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_STEP_LOGS_TABLE = "CREATE TABLE " + TABLE_STEP_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+ KEY_DATE + " TEXT,"
                + KEY_STEP_COUNT + " INTEGER," + KEY_STEP_COUNT_TODAY + " INTEGER" + ")";
        db.execSQL(CREATE_STEP_LOGS_TABLE);
	}

	/**
	 * Any version bump discards every stored log, because the table is dropped and rebuilt empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEP_LOGS);
        // Create tables again
        onCreate(db);
	}
	
	/**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
     
    // Adding new Step Log
    void addSteplog(StepLog stepLog) {
        // The id is not put, so SQLite assigns it; the date has no unique constraint, so a second
        // insert with the same date adds another row.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, stepLog.getDate()); // Step Log date
        values.put(KEY_STEP_COUNT, stepLog.getStepCount()); // Step Log step count
        values.put(KEY_STEP_COUNT_TODAY, stepLog.getStepCountToday()); // Step Log step count Today
 
        // Inserting Row
        db.insert(TABLE_STEP_LOGS, null, values);
        db.close(); // Closing database connection
    }
    
 // Getting single Step Log
    StepLog getSteplog(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // Columns are requested in a fixed order so that indexes 0 to 3 below line up with id,
        // date, step_count and step_count_today.
        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID,
                KEY_DATE, KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
 
        StepLog stepLog = null;
        // An unknown id yields zero rows, and the method then returns null.
        if(cursor!=null && cursor.getCount()!=0) {
        	// The id is read as a string and parsed; a non-numeric value would throw
        	// NumberFormatException.
        	stepLog = new StepLog(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        }
        if (cursor != null)
            cursor.close();
        // return Step Log
        return stepLog;
    }
    
    // Getting single Step Log by date
    StepLog getSteplogByDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The date must match exactly. String.valueOf turns a null date into the text "null", so a
        // null argument still runs the query. With duplicate dates and no ORDER BY, whichever row
        // the cursor yields first is returned.
        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID,
                KEY_DATE, KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY }, KEY_DATE + "=?",
                new String[] { String.valueOf(date) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
 
        StepLog stepLog = null;
        if(cursor!=null && cursor.getCount()!=0) {
        	stepLog = new StepLog(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
        }
        if (cursor != null)
            cursor.close();
        // return Step Log
        return stepLog;
    }
    
    // Getting All Step Logs
    public List<StepLog> getAllSteplog() {
        List<StepLog> stepLogList = new ArrayList<StepLog>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;
 
        // Returns an empty list when the table has no rows, because moveToFirst is then false.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Each row becomes a new StepLog filled through setters, in the same column order
            	// as the query.
            	StepLog stepLog = new StepLog();
            	stepLog.setID(Integer.parseInt(cursor.getString(0)));
            	stepLog.setDate(cursor.getString(1));
            	stepLog.setStepCount(cursor.getInt(2));
            	stepLog.setStepCountToday(cursor.getInt(3));
                // Adding Step Log to list
            	stepLogList.add(stepLog);
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return Step Log list
        return stepLogList;
    }
    
    // Updating single Step Log
    public int updateSteplog(StepLog stepLog) {
        // Matches on the log's id only and returns the number of rows changed; an id that is not
        // stored gives 0 and inserts nothing.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, stepLog.getDate());
        values.put(KEY_STEP_COUNT, stepLog.getStepCount());
        values.put(KEY_STEP_COUNT_TODAY, stepLog.getStepCountToday());
        // updating row
        return db.update(TABLE_STEP_LOGS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(stepLog.getID()) });
    }
    
    // Deleting single Step Log
    public void deleteStepLog(StepLog steplog) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by id; the other fields of the passed log are ignored.
        db.delete(TABLE_STEP_LOGS, KEY_ID + " = ?",
                new String[] { String.valueOf(steplog.getID()) });
        db.close();
    }
    
    // Getting Step Log Count
    public int getSteplogsCount() {
        // Counts by loading every row into a cursor, so the cost grows with the table size.
        String countQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
 
        // return count
        return count;
    }
    
    /**
     * Removes all rows but keeps the table. Without AUTOINCREMENT, SQLite may hand out earlier id
     * values again after this.
     */
    public void clearTable() {
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("delete from "+ TABLE_STEP_LOGS);
    }
}
