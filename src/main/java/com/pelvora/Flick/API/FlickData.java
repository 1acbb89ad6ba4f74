/*
 * Carries one object's description across a Parcel. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so the two lists must change together. CREATOR is
 * the static field Android's unparceling looks up to rebuild single instances and arrays.
 */
package com.pelvora.Flick.API;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/// An object's description as a Parcelable, with the fields that Flick.IncomingHandler reads.
public class FlickData implements Parcelable {
	public String identifier, name, creator, flickedFrom;
	/**
	 * Only the no-argument constructor leaves autodestruct, x and y at -1; a parcel round trip
	 * replaces them with whatever was written.
	 */
	public int size, progress, width, state, autodestruct = -1, x = -1, y = -1, type;
	public float ratio;
	public File datafile;
	public boolean locked, createdByUs;

	public FlickData() {}

	FlickData(Parcel in) {
		identifier = in.readString();
		name = in.readString();
		creator = in.readString();
		flickedFrom = in.readString();
		size = in.readInt();
		progress = in.readInt();
		width = in.readInt();
		state = in.readInt();
		autodestruct = in.readInt();
		x = in.readInt();
		y = in.readInt();
		type = in.readInt();
		ratio = in.readFloat();
		String path = in.readString();
		// The file travels as its path string, and a null path comes back as a null datafile
		// rather than as a File.
		datafile = path == null ? null : new File(path);
		// Booleans travel as ints, written as 1 or 0; only 1 reads back as true.
		locked = in.readInt() == 1;
		createdByUs = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(identifier);
		out.writeString(name);
		out.writeString(creator);
		out.writeString(flickedFrom);
		out.writeInt(size);
		out.writeInt(progress);
		out.writeInt(width);
		out.writeInt(state);
		out.writeInt(autodestruct);
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(type);
		out.writeFloat(ratio);
		out.writeString(datafile == null ? null : datafile.getPath());
		out.writeInt(locked ? 1 : 0);
		out.writeInt(createdByUs ? 1 : 0);
	}

	@Override
	public int describeContents() { return 0; }

	public static final Parcelable.Creator<FlickData> CREATOR = new Parcelable.Creator<FlickData>() {
		public FlickData createFromParcel(Parcel in) { return new FlickData(in); }
		public FlickData[] newArray(int size) { return new FlickData[size]; }
	};
}
