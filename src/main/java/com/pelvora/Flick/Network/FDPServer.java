/*
 * Holds one static setup method, whose body does nothing.
 */
package com.pelvora.Flick.Network;

public class FDPServer {
	public static void setup(){}
}
