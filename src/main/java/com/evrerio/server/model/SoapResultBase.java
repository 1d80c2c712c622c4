/*
 * Holds one SOAP call's outcome: a success flag and an error message. Both are set once by the
 * constructor and read through the getters and toString.
 */
package com.evrerio.server.model;

public class SoapResultBase {

	boolean isSuccess;
	String errorMessage;

	public SoapResultBase(boolean isSuccess, String errorMessage) {
		this.isSuccess = isSuccess;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return String.format("SoapResultBase --> isSuccess: %b, errorMessage: %s", isSuccess, errorMessage);
	}
}
