/*
 * Result of a login call, holding the server's name, version and current time next to the base
 * success flag and error message; the three strings are set once in the constructor and then only
 * read.
 */
package com.evrerio.server.model;

public class SoapResultLogin extends SoapResultBase {

	String serverName;
	String serverVersion;
	String serverCurrentTime;

	public SoapResultLogin(boolean isSuccess, String errorMessage, String serverName, String serverVersion, String serverCurrentTime) {
		super(isSuccess, errorMessage);
		this.serverName = serverName;
		this.serverVersion = serverVersion;
		this.serverCurrentTime = serverCurrentTime;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getServerCurrentTime() {
		return serverCurrentTime;
	}

	/**
	 * The error message is left out of this text.
	 */
	@Override
	public String toString() {
		return String.format("SoapResultLogin --> isSuccess: %b, serverName: %s, serverVersion: %s, serverCurrentTime: %s.",
			isSuccess, serverName, serverVersion, serverCurrentTime);
	}
}
