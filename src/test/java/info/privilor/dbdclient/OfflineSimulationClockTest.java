/*
 * Checks OfflineSimulationClock, whose simulation time is the current time shifted by an offset in
 * seconds. Setting the offset or a simulation time moves the clock and fires one TimeChangeEvent
 * with the old and new times. Stopping the clock freezes the time it shows, and resuming returns
 * to the current time plus the offset.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class OfflineSimulationClockTest {

	private final OfflineSimulationClock clock = new OfflineSimulationClock();
	private final List<TimeChangeEvent> events = new ArrayList<>();

	private static void assertNear(long expectedMillis, long actualMillis) {
		// Allows 1.5 s of difference, since the expected and actual times are read at slightly
		// different moments.
		assertTrue(Math.abs(expectedMillis - actualMillis) < 1500, expectedMillis + " ~ " + actualMillis);
	}

	@Test
	void offsetAndSimulationTimeMoveTheClockAndFireEvents() {
		clock.addTimeChangeListener(events::add);
		clock.setOffset(3600);
		// An offset of 3600 s gives 3,600,000 ms ahead of now.
		assertNear(System.currentTimeMillis() + 3600_000, clock.getSimulationTime().getTime());
		assertEquals(1, events.size());
		assertNear(3600_000, events.get(0).getNewValue().getTime() - events.get(0).getOldValue().getTime());

		Date target = new Date(System.currentTimeMillis() - 7200_000);
		clock.setSimulationTime(target);
		// A target 7200 s before now is expected to give an offset of -7200, within 1 s, since
		// time passes between the two readings.
		assertEquals(-7200, clock.getOffset(), 1);
		assertEquals(2, events.size());
		assertNear(target.getTime(), events.get(1).getNewValue().getTime());
		// The old value of the second event still carries the earlier offset of one hour ahead.
		assertNear(System.currentTimeMillis() + 3600_000, events.get(1).getOldValue().getTime());
	}

	@Test
	void stoppedClockHoldsTheTimeOfDayUntilResumed() throws InterruptedException {
		clock.setOffset(-60);
		clock.setClockStopped(true);
		assertTrue(clock.isClockStopped());
		long held = clock.getSimulationTime().getTime() / 1000;
		Thread.sleep(1100);
		// After 1.1 s of sleep, the second shown must not have changed while the clock is stopped.
		assertEquals(held, clock.getSimulationTime().getTime() / 1000);

		clock.setClockStopped(false);
		assertFalse(clock.isClockStopped());
		// After resuming, the clock does not go on from the held time but shows now minus the 60 s
		// offset.
		assertNear(System.currentTimeMillis() - 60_000, clock.getSimulationTime().getTime());
	}

}
