/*
 * Callback a SimulationClock invokes with a TimeChangeEvent when its time changes.
 */
package info.privilor.dbdclient;

import java.util.EventListener;

public interface TimeChangeListener extends EventListener {
	
	public void onTimeChange(TimeChangeEvent evt);
	
}
