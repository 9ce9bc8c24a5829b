/*
 * String-keyed object store on a Hashtable, passed between screens; null keys or values throw
 * NullPointerException.
 */
package de.bb.handy.gui;

import java.util.Hashtable;

public class Attributes {

	private Hashtable values = new Hashtable();

	public final Object get(String key) {
		return values.get(key);
	}

	public final void put(String key, Object value) {
		values.put(key, value);
	}

	public final void remove(String key) {
		values.remove(key);
	}

}
