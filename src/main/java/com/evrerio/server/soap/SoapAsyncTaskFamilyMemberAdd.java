/*
 * Calls the AddFamilyMember web service through SoapAsyncTaskBase, which sends the caller's
 * parameter map and passes the response body to parseSoapResponse on the background thread. The
 * parser reads AddFamilyMemberResult and treats the presence of a Success element as success. On
 * success it copies the first returned family member into the result; otherwise it takes the
 * server's error message. The base then hands the result to the listener.
 */
package com.evrerio.server.soap;

import android.util.Log;

import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.model.SoapResultAddFamilyMember;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends a request to AddFamilyMember
 */
public class SoapAsyncTaskFamilyMemberAdd extends SoapAsyncTaskBase<SoapResultAddFamilyMember> {

	private final String TAG = getClass().getName();

	public SoapAsyncTaskFamilyMemberAdd(Map<String, String> requestParameterMap, IOnAsyncTaskCompleteListener<SoapResultAddFamilyMember> taskCompletionListener) {
		super(requestParameterMap, taskCompletionListener);
	}

	@Override
	protected SoapResultAddFamilyMember parseSoapResponse(SoapObject soapObject) {
		// Stays null when the body has no AddFamilyMemberResult, and the base then reports
		// onTaskFailed.
		SoapResultAddFamilyMember result = null;
		String errorMessage = "";
		FamilyMember newMember = null;

		boolean isSuccess = false;
		if (soapObject.hasProperty("AddFamilyMemberResult")) {
			SoapObject addFamilyMemberResult = (SoapObject) soapObject.getProperty("AddFamilyMemberResult");
			if (addFamilyMemberResult.hasProperty("Success")) {
				// Only the presence of Success is checked, not its value.
				isSuccess = true;
				// @formatter:off
				//	<FamilyMembers>
				//		<FamilyMember>
				//			<FamilyMemberID>10246</FamilyMemberID>
				//			<VirtualDeviceID>451098</VirtualDeviceID>
				//			<Name>...</Name>
				//			<Nickname></Nickname>
				//			<BirthDate>2010-12-28T12:00:00Z</BirthDate>
				//			<EMail></EMail>
				//			<CellPhone></CellPhone>
				//			<Avatar></Avatar>
				//			<Weight>0.00</Weight>
				//			<WeightGoal>0.00</WeightGoal>
				//			<Height>0</Height>
				//			<Gender/>
				//			<State>Active</State>
				//			<UseMetric>false</UseMetric>
				//		</FamilyMember>
				//	</FamilyMembers>
				// @formatter:on
				SoapObject familyMembers = (SoapObject) addFamilyMemberResult.getPropertySafely("FamilyMembers");
				// Only the first child is read, and a success with an empty or missing
				// FamilyMembers leaves the member null.
				if (familyMembers != null && familyMembers.getPropertyCount() > 0) {
					SoapObject familyMember = (SoapObject) familyMembers.getProperty(0);
					newMember = new FamilyMember();
					// The safe getters mean an absent element does not throw. State and UseMetric
					// from the sample reply are not copied.
					newMember.setFamilyMemberID(familyMember.getPrimitivePropertySafelyAsString("FamilyMemberID"));
					newMember.setVirtualDeviceID(familyMember.getPrimitivePropertySafelyAsString("VirtualDeviceID"));
					newMember.setName(familyMember.getPrimitivePropertySafelyAsString("Name"));
					newMember.setNickname(familyMember.getPrimitivePropertySafelyAsString("Nickname"));
					newMember.setBirthDate(familyMember.getPrimitivePropertySafelyAsString("BirthDate"));
					newMember.setEmail(familyMember.getPrimitivePropertySafelyAsString("EMail"));
					newMember.setCellPhone(familyMember.getPrimitivePropertySafelyAsString("CellPhone"));
					newMember.setAvatar(familyMember.getPrimitivePropertySafelyAsString("Avatar"));
					newMember.setWeight(familyMember.getPrimitivePropertySafelyAsString("Weight"));
					newMember.setWeightGoal(familyMember.getPrimitivePropertySafelyAsString("WeightGoal"));
					newMember.setHeight(familyMember.getPrimitivePropertySafelyAsString("Height"));
					newMember.setGender(familyMember.getPrimitivePropertySafelyAsString("Gender"));
				}
			} else {
				// The message comes from the Error element, or is empty if there is none.
				errorMessage = getErrorMessage(addFamilyMemberResult);
			}

			// Built for refusals too, so a refused add still reaches onTaskCompleteSuccess, with
			// isSuccess false.
			result = new SoapResultAddFamilyMember(isSuccess, errorMessage);
			result.setMember(newMember);

			Log.d(TAG, String.format("Parsed result --> isSuccess: %b", isSuccess));
		}

		return result;
	}

	@Override
	protected String getWsMethodName() {
		return "AddFamilyMember";
	}
}
