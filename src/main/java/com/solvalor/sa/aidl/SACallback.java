/*
 * Turns access token callbacks into an Intent and hands it to onTrigger of
 * TokenTask.getInstance(0). Only onReceiveAccessToken acts, and the other callbacks do nothing.
 */
package com.solvalor.sa.aidl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.samsung.knox.bnr.auth.task.TokenTask;

/**
 * Receives account service callbacks and forwards access token results to TokenTask.
 */
public class SACallback extends ISACallback.Stub{
	
	Context context;
	/**
	 * These fields keep the values from the latest callback and are overwritten by each one.
	 */
	String mResultAccessTokenValue;
	String mUserId;
	String mCountrtyCode;
	String mErrorCode;
	
	public SACallback(Context con){		
		context = con;	
	}
	
	@Override
	public void onReceiveAccessToken(int reqID, boolean isSucceess,Bundle resultData) throws RemoteException {		
		
		Intent intent = new Intent();
		
		if(isSucceess == true){
			
				mResultAccessTokenValue = resultData.getString("access_token");
				mUserId = resultData.getString("user_id");
				mCountrtyCode = resultData.getString("cc");
				
				intent.putExtra("access_token",mResultAccessTokenValue);
				intent.putExtra("user_id",mUserId);
				intent.putExtra("country_code",mCountrtyCode);
				// Success is reported as result_code -1, alongside the token, user id and country
				// code extras.
				intent.putExtra("result_code", -1);
				TokenTask.getInstance(0).onTrigger(context, intent);
		}else{
			
			mErrorCode = resultData.getString("error_code");
		
			// The first four characters of error_code are dropped and the rest is parsed as a
			// decimal int, so a remainder of "1001" gives result_code 1001.
			int rCode = Integer.parseInt(mErrorCode.substring(4));
			intent.putExtra("result_code", rCode);
			
			TokenTask.getInstance(0).onTrigger(context, intent);
		}
		
	}

	@Override
	public void onReceiveAuthCode(int reqID, boolean isSucceess,Bundle resultData) throws RemoteException {	
		
	}
	
	@Override
	public void onReceiveChecklistValidation(int reqID, boolean isSucceess,Bundle resultData) throws RemoteException {}
	
	@Override
	public void onReceiveDisclaimerAgreement(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {}
	
	@Override
	public void onReceiveSCloudAccessToken(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {}

}
