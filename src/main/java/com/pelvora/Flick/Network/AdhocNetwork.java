/*
 * Declares an empty public class in the network package with no members.
 */
package com.pelvora.Flick.Network;

public class AdhocNetwork {
}
