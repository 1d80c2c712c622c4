package com.evrerio.server.model;

import android.graphics.Bitmap;

/**
 * A family member as the features web service keeps it. Weights are in kilograms and the height
 * in centimetres, all as the service's text.
 */
public class FamilyMember {

	private String familyMemberID;
	private String virtualDeviceID;
	private String name;
	private String nickname;
	private String birthDate;
	private String email;
	private String cellPhone;
	private String avatar;
	private String weight;
	private String weightGoal;
	private String height;
	private String gender;
	private byte[] avatarImageByte;
	private Bitmap avatarImageBitmap;

	public String getFamilyMemberID() {
		return familyMemberID;
	}

	public void setFamilyMemberID(String familyMemberID) {
		this.familyMemberID = familyMemberID;
	}

	public String getVirtualDeviceID() {
		return virtualDeviceID;
	}

	public void setVirtualDeviceID(String virtualDeviceID) {
		this.virtualDeviceID = virtualDeviceID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Takes the service's form "2010-12-28T12:00:00Z" and the app's own "1985-3-7T00:00:00".
	 */
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	/**
	 * The date part split into year, month and day; missing parts are empty.
	 */
	private String getBirthDatePart(int index) {
		if (birthDate == null) {
			return "";
		}
		String[] parts = birthDate.split("T")[0].split("-");
		return index < parts.length ? parts[index].trim() : "";
	}

	public String getBirthDateYear() {
		return getBirthDatePart(0);
	}

	/**
	 * 1 to 12; 1 when there is no birth date, so the month spinner starts at January.
	 */
	public int getBirthDateMonthInt() {
		return parseIntDefaultToOne(getBirthDatePart(1));
	}

	/**
	 * 1 to 31; 1 when there is no birth date.
	 */
	public int getBirthDateDayInt() {
		return parseIntDefaultToOne(getBirthDatePart(2));
	}

	private static int parseIntDefaultToOne(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	/**
	 * A path on the web service's host.
	 */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getWeightGoal() {
		return weightGoal;
	}

	public void setWeightGoal(String weightGoal) {
		this.weightGoal = weightGoal;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setAvatarImageByte(byte[] avatarImageByte) {
		this.avatarImageByte = avatarImageByte;
	}

	public Bitmap getAvatarImageBitmap() {
		return avatarImageBitmap;
	}

	public void setAvatarImageBitmap(Bitmap avatarImageBitmap) {
		this.avatarImageBitmap = avatarImageBitmap;
	}

	@Override
	public String toString() {
		return String.format("FamilyMember --> id: %s, deviceId: %s, name: %s, birthDate: %s",
			familyMemberID, virtualDeviceID, name, birthDate);
	}
}
