/*
 * Keeps, for each key, an array of listeners. Add and remove never change a stored array in place;
 * they build a new one and put it under the key, so an array already handed out by get stays as it
 * was. Subclasses supply typed arrays through newArray. The HashMap is created on the first add or
 * set and set back to null once its last key is gone, so every reader first checks for null. All
 * methods synchronize on the instance except getListeners(key), which goes through the
 * synchronized get, and getEntries.
 */
package info.privilor.dbdclient;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Map-Implementation für Events und Listenerlisten.
 * 
 * @param <L> Type der Listener
 */
public abstract class ListenerMap<L extends EventListener> {

	/**
	 * Null while no key is present. The null key is allowed: its listeners come first in
	 * getListeners() and make hasListeners true for every key.
	 */
	private Map<Object, L[]> map;

	/**
	 * Must return a new array of exactly this length, since generic arrays cannot be created here.
	 */
	protected abstract L[] newArray(int length);

	public final synchronized void add(Object key, L listener) {
		if (map == null) {
			map = new HashMap<>();
		}
		L[] array = map.get(key);
		int size = (array != null ? array.length : 0);
		// With two stored listeners this makes an array of 3, puts the new one at index 2 and
		// copies the old ones in front; duplicates are kept.
		L[] clone = newArray(size + 1);
		clone[size] = listener;
		if (array != null) {
			System.arraycopy(array, 0, clone, 0, size);
		}
		map.put(key, clone);
	}

	public final synchronized void remove(Object key, L listener) {
		if (map == null) {
			return;
		}
		L[] array = map.get(key);
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length; i++) {
			// Only the first equal entry is removed; a null listener throws NullPointerException
			// here.
			if (listener.equals(array[i])) {
				int size = array.length - 1;
				if (size > 0) {
					L[] clone = newArray(size);
					System.arraycopy(array, 0, clone, 0, i);
					// For [a,b,c] with b at i=1: size is 2, a is copied, then c moves from index 2
					// to 1, giving [a,c].
					System.arraycopy(array, i + 1, clone, i, size - i);
					map.put(key, clone);
				} else {
					map.remove(key);
					if (map.isEmpty()) {
						map = null;
					}
				}
				return;
			}
		}
	}

	public final synchronized void removeAllOccurences(Object key, L listener) {
		if (map == null) {
			return;
		}
		L[] array = map.get(key);
		if (array == null) {
			return;
		}

		// BitSet zum Markieren der Positionen, die enfernt werden sollen
		int removeCount = 0;
		int size = array.length;
		BitSet removeSet = new BitSet(size);
		for (int i = 0; i < size; i++) {
			if (listener.equals(array[i])) {
				removeSet.set(i);
				removeCount++;
			}
		}
		if (removeCount > 0) {
			int newSize = size - removeCount;
			if (newSize > 0) {
				L[] clone = newArray(newSize);
				// nextClearBit skips marked slots and the loop's i++ steps past the copied one.
				// For [a,x,b,x] removing x: i=0 copies a, then nextClearBit(1)=2 copies b, and j
				// reaches 2.
				for (int i = 0, j = 0; i < size && j < newSize; i++, j++) {
					i = removeSet.nextClearBit(i);
					clone[j] = array[i];
				}
				map.put(key, clone);
			} else {
				map.remove(key);
				if (map.isEmpty()) {
					map = null;
				}
			}
		}
	}

	public final synchronized L[] get(Object key) {
		return (map != null ? map.get(key) : null);
	}

	/**
	 * A non-null array is stored as given, not copied; null removes the key.
	 */
	public final synchronized void set(Object key, L[] listeners) {
		if (listeners != null) {
			if (map == null) {
				map = new HashMap<>();
			}
			map.put(key, listeners);
		} else {
			if (map != null) {
				map.remove(key);
				if (map.isEmpty()) {
					map = null;
				}
			}
		}
	}

	/**
	 * 
	 * @return alle Listener: zuerst die unter dem Schlüssel null, danach die
	 *         aller anderen Schlüssel.
	 */
	public final synchronized L[] getListeners() {
		if (map == null) {
			return newArray(0);
		}
		List<L> list = new ArrayList<>();
		L[] listeners = map.get(null);
		if (listeners != null) {
			for (L listener : listeners) {
				list.add(listener);
			}
		}
		for (Entry<Object, L[]> entry : map.entrySet()) {
			Object key = entry.getKey();
			if (key != null) {
				for (L listener : entry.getValue()) {
					list.add(listener);
				}
			}
		}
		return list.toArray(newArray(list.size()));
	}

	/**
	 * A null key yields an empty array, not the null-key listeners; the clone keeps callers from
	 * changing the stored array.
	 */
	public final L[] getListeners(Object key) {
		if (key != null) {
			L[] listeners = get(key);
			if (listeners != null) {
				return listeners.clone();
			}
		}
		return newArray(0);
	}

	public final synchronized boolean hasListeners(Object key) {
		if (map == null) {
			return false;
		}
		L[] array = map.get(null);
		// Listeners under the null key make this true whatever key is asked for.
		return ((array != null) || (key != null && null != map.get(key)));
	}

	/**
	 * Not synchronized; if keys exist, returns the map's own entry set view rather than a copy.
	 */
	public final Set<Entry<Object, L[]>> getEntries() {
		return (map != null ? map.entrySet() : Collections.<Entry<Object, L[]>> emptySet());
	}

}
