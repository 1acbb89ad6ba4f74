/*
 * Carries one peer's description across a Parcel. The Parcel constructor reads the five fields in
 * the same order writeToParcel writes them, so both must change together, and CREATOR rebuilds
 * instances for Android's unparceling.
 */
package com.pelvora.Flick.API;

import android.os.Parcel;
import android.os.Parcelable;

/// A peer's description as a Parcelable, with the fields that Flick.IncomingHandler reads.
public class FlickPeerData implements Parcelable {
	public String identifier, name, deviceType;
	public int state, percent;

	public FlickPeerData() {}

	FlickPeerData(Parcel in) {
		identifier = in.readString();
		name = in.readString();
		deviceType = in.readString();
		state = in.readInt();
		percent = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(identifier);
		out.writeString(name);
		out.writeString(deviceType);
		out.writeInt(state);
		out.writeInt(percent);
	}

	@Override
	public int describeContents() { return 0; }

	/**
	 * Android finds this field by name when it rebuilds a FlickPeerData from a parcel.
	 */
	public static final Parcelable.Creator<FlickPeerData> CREATOR = new Parcelable.Creator<FlickPeerData>() {
		public FlickPeerData createFromParcel(Parcel in) { return new FlickPeerData(in); }
		public FlickPeerData[] newArray(int size) { return new FlickPeerData[size]; }
	};
}
