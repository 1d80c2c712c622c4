/*
 * Result of an add-family-member call: the success flag and error message go to the base type, and
 * the parsed member is set afterwards or left null.
 */
package com.evrerio.server.model;

public class SoapResultAddFamilyMember extends SoapResultBase {
	
	private FamilyMember member;

	public SoapResultAddFamilyMember(boolean isSuccess, String errorMessage) {
		super(isSuccess, errorMessage);
	}
	
	public FamilyMember getMember() {
		return member;
	}

	public void setMember(FamilyMember member) {
		this.member = member;
	}

	@Override
	public String toString() {
		return String.format("SoapResultAddFamilyMember --> isSuccess: %b", isSuccess);
	}
}
