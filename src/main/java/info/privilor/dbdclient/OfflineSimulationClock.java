package info.privilor.dbdclient;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineSimulationClock implements SimulationClock {
	
	private final List<TimeChangeListener> listenerList = new CopyOnWriteArrayList<>();
	
	/**
	 * Offset of the simulation time from real time, in seconds.
	 */
	private int offset = 0;
	/**
	 * Seconds since midnight held while the clock is stopped.
	 */
	private int timeHold = 0;
	/**
	 * {@code true} while the clock is stopped, even at a hold of 0 (midnight).
	 */
	private boolean clockStopped = false;
	
	@Override
	public Date getRealTime() {
		return new Date();
	}
	
	@Override
	public Date getSimulationTime() {
		Calendar cal = Calendar.getInstance();
		
		if (isClockStopped()) {
			// Betrieb in "Uhr angehalten"
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.add(Calendar.SECOND, timeHold);
		}
		else {
			// Normalbetrieb - Zeit in Uhr + Offset
			cal.add(Calendar.SECOND, getOffset());
		}

		return cal.getTime();
	}
	
	@Override
	public void setSimulationTime(Date simulationTime) {
		// offset = (simulation - real) / 1000
		setOffset((int) ((simulationTime.getTime() - System.currentTimeMillis()) / 1000));
	}
	
	@Override
	public int getOffset() {
		return offset;
	}
	
	@Override
	public void setOffset(int offset) {
		// The old time is taken before the change so that listeners get both values.
		Date oldValue = getSimulationTime();
		this.offset = offset;
		if (isClockStopped()) {
			// A stopped clock is held again at the time the new offset gives; this fires the event.
			setClockStopped(true);
		} else {
			fireTimeChangeEvent(getSimulationTime(), oldValue);
		}
	}
	
	@Override
	public boolean isClockStopped() {
		return clockStopped;
	}
	
	@Override	
	public void setClockStopped(boolean stopped) {
		Date oldValue = getSimulationTime();
		
		if (stopped) {
			Calendar cal = Calendar.getInstance();
			
			// Zeitpunkt Jetzt ermitteln
			long now = cal.getTimeInMillis();
			
			// Zeitpunkt inkl. Offset ermitteln
			cal.add(Calendar.SECOND, offset);
			long simTime = cal.getTimeInMillis();
			
			// auf Jetzt zurücksetzen ...
			cal.setTimeInMillis(now);
			
			// und auf Mitternacht setzen; gehalten werden die Sekunden seit Mitternacht
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			// Example: now 10:00 and offset 3600 give a simulation time of 11:00, so timeHold =
			// 39600.
			timeHold = (int) ((simTime - cal.getTimeInMillis()) / 1000);
		}
		else {
			timeHold = 0;
		}
		clockStopped = stopped;
		
		fireTimeChangeEvent(getSimulationTime(), oldValue);
	}
	
	@Override		
	public void addTimeChangeListener(TimeChangeListener listener) {
		listenerList.add(listener);
	}
	
	@Override
	public void removeTimeChangeListener(TimeChangeListener listener) {
		listenerList.remove(listener);
	}
	
	protected void fireTimeChangeEvent(Date newValue, Date oldValue) {
		TimeChangeEvent evt = null;
		// The event is created only when a listener exists. The copy-on-write list lets listeners
		// add or remove themselves during the loop.
		for (TimeChangeListener l : listenerList) {
			if (evt == null) {
				evt = new TimeChangeEvent(this, newValue, oldValue);
			}
			l.onTimeChange(evt);
		}
	}
}
