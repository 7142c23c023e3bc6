// Stand-in for EasyLogin's SocialNetwork: refuses every sign-in because the sign-in service can't be had here; onError is posted to the main thread, never called from inside requestLogin.
package com.maksim88.easylogin.networks;

import android.os.Handler;
import android.os.Looper;

import com.maksim88.easylogin.AccessToken;
import com.maksim88.easylogin.listener.OnLoginCompleteListener;

public abstract class SocialNetwork {

	public enum Network { GOOGLE_PLUS, FACEBOOK, TWITTER }

	public abstract Network getNetwork();

	public AccessToken getAccessToken() {
		return null;
	}

	public void requestLogin(final OnLoginCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(getNetwork(), "sign-in is not available");
			}
		});
	}
}
