// Stand-in for EasyLogin's AccessToken: the token, email and user id of a signed-in account (never made here, since every sign-in is refused).
package com.maksim88.easylogin;

public class AccessToken {
	private final String token;
	private final String email;
	private final String userId;

	public AccessToken(String token, String email, String userId) {
		this.token = token;
		this.email = email;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
	}
}
