// Stand-in for EasyLogin's GooglePlusNetwork: the Google network, which refuses every sign-in because the sign-in service can't be had here.
package com.maksim88.easylogin.networks;

import android.app.Activity;

public class GooglePlusNetwork extends SocialNetwork {

	public GooglePlusNetwork(Activity activity) {
	}

	@Override
	public Network getNetwork() {
		return Network.GOOGLE_PLUS;
	}
}
