package com.pelvora.Flick.Network;

/** What the service holds for an object, for tests outside this package. */
public class ServerSide {
	public static FlickObject stored(FlickServer server, String identifier) {
		for (FlickObject o : server.getObjects())
			if (o.getIdentifier().equals(identifier)) return o;
		return null;
	}

	public static int[] placeAndWidth(FlickServer server, String identifier) {
		FlickObject o = stored(server, identifier);
		return new int[] { o.posX, o.posY, o.width };
	}
}
