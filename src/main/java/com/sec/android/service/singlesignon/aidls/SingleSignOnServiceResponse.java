package com.sec.android.service.singlesignon.aidls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response to a token request, holding a status code and a result.
 */

public class SingleSignOnServiceResponse implements Parcelable {

	int mStatusCode;

	/**
	 * Written with Parcel.writeValue, so it must be a type Parcel supports; otherwise writing
	 * throws.
	 */
	Object mResult;


	public static final Creator<SingleSignOnServiceResponse> CREATOR = new Creator<SingleSignOnServiceResponse>(){


		@Override
		public SingleSignOnServiceResponse[] newArray(int size) {
			return new SingleSignOnServiceResponse[size];
		}

		@Override
		public SingleSignOnServiceResponse createFromParcel(Parcel source) {
			int mStatusCode = source.readInt();
			// Fields are read in the order writeToParcel wrote them: the status int first, then
			// the result value.
			return new SingleSignOnServiceResponse(mStatusCode,source.readValue(null));
		}
	};

	public SingleSignOnServiceResponse(int statusCode, Object message)
	{
		this.mStatusCode = statusCode;
		this.mResult = message;
	}

	/**
	 * Get the status code for a response to a token request
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}

	/**
	 * Get the result for a response to a token request
	 */
	public Object getResult()
	{
		return mResult;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatusCode);
		dest.writeValue(mResult);
	}
}
