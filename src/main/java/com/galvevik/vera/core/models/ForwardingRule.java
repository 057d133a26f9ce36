/*
 * Models a call-forwarding rule as the server describes it, and edits it through a separate
 * WorkingForwardingRule. createWorkingFowardingRule copies a rule into a working copy whose caller
 * and presence filters are split or expanded for display. create and update turn that copy back
 * into server form and send it as JSON, and delete removes a rule by its restUri. After a
 * successful create, update or delete the full rule list is fetched again through
 * ForwardingRules.fetch. enable sends only the activated flag and, on failure, rolls the flag back
 * and republishes the list.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * POJO of forwarding Rule
 */
public class ForwardingRule implements Serializable, Comparable<ForwardingRule> {

	/**
	 * Filled with String.format, where %1$b renders the boolean as true or false, giving a body
	 * such as {"activated": true }.
	 */
	private static final String TEMPLATE_ENABLE = "{\"activated\": %1$b }";
	public static final String PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
	public static final String PRESENCE_WORKING = "$professionalActivity$atDesk$working";
	public static final String PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
	public static final String PRESENCE_COURSE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
	public static final String PRESENCE_CUSTOMER_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
	public static final String PRESENCE_TRAVELLING = "$professionalActivity$notAtDesk$travelling";
	public static final String PRESENCE_HOLIDAYS = "$personalActivity$holidays";
	public static final String PRESENCE_SICK = "$personalActivity$sick";
	public static final String PRESENCE_AWAY = "$personalActivity$away";
	/**
	 * Group tokens: each stands for all states that start with it, six professional and three
	 * personal. WorkingForwardingRule expands them for display and collapses them again for the
	 * server.
	 */
	static final String PRESENCE_PROFESSIONAL = "$professionalActivity";
	static final String PRESENCE_PERSONAL = "$personalActivity";
	/**
	 * create posts to this path and enable puts to it with forwardingID appended. update and
	 * delete use restUri instead.
	 */
	private static final String URL = ConstsRest.V2_BASE_CONFIG + "Forwarding";

	public String alias;
	
	public boolean isMainForPresenceState;
	
	public String filter;
	
	/**
	 * Specific caller for which to apply this forwarding rule.
	 * A specific caller may be a full number or regular expression
	 * Non prefixed with ^
	 * prefixed with ^ will have negative effect (will be excluded)
	 * Comma separated
	 */
	public String specificCaller;
	
	public Matching[] matchings;
	
	public boolean activated;

	public String label = null;
	
	public String destination = "";
	public String forwardType;
	public int noAnswerForwardingDelay = 0;
	public boolean allowDisableOnChildren = true;
	public int priorityOrder;
	public boolean forwardOnService;
	public String filterOnCallCategory;
	
	/**
	 * Presence states the rule applies to:
	 * 
	 * "$professionalActivity"
	 * "$professionalActivity$atDesk$available"
	 * "$professionalActivity$atDesk$working"
	 * "$professionalActivity$notAtDesk$lunch"
	 * "$professionalActivity$notAtDesk$meeting$courseTraining"
	 * "$professionalActivity$notAtDesk$meeting$customerMeeting"
	 * "$professionalActivity$notAtDesk$travelling"
	 * "$personalActivity"
	 * "$personalActivity$holidays"
	 * "$personalActivity$sick"
	 * "$personalActivity$away"
	 * */
	public ArrayList<String> presenceStateFilter;
	
	
	public String parentScope = "";//"internalAddressForwarding" for the rules that may be updated
	public String restUri;

	/**
	 * Target numbers the rule applies to
	 */
	public String[] filtersOnTargetNumber = null;
	public String displayLabel = null;
	public String forwardingID;

	
	public class Matching {
		String destination;
	}



	/**
	 * The working rule is converted and serialized on the calling thread. Nothing is applied
	 * locally: success only triggers a full refetch, and failure is only logged.
	 */
	public static void create(WorkingForwardingRule workingForwardingRule) {
		Logger.d("Create fwd" + workingForwardingRule);
		final String json = workingForwardingRule.getJSONCreation();
		final RestClient restClient = RestClient.getInstance();
		final Context appContext = App.getAppContext();
		restClient.executePost(appContext, URL, null, json, new RestCallback() {
			public void onSuccess(Reader  response) {
				super.onSuccess(response);
				ForwardingRules.fetch(appContext);
			}
			public void onError(Exception e) {
				super.onError(e);
				Logger.w("Error creation fwd rule" + e.getMessage());
			}
		});
	}


	/**
	 * Sort by label
	 */
	@Override
	public int compareTo(ForwardingRule forwardingRule) {
		// A rule with an empty displayLabel sorts before labelled ones. Two labelled rules compare
		// in lowercase, so "alpha" comes before "Beta".
		if(TextUtils.isEmpty(forwardingRule.displayLabel)){
			return 1;
		}else if(TextUtils.isEmpty(displayLabel)){
			return -1;
		}else{
			return displayLabel.toLowerCase().compareTo(forwardingRule.displayLabel.toLowerCase());
		}
	}

	public void enable(final boolean on) {
		// The PUT carries only the activated flag and addresses the rule by forwardingID rather
		// than restUri.
		final String url = URL + "/" + forwardingID;
		String enable = String.format(TEMPLATE_ENABLE, on);
		RestClient.getInstance().executePut(App.getAppContext(), url, null, enable, new RestCallback(true) {

			@Override
			public void onSuccess(Reader reader) {
				Logger.d("set forwarding");
			}
			
			@Override
			public void onError(Exception e) {

				// Only the failure path touches activated, setting it to the opposite of the
				// requested state. The current list is then posted on the EventBus so subscribers
				// redraw with it, or fetched again when no list is loaded.
				activated = !on;
				if(ForwardingRules.getCurrent() != null){
					EventBus.getDefault().post(ForwardingRules.getCurrent());
				}else {
					ForwardingRules.fetch(App.getAppContext());
				}
				Logger.i("Error activating fwd rule " + e);
				boolean errorHandled = false;
				if (e instanceof GenericException) {
					GenericException g = (GenericException) e;
					// The overlap message is shown only for a GenericException whose reason code
					// is not 404 and whose Istra reason code equals this value. Any other error,
					// including non-GenericException ones, gets the generic error popup.
					if (g.getReasonCode() != 404 && "LAL_60_15".equals(g.getIstraReasonCode())) {
						ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_activate_overlapping, "", ErrorManager.ErrorLevel.WARNING);
						errorHandled = true;
						
					}
				}
				if (!errorHandled) {
					ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
				}
			}
		});
	}

	public boolean isUpdateAllowed() {
		// Only rules whose parentScope is exactly this string may be edited; the default empty
		// scope is refused.
		return "internalAddressForwarding".equals(parentScope);
	}

	//used in UI rendering
	public boolean isEnableAllowed() {
		return allowDisableOnChildren;
	}
	
	public void update(WorkingForwardingRule workingForwardingRule) {
		Logger.d("Save :" + workingForwardingRule);
		
		if(workingForwardingRule.specificCaller == null){
			workingForwardingRule.specificCaller = "";
		}
		// update and delete address the rule by its server-given restUri under this prefix, unlike
		// create and enable, which use URL.
		final String uri = "/restletrouter/" + restUri;
		// getJSONUpdate changes the working rule itself: it rebuilds the server fields and clears
		// the display fields.
		final String json = workingForwardingRule.getJSONUpdate();
		final RestClient restClient = RestClient.getInstance();
		final Context appContext = App.getAppContext();
		restClient.executePut(appContext, uri, null, json, new RestCallback() {
			public void onSuccess(Reader  response) {
				super.onSuccess(response);
				ForwardingRules.fetch(appContext);
			}
			// Failure is only logged here beyond RestCallback's own handling; no refetch is made,
			// so the list keeps its previous content.
			public void onError(Exception e) {
				Logger.w("Unexpected error updating a forwarding rule." + e.getMessage());
				super.onError(e);
			}
		});
	}

	
	public void delete() {
		final String uri = "/restletrouter/" + restUri;
		final RestClient restClient = RestClient.getInstance();
		final Context appContext = App.getAppContext();
		restClient.executeDelete(appContext, uri, null, new RestCallback() {
			public void onSuccess(Reader  response) {
				super.onSuccess(response);
				ForwardingRules.fetch(appContext);
			}
			public void onError(Exception e) {
				super.onError(e);
				Logger.w("Error delete fwd rules. " +e.getMessage());
			}
		});
	}

	/**
	 * Creates an editable copy of this rule, with caller and presence filters in displayable form
	 */
	public WorkingForwardingRule createWorkingFowardingRule() {
		WorkingForwardingRule workingForwardingRule = new WorkingForwardingRule();
		workingForwardingRule.activated = activated;
		// label falls back to displayLabel when the server sent none.
		workingForwardingRule.label = label == null ? displayLabel : label;
		workingForwardingRule.destination = destination;
		workingForwardingRule.filter = filter;
		workingForwardingRule.forwardType = forwardType;
		workingForwardingRule.noAnswerForwardingDelay = noAnswerForwardingDelay;
		// Caller and presence filters go through the converters, so the edit screen gets separate
		// include and exclude lists and individual presence states instead of group tokens.
		workingForwardingRule.formatSpecificCallerToDiplayable(specificCaller);
		workingForwardingRule.formatPresenceStateToDisplayable(presenceStateFilter);
		workingForwardingRule.filtersOnTargetNumber = filtersOnTargetNumber;
		return workingForwardingRule;
	}

	/**
	 * Editable, Gson-serialized form of a rule. The initializers are the values a freshly built
	 * rule starts with, and the display fields hold what the user edits. The private
	 * specificCaller is rebuilt from the display fields before each serialization.
	 */
	public static class WorkingForwardingRule {
		public boolean activated = false;//boolean
		public String label = "";//string
		public String destination = "ENT_RCPT";//String(contact\number)
		public int noAnswerForwardingDelay = 15000;// Integer
		public String filter = "A";// string
		/**
		 * Comma separated callers to include, displayable form
		 */
		public String fromASpecificCaller = "";
		/**
		 * Comma separated numbers to exclude, displayable form (without "^")
		 */
		public String excludedNumbers = "";
		public String forwardType = "AL";// String
		public String contactId = null;
		/**
		 * Array of state
		 */
		public ArrayList<String> presenceStateFilter = new ArrayList<>(); //Array
		public String filterOnCallCategory;//string
		public String[] filtersOnTargetNumber = null;
		/**
		 * Server form of the caller filter, written only by the two converters. Gson still emits
		 * it because it serializes private fields.
		 */
		private String specificCaller;// String


		/**
		 * Conversion server side -> display value
		 * @param formattedSpecificCaller
		 */

		private void formatSpecificCallerToDiplayable(String formattedSpecificCaller) {
			if(formattedSpecificCaller == null){
				formattedSpecificCaller = "";
			}
			specificCaller = formattedSpecificCaller;
			
			// An empty or null filter leaves both display fields at their initial values.
			if(specificCaller.isEmpty()){
				return;
			}
			// Example: "123, ^456,789,^0" gives the trimmed entries 123, ^456, 789 and ^0, so
			// excludedNumbers becomes "456,0" and fromASpecificCaller "123,789". Every ^ in an
			// excluded entry is removed, and each builder's trailing comma is cut.
			final String[] splitComma = specificCaller.split(",");
			StringBuilder exclusion = new StringBuilder();
			StringBuilder inclusion = new StringBuilder();
			for (String split : splitComma) {
				if (split.trim().startsWith("^")) {
					exclusion = exclusion.append(split.trim().replace("^", "")).append(",");
				} else {
					inclusion = inclusion.append(split.trim()).append(",");
				}
			}
			excludedNumbers = exclusion.length() > 0 ? exclusion.substring(0, exclusion.length() - 1) : "";
			fromASpecificCaller = inclusion.length() > 0 ? inclusion.substring(0, inclusion.length() - 1) : "";
		}
		
		private void formatDisplayableToSpecificCaller() {
			StringBuilder specificCallerBuilder = new StringBuilder();
			//concat
			if(fromASpecificCaller == null){
				fromASpecificCaller = "";
			}
			if(excludedNumbers == null){
				excludedNumbers = "";
			}
			specificCallerBuilder.append(fromASpecificCaller);
			// The joining comma is added only when both parts are non-empty, so no leading comma
			// appears.
			if(fromASpecificCaller.length() > 0 && excludedNumbers.length() > 0){
				specificCallerBuilder.append(",");
			}
			// Splitting an empty string yields one empty entry, which the length check skips. Each
			// remaining entry is trimmed and prefixed with ^.
			for (String exclus : excludedNumbers.split(",")) {
				if(exclus.trim().length() > 0){
					specificCallerBuilder.append("^").append(exclus.trim()).append(",");
				}
			}
			
			specificCaller = specificCallerBuilder.toString();
			// Example: fromASpecificCaller "123,789" and excludedNumbers "456, 0" build
			// "123,789,^456,^0,", and the trailing comma is cut. Included entries are not trimmed.
			if(!specificCaller.isEmpty() && specificCaller.endsWith(",")){
				specificCaller = specificCaller.substring(0, specificCaller.length() - 1);
			}
		}
		
		private void formatPresenceStateToDisplayable(List<String> formattedPresence) {
			// A fresh list replaces the old one, so a null input yields an empty list rather than
			// null.
			presenceStateFilter = new ArrayList<>();
			if(formattedPresence == null){
				return;
			}
			for (String state : formattedPresence) {
				// Group tokens are expanded into their member states so each one can be shown as
				// selected. Any other value is copied through unchanged.
				if (PRESENCE_PROFESSIONAL.equals(state)) {
					presenceStateFilter.add(PRESENCE_AVAILABLE);
					presenceStateFilter.add(PRESENCE_WORKING);
					presenceStateFilter.add(PRESENCE_LUNCH);
					presenceStateFilter.add(PRESENCE_COURSE_TRAINING);
					presenceStateFilter.add(PRESENCE_CUSTOMER_MEETING);
					presenceStateFilter.add(PRESENCE_TRAVELLING);
				} else if (PRESENCE_PERSONAL.equals(state)) {
					presenceStateFilter.add(PRESENCE_HOLIDAYS);
					presenceStateFilter.add(PRESENCE_SICK);
					presenceStateFilter.add(PRESENCE_AWAY);
				} else {
					presenceStateFilter.add(state);
				}
			}
		}

		private void formatDisplayableToPresenceState() {
			ArrayList<String> proStates = new ArrayList<>();
			ArrayList<String> perStates = new ArrayList<>();
			ArrayList<String> allStates = new ArrayList<>();
			// Group tokens and values outside the nine known states are dropped, so a list holding
			// only "$professionalActivity" becomes empty.
			for (String state : presenceStateFilter) {
				switch (state) {
				case PRESENCE_PERSONAL:
				case PRESENCE_PROFESSIONAL:
					//do nothing here
					break;
				case PRESENCE_AVAILABLE:
				case PRESENCE_CUSTOMER_MEETING:
				case PRESENCE_COURSE_TRAINING:
				case PRESENCE_LUNCH:
				case PRESENCE_TRAVELLING:
				case PRESENCE_WORKING:
					proStates.add(state);
					break;
				case PRESENCE_AWAY:
				case PRESENCE_SICK:
				case PRESENCE_HOLIDAYS:
					perStates.add(state);
					break;
				default:
					break;
				}
			}
			// Exactly six professional entries collapse to "$professionalActivity", and exactly
			// three personal ones to "$personalActivity"; otherwise the entries are kept one by
			// one. Example: the six professional states plus sick give ["$professionalActivity",
			// "$personalActivity$sick"]. The check counts entries, not distinct states.
			if (proStates.size() == 6) {
				allStates.add(PRESENCE_PROFESSIONAL);
			} else {
				allStates.addAll(proStates);
			}
			if (perStates.size() == 3) {
				allStates.add(PRESENCE_PERSONAL);
			} else {
				allStates.addAll(perStates);
			}

			presenceStateFilter = allStates;
		}
		
		/**
		 * Order matters: specificCaller and presenceStateFilter are rebuilt from the display
		 * fields before those fields are nulled. The nulls keep the display fields out of the
		 * JSON, since a default Gson skips null fields. The object is left with null display
		 * fields, so a second call would rebuild specificCaller as empty.
		 */
		String getJSONUpdate() {
			formatDisplayableToSpecificCaller();
			formatDisplayableToPresenceState();
			//clear this one
			fromASpecificCaller = null;
			excludedNumbers = null;
			String json = new Gson().toJson(this, WorkingForwardingRule.class);
			Logger.i("FWD rule json " + json);
			return json;
					
		}
		
		/**
		 * Unlike getJSONUpdate, the display fields stay set and are serialized alongside
		 * specificCaller. contactId is set only here, and only when a user profile is loaded.
		 */
		String getJSONCreation() {
			formatDisplayableToSpecificCaller();
			formatDisplayableToPresenceState();

			contactId = null;
			if(UserProfile.getCurrent() != null){
				contactId = "IUser-" + UserProfile.getCurrent().userId;
			}
			
			// These three destinations override the forwardType already on the object; any other
			// destination keeps it.
			if ("~CallBackOnBusy".equals(destination)) {
				forwardType = "OB";
			} else if ("~CallBackOnNoAnswer".equals(destination)) {
				forwardType = "NA";
			} else if ("~CallQueuingService".equals(destination)) {
				forwardType = "OB";
			}
			String json = new Gson().toJson(this, WorkingForwardingRule.class);
			Logger.i("FWD rule json " + json);
			return json;
		}
		
		 public String toString() {
			 StringBuilder sb = new StringBuilder(super.toString())
					 .append("label " + label)
					 .append(" filter " + filter)
					 .append(" forwardTye" + forwardType)
					 .append(" noAnswerForwardingDelay " + noAnswerForwardingDelay)
					 .append(" specificCaller " + specificCaller)
					 .append(" presenceStateFilter " + presenceStateFilter)
					 .append(" destination " + destination)
					 .append("filtersOnTargetNumber [");
			 // The null check sits in the loop condition, so a null array prints as empty
			 // brackets.
			 for (int i = 0; filtersOnTargetNumber != null && i < filtersOnTargetNumber.length; i++) {
				 sb = sb.append(filtersOnTargetNumber[i]).append(" ");
			 }
			sb = sb.append("]");
			return sb.toString();
		 }
	}													

}
