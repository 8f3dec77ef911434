/*
 * Carries the result of an info query across processes: an error number, a response type, sign-in
 * details and meeting details. Writing packs every field into a single Bundle under fixed string
 * keys, and reading unpacks the same keys, so both sides must agree on key names and value types.
 * CREATOR rebuilds instances through the private constructor, which runs readFromParcel on an
 * object already holding default nested info.
 */
package webex.meeting.wbxinfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class WBXInfoResponse implements Parcelable {
	public int errorNumber = 0;
	public int responseType = 0;
	/**
	 * Holds the last bundle read or written; writeToParcel replaces it on each call.
	 */
	private Bundle extras = null;
	public SignInInfo signInInfo = new SignInInfo();
	public MeetingInfo meetingInfo = new MeetingInfo();
	/**
	 * Used by the binder code to rebuild a response from a transaction or reply parcel.
	 */
	public static final Parcelable.Creator<WBXInfoResponse> CREATOR = new Parcelable.Creator<WBXInfoResponse>() {
		@Override
		public WBXInfoResponse createFromParcel(Parcel in) {
			return new WBXInfoResponse(in);
		}

		@Override
		public WBXInfoResponse[] newArray(int size) {
			return new WBXInfoResponse[size];
		}
	};
	/**
	 * Field initialisers run before this body, so signInInfo and meetingInfo are non-null when
	 * readFromParcel fills them.
	 */
	private WBXInfoResponse(Parcel in){
		this.readFromParcel(in);
	}
	/**
	 * Repeats the field initialisers: type 0, error 0, signed out, empty name and site type, null
	 * meeting strings and inMeeting 0.
	 */
	public WBXInfoResponse(){
		responseType = 0;
		signInInfo = new SignInInfo();
		meetingInfo = new MeetingInfo();
	}
	/**
	 * No class loader is given, which suffices only while the bundle holds primitives and strings.
	 */
	@SuppressLint("ParcelClassLoader")
	public void readFromParcel(Parcel input){
		extras = input.readBundle();
		// A null bundle leaves every field at its current value.
		if(extras == null)
			return;
		// Missing keys read as Bundle defaults of 0, false or null; for example, a writer whose
		// meetingInfo was null yields meetingKey null and inMeeting 0 here.
		responseType = extras.getInt("responseType");
		errorNumber = extras.getInt("errorNumber");
		if(signInInfo != null){
			signInInfo.signedIn = extras.getBoolean("mIsSignInOrNot");
			signInInfo.displayName = extras.getString("mDisplayName");
			signInInfo.siteType = extras.getString("mSiteType");
		}
		if(meetingInfo != null){
			meetingInfo.meetingKey = extras.getString("mMeetingKey");
			meetingInfo.jabberGroupId = extras.getString("mJabberGroupID");
			meetingInfo.inMeeting = extras.getInt("isInMeeting");
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public String toString(){
		StringBuffer msg = new StringBuffer();
		// Labels use the wire key names rather than field names, so log lines match the bundle
		// keys.
		msg.append("IWBXInfoResponse [responseType = " + responseType + ", errorNumber = " + errorNumber);
		if(signInInfo != null){
			msg.append(
					", mIsSignInOrNot = " + signInInfo.signedIn +
					", mDisplayName = " + signInInfo.displayName +
					", mSiteType = " + signInInfo.siteType);
		}
		if(meetingInfo != null){
			msg.append(", mMeetingKey = " + meetingInfo.meetingKey +
			", mJabberGroupID = " + meetingInfo.jabberGroupId +
			", isInMeeting = " + meetingInfo.inMeeting);
		}
		return msg.toString();
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A fresh bundle on each call keeps keys from an earlier read out of the output.
		extras = new Bundle();
		extras.putInt("responseType", responseType);
		extras.putInt("errorNumber", errorNumber);
		if(signInInfo != null){
			extras.putBoolean("mIsSignInOrNot", signInInfo.signedIn);
			extras.putString("mDisplayName", signInInfo.displayName);
			extras.putString("mSiteType", signInInfo.siteType);
		}
		if(meetingInfo != null){
			extras.putString("mMeetingKey", meetingInfo.meetingKey);
			extras.putString("mJabberGroupID", meetingInfo.jabberGroupId);
			extras.putInt("isInMeeting", meetingInfo.inMeeting);		
		}
		dest.writeBundle(extras);
	}
	
	public static class SignInInfo{
		public boolean signedIn = false;
		public String displayName = "";
		public String siteType = "";
	}
	public static class MeetingInfo{
		public String meetingKey;
		public String jabberGroupId;
		public int inMeeting;
	}
}
