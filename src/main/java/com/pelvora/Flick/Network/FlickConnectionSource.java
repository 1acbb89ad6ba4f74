package com.pelvora.Flick.Network;

/**
 * A source of connections for a FlickServer.
 */
public abstract class FlickConnectionSource {
	abstract void start();
	abstract void stop();
	abstract boolean isRunning();
	
	/**
	 * The server this source supplies connections to; null until assigned.
	 */
	FlickServer server = null;
}
