/*
 * Immutable Parcelable record of one app event: an action code, a result code, a package name, a
 * version code and an authorization state, each taking the int constants declared here, where -1
 * means unknown. writeToParcel writes the five fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order. A field added or moved in one
 * method must be added or moved identically in the other, or later fields are read into the wrong
 * slots. The callback binder interface marshals events this way across processes.
 */
package com.torsazo.appstore.client2;

import android.os.Parcel;
import android.os.Parcelable;

public class AppEvent implements Parcelable {

	private static final String TAG = "AppEvent";

	public static final int ACTION_UNKNOWN = -1;
	public static final int ACTION_QUERY_APP_AUTHORIZATION_STATE = 1;

	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_SUCCEEDED = 1;
	public static final int RESULT_FAILED = 2;

	public static final int APP_STATE_UNKNOWN = -1;
	public static final int APP_STATE_AUTHORIZED = 1;
	public static final int APP_STATE_UNAUTHORIZED = 2;

	public static final Parcelable.Creator<AppEvent> CREATOR = new Parcelable.Creator<AppEvent>() {
		@Override
		public AppEvent createFromParcel(Parcel source) {
			int action = source.readInt();
			int result = source.readInt();
			String appPackageName = source.readString();
			int appVersionCode = source.readInt();
			int appState = source.readInt();

			return new AppEvent(action, result, appPackageName, appVersionCode, appState);
		}

		@Override
		public AppEvent[] newArray(int size) {
			return new AppEvent[size];
		}
	};


	private final int action;
	private final int result;

	private final String appPackageName;
	private final int appVersionCode;
	private final int appState;

	public AppEvent(int action, int result, String appPackageName, int appVersionCode, int appState) {

		this.action = action;
		this.result = result;

		this.appPackageName = appPackageName;
		this.appVersionCode = appVersionCode;
		this.appState = appState;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flag is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.action);
		dest.writeInt(this.result);

		// Parcel.writeString accepts null, and readString then returns null, so a null package
		// name survives the round trip.
		dest.writeString(this.appPackageName);
		dest.writeInt(this.appVersionCode);
		dest.writeInt(this.appState);
	}

	/**
	 * Codes are printed as raw numbers, for example action=1 and appState=2, not as constant
	 * names.
	 */
	public String toString() {

		return "AppEvent[action=" + this.action + ", result=" + this.result + ", appPackageName=" + this.appPackageName
				+ ", appVersionCode=" + this.appVersionCode + ", appState=" + this.appState + "]";
	}

	public int getAction() {

		return this.action;
	}

	public int getResult() {

		return this.result;
	}

	public String getAppPackageName() {

		return this.appPackageName;
	}

	public int getAppVersionCode() {

		return this.appVersionCode;
	}

	public int getAppState() {

		return this.appState;
	}
}
