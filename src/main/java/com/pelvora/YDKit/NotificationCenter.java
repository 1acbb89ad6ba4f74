/*
 * Keeps one process-wide static list of name/delegate pairs. register appends a pair and returns
 * it as a handle. The unregister overloads drop entries by handle, by delegate, or by both.
 * trigger calls every delegate whose name matches, in registration order, on the caller's thread.
 */
package com.pelvora.YDKit;

import java.util.ArrayList;

public class NotificationCenter {
	public static interface NotificationDelegate {
		public void notified(String name, Object data);
	}
	
	public static class NotificationListener {
		String name;
		NotificationDelegate delegate;
	}
	/**
	 * Duplicates are allowed, so registering the same name and delegate twice makes trigger call
	 * that delegate twice.
	 */
	static ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();
	
	public static NotificationListener register(String name, NotificationDelegate delegate) {
		NotificationListener l = new NotificationListener();
		
		l.name = name;
		l.delegate = delegate;
		
		listeners.add(l);
		return l;
	}
	
	public static void unregister(NotificationListener l) {
		// NotificationListener doesn't override equals, so only the exact handle that register
		// returned is removed.
		listeners.remove(l);
	}
	
	public static void unregister(NotificationDelegate delegate) {
		ArrayList<NotificationListener> toRemove = new ArrayList<NotificationListener>();
		
		// Matches are collected first and removed afterwards, because removing inside the for-each
		// loop would throw ConcurrentModificationException.
		for (NotificationListener l : listeners)
			if (l.delegate.equals(delegate))
				toRemove.add(l);
		
		listeners.removeAll(toRemove);
	}
	
	public static void unregister(String name, NotificationDelegate delegate) {
		ArrayList<NotificationListener> toRemove = new ArrayList<NotificationListener>();
		
		for (NotificationListener l : listeners)
			if (l.name.equals(name) && l.delegate.equals(delegate))
				toRemove.add(l);
		
		listeners.removeAll(toRemove);
	}
	
	public static void trigger(String name) {
		trigger(name, null);
	}
	
	public static void trigger(String name, Object data) {
		for (NotificationListener l : listeners)
			if (l.name.equals(name))
				l.delegate.notified(name, data);
	}
}
