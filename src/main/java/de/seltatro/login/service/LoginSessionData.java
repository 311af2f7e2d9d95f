/*
 * Mutable holder for one session's login state: LoginPass builds it after remote validation, keeps
 * it in the HttpSession, and reads its expiry and pass count to decide when to validate remotely
 * again.
 */
package de.seltatro.login.service;

import de.seltatro.login.LoginPrincipal;

class LoginSessionData {
	private LoginPrincipal principal = null;
	/**
	 * Epoch seconds, set by LoginPass to the current time plus 60.
	 */
	private long expirationTime = 0;
	private int numPasses = 0;
	private String authCode = null;
	
	LoginPrincipal getPrincipal() {
		return principal;
	}

	void setPrincipal(LoginPrincipal principal) {
		this.principal = principal;
	}

	long getExpirationTime() {
		return expirationTime;
	}

	void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}
	
	int getNumPasses() {
		return numPasses;
	}

	void setNumPasses(int numPasses) {
		this.numPasses = numPasses;
	}

	String getAuthCode() {
		return authCode;
	}

	void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
}
