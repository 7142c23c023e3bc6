// Stand-in for EasyLogin's EasyLogin: the process-wide list of social networks. The sign-in service can't be had here, so every network refuses every sign-in.
package com.maksim88.easylogin;

import android.content.Intent;

import com.maksim88.easylogin.networks.SocialNetwork;

import java.util.ArrayList;
import java.util.List;

public class EasyLogin {

	private static EasyLogin instance;

	private final List<SocialNetwork> networks = new ArrayList<>();

	public static synchronized void initialize() {
		if (instance == null) instance = new EasyLogin();
	}

	public static EasyLogin getInstance() {
		return instance;
	}

	public List<SocialNetwork> getInitializedSocialNetworks() {
		return networks;
	}

	public void addSocialNetwork(SocialNetwork network) {
		networks.add(network);
	}

	public SocialNetwork getSocialNetwork(SocialNetwork.Network network) {
		for (SocialNetwork n : networks) {
			if (n.getNetwork() == network) return n;
		}
		return null;
	}

	/** No sign-in activity is ever started, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
