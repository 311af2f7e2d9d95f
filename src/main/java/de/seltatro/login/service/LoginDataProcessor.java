package de.seltatro.login.service;

import de.seltatro.login.LoginException;
import de.seltatro.login.LoginPrincipal;

import javax.servlet.http.HttpSession;

/**
 * Data processors are invoked for successful logins. Use this interface to process data from a login principal e.g. keep
 * a database of users or keep logged-in players in memory.
 */
public interface LoginDataProcessor {
	/**
	 * Processes the login pass data
	 * @param session current HTTP session
	 * @param principal current login principal
	 * @throws LoginException if processing fails
	 */
	public void feed(HttpSession session, LoginPrincipal principal) throws LoginException;
}
