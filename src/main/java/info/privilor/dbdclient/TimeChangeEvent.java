/*
 * Carries a SimulationClock's new and old simulation time. The constructor throws
 * NullPointerException for either null date, and getClock's cast holds because only a
 * SimulationClock is accepted as source.
 */
package info.privilor.dbdclient;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

public class TimeChangeEvent extends EventObject {
	
	private static final long serialVersionUID = 2004450338155282379L;
	
	private final Date oldValue;
	private final Date newValue;
	
	public TimeChangeEvent(SimulationClock source, Date newValue, Date oldValue) {
		super(source);
		this.newValue = Objects.requireNonNull(newValue);
		this.oldValue = Objects.requireNonNull(oldValue);
	}
	
	public SimulationClock getClock() {
		return (SimulationClock) getSource();
	}
	
	public Date getNewValue() {
		return newValue;
	}
	
	public Date getOldValue() {
		return oldValue;
	}
}
