/*
 * Calls GetFamilyMembers with no request parameters and builds a list of every family member in
 * the reply. After parsing, it fetches each member's avatar over HTTP from the base URL plus the
 * avatar path and decodes it to a bitmap. All of this runs inside parseSoapResponse, so it happens
 * on the base's background thread before the listener is called. The returned list is never null,
 * so a parsed reply counts as success even with no members. A runtime exception while parsing or
 * downloading is caught by the base and reported through onTaskFailed.
 */
package com.evrerio.server.soap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrerio.Constants;
import com.evrerio.server.http.HttpClient;
import com.evrerio.server.model.FamilyMember;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends a request to GetFamilyMembers
 */
public class SoapAsyncTaskFamilyMembersGet extends SoapAsyncTaskBase<List<FamilyMember>> {
	
	private final String TAG = getClass().getName();

	public SoapAsyncTaskFamilyMembersGet(IOnAsyncTaskCompleteListener<List<FamilyMember>> taskCompletionListener) {
		// With a null parameter map, the base builds the request with no properties.
		super(null, taskCompletionListener);
	}

	@Override
	protected List<FamilyMember> parseSoapResponse(SoapObject soapObject) {
		// Returned even when empty, so a missing GetFamilyMembersResult or FamilyMembers gives an
		// empty list rather than a failure.
		List<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
		// @formatter:off
		//	<GetFamilyMembersResult>
		//		<FamilyMembers>
		//			<FamilyMember>
		//				<FamilyMemberID>10246</FamilyMemberID>
		//				<VirtualDeviceID>451098</VirtualDeviceID>
		//				<Name>...</Name>
		//				<Nickname></Nickname>
		//				<BirthDate>2010-12-28T12:00:00Z</BirthDate>
		//				<EMail></EMail>
		//				<CellPhone></CellPhone>
		//				<Avatar></Avatar>
		//				<Weight>0.00</Weight>
		//				<WeightGoal>0.00</WeightGoal>
		//				<Height>0</Height>
		//				<Gender/>
		//				<State>Active</State>
		//				<UseMetric>false</UseMetric>
		//			</FamilyMember>
		//		</FamilyMembers>
		//	</GetFamilyMembersResult>
		// @formatter:on
		
		if (soapObject.hasProperty("GetFamilyMembersResult")) {
			SoapObject familyMembersResult = (SoapObject) soapObject.getProperty("GetFamilyMembersResult");
			SoapObject familyMembersObject = (SoapObject) familyMembersResult.getPropertySafely("FamilyMembers");
			if (familyMembersObject != null) {
				for (int i = 0; i < familyMembersObject.getPropertyCount(); i++) {
					// Each child of FamilyMembers is cast to SoapObject. State and UseMetric are
					// not copied.
					SoapObject familyMember = (SoapObject) familyMembersObject.getProperty(i);
					FamilyMember member = new FamilyMember();
					member.setFamilyMemberID(familyMember.getPrimitivePropertySafelyAsString("FamilyMemberID"));
					member.setVirtualDeviceID(familyMember.getPrimitivePropertySafelyAsString("VirtualDeviceID"));
					member.setName(familyMember.getPrimitivePropertySafelyAsString("Name"));
					member.setNickname(familyMember.getPrimitivePropertySafelyAsString("Nickname"));
					member.setBirthDate(familyMember.getPrimitivePropertySafelyAsString("BirthDate"));
					member.setEmail(familyMember.getPrimitivePropertySafelyAsString("EMail"));
					member.setCellPhone(familyMember.getPrimitivePropertySafelyAsString("CellPhone"));
					member.setAvatar(familyMember.getPrimitivePropertySafelyAsString("Avatar"));
					member.setWeight(familyMember.getPrimitivePropertySafelyAsString("Weight"));
					member.setWeightGoal(familyMember.getPrimitivePropertySafelyAsString("WeightGoal"));
					member.setHeight(familyMember.getPrimitivePropertySafelyAsString("Height"));
					member.setGender(familyMember.getPrimitivePropertySafelyAsString("Gender"));
					familyMembers.add(member);
				}
				
				// fetch the avatar for each family member that has one
				for (FamilyMember f : familyMembers) {
					// An empty avatar path means there is no image, so no request is made.
					if (f.getAvatar().isEmpty()) {
						continue;
					}
					// The avatar value is a path appended to the base URL. Downloads are
					// synchronous and run one member at a time, so the task takes longer with each
					// member that has an avatar.
					byte[] data = HttpClient.getHttpGetByteArrayResponse(Constants.WS_URL_BASE + f.getAvatar(), null, TAG);
					if (data != null && data.length > 0) {
						f.setAvatarImageByte(data);
						
						// The raw bytes are kept even if decoding fails. BitmapFactory returns
						// null for data it cannot read, so the bitmap is set only on a successful
						// decode.
						Bitmap avatarBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (avatarBitmap != null) {
							f.setAvatarImageBitmap(avatarBitmap);
						}
					}
				}
			}
		}
		
		return familyMembers;
	}

	@Override
	protected String getWsMethodName() {
		return "GetFamilyMembers";
	}
}
