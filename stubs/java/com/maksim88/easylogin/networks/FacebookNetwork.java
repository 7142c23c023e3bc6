// Stand-in for EasyLogin's FacebookNetwork: the Facebook network, which refuses every sign-in because the sign-in service can't be had here.
package com.maksim88.easylogin.networks;

import android.app.Activity;

import java.util.List;

public class FacebookNetwork extends SocialNetwork {

	public FacebookNetwork(Activity activity, List<String> permissions) {
	}

	@Override
	public Network getNetwork() {
		return Network.FACEBOOK;
	}
}
