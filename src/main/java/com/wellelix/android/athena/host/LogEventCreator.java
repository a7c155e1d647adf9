/*
 * Parcelable.Creator that rebuilds HostLogger.LogEvent objects through the LogEvent(Parcel)
 * constructor and allocates typed arrays of them.
 */
package com.wellelix.android.athena.host;

import android.os.Parcel;
import android.os.Parcelable;

/*package*/ final class LogEventCreator implements Parcelable.Creator<HostLogger.LogEvent>
{
	@Override
	public HostLogger.LogEvent createFromParcel(Parcel in) { return new HostLogger.LogEvent(in); }
	
	@Override
	public HostLogger.LogEvent[] newArray(int size) { return new HostLogger.LogEvent[size]; }
}
