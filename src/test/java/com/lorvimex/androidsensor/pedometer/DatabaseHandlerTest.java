/*
 * Runs DatabaseHandler's step-log table through one pass under Robolectric. Rows are added, found
 * by id and by date key, updated, deleted and cleared, and the counts are checked after each step.
 */
package com.lorvimex.androidsensor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void stepLogRowsAreAddedFoundUpdatedDeletedAndCleared() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addSteplog(new StepLog("aup_steplog1000", 120, 20));
		db.addSteplog(new StepLog("aup_totalstep", 120, 0));
		assertEquals(2, db.getSteplogsCount());
		assertEquals(2, db.getAllSteplog().size());

		StepLog day = db.getSteplogByDate("aup_steplog1000");
		assertEquals(20, day.getStepCountToday());
		// Ids follow insertion order from 1, so the second row added is id 2. An id or date key
		// with no row gives null.
		assertEquals("aup_totalstep", db.getSteplog(2).getDate());
		assertNull(db.getSteplog(9));
		assertNull(db.getSteplogByDate("aup_steplog2000"));
		// a lookup by date key leaves no cursor open
		int open = ShadowCloseGuard.getErrors().size();
		db.getSteplogByDate("aup_steplog1000");
		assertEquals(open, ShadowCloseGuard.getErrors().size());

		day.setStepCount(150);
		assertEquals(1, db.updateSteplog(day));
		assertEquals(150, db.getSteplog(day.getID()).getStepCount());
		// Update returns the number of rows it changed, so an id that is not in the table gives 0.
		assertEquals(0, db.updateSteplog(new StepLog(9, "aup_steplog3000", 1, 1)));

		db.deleteStepLog(day);
		assertEquals(1, db.getSteplogsCount());
		db.clearTable();
		assertEquals(0, db.getAllSteplog().size());
	}
}
