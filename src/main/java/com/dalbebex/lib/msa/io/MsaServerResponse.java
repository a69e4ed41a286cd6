/*
 * Holds one API result as serializable data so it can be written to and read back from the file
 * cache. The array is kept as its JSON text and parsed again on each getResults call, and an error
 * code other than -1 marks a failed result.
 */
package com.dalbebex.lib.msa.io;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerResponse;

import java.io.Serializable;

import org.json.JSONArray;

public class MsaServerResponse extends ServerResponse implements Serializable {

	private static final String LOGTAG = "ServerResponse";

	private static final long serialVersionUID = 1L;
	private static final int NO_ERROR = -1;
	
	private int mErrorCode;
	private int mTotalCount;
	private String mJsonResponse;
	
	public MsaServerResponse(JSONArray jsonResponse, int totalCount) {
		// Keeping the array as text lets it serialize as a plain String.
		mJsonResponse = jsonResponse.toString();
		mErrorCode = NO_ERROR;
		mTotalCount = totalCount;
	}
	
	/**
	 * Leaves the JSON text unset and the total at 0. Passing -1 here makes isError report false.
	 */
	public MsaServerResponse(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
	
	/**
	 * Builds a new array from the stored text on every call, so changes a caller makes to it do
	 * not touch the stored result; logs and returns null if parsing fails.
	 */
	public JSONArray getResults() {
		JSONArray jsonArray = null;
		
		try {
			jsonArray = new JSONArray(mJsonResponse);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			if (errorMessage == null) errorMessage = "Error trying to get results from json response";
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "new JSONArray(mJsonResponse) failed: " + errorMessage);
		}
		return jsonArray;
	}
	
	public Boolean isError() {
		return mErrorCode != NO_ERROR;
	}
}
