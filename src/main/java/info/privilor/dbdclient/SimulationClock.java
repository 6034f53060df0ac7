/*
 * Contract for a clock that reports real time and a separate simulation time, which can be shifted
 * by an offset or stopped, and that notifies registered listeners of changes.
 */
package info.privilor.dbdclient;

import java.util.Date;

public interface SimulationClock {
	
	public Date getRealTime();
	public Date getSimulationTime();
	public void setSimulationTime(Date simulationTime);
	
	public int getOffset();
	public void setOffset(int offset);
		
	public boolean isClockStopped(); 
	public void setClockStopped(boolean stopped);
	
	public void addTimeChangeListener(TimeChangeListener listener);
	public void removeTimeChangeListener(TimeChangeListener listener);
	
}
