/*
 * Shows a contact's profile as a scrolling set of labelled sections, rebuilt each time EventBus
 * delivers a Contact on the main thread. fillView clears the previous rows, then fills either from
 * private info (alias "UserContact", via fillUserContact) or from public info, where phone numbers
 * appear only for the signed-in user's own profile. Each section is built by one of the getItem
 * overloads, which inflate a labelled details layout into the container kept from onCreateView;
 * the contact and address lists start collapsed and toggle with an animated chevron. Restricted
 * call rules arrive as a separate Rule[] event, and fillView asks RestrictedCallRules.fetch for
 * them on the user's own profile. The allowOpenContactDetail field carries state between the two
 * paths: fillView sets it before the relation rows are built, and getItem(Contact[]) reads it to
 * decide whether rows open contact details.
 */
package com.galvevik.vera.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.RestrictedCallRules;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.Animate;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileDetailFragment extends EventBusSubscriberFragment {
	/**
	 * Parent passed to onCreateView, used only as the layout-params parent when inflating rows
	 * (attachToRoot is false), so the rows pick up its layout params without being attached to it.
	 */
	private ViewGroup mContainer;
	/**
	 * Set by fillView from UserProfile.isMyself before any relation rows are built. It decides
	 * whether rows made by getItem(Contact[]) get a click listener. The private-info path returns
	 * before assigning it, so that path keeps whatever value the last public-info contact left.
	 */
	private boolean allowOpenContactDetail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Stored before inflating so every later getItem call has the same parent for its
		// inflations.
		mContainer = container;
		return inflater.inflate(R.layout.fragment_profile_detail, container, false);
	}

	/**
	 * EventBus calls this on the main thread whenever a Contact is posted. The whole profile is
	 * rebuilt from that contact.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Contact myself) {
		fillView(myself);
	}

	/**
	 * Rebuilds only the restricted-call-rules section when an array of rules is posted. The rest
	 * of the profile is left as it is.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(RestrictedCallRules.Rule[] rules) {
		View v = getView();
		if (v == null) {
			Logger.d("View is null");
			return;
		}

		LinearLayout restrictedCallRulesLayout = v.findViewById(R.id.profile_restricted_call_rules);
		// Clears rows from earlier Rule[] events so that repeated events replace the section
		// instead of stacking copies.
		restrictedCallRulesLayout.removeAllViewsInLayout();

		// An empty array hides the section and skips the rest, including the invoice line.
		if (rules.length == 0) {
			restrictedCallRulesLayout.setVisibility(View.GONE);
			return;
		}

		ArrayList<String> rcr = new ArrayList<>();

		UserProfile myProfile = UserProfile.getCurrent();

		// The invoice line is added before the rule lines, so it is always first. It is also
		// enough on its own to make the section visible below, even when no rule qualifies.
		if (myProfile != null && myProfile.user != null && myProfile.ent.allowPrivateBillOnRestrictedCallFromMobilePhone) {
			rcr.add(getLabel(myProfile.user.privateBillOnRestrictedCallFromMobilePhone ? R.string.fragment_profile_rcr_invoice_active : R.string.fragment_profile_rcr_invoice_inactive));
		}

		// Only activated rules that apply to voice calls, SMS or both produce a line. Each line is
		// the rule label followed by its kinds in parentheses, using the localized strings.
		// Example: a rule labelled "Night" with both flags gives "Night (<call>,<sms>)". With
		// voice only, it first builds "Night (<call>," and then swaps the trailing comma for ")".
		for (RestrictedCallRules.Rule entry : rules) {
			if (entry.activated && (entry.applyToSMS || entry.applyToVoiceCall)) {
				String msg = entry.label + " (";

				if (entry.applyToVoiceCall) {
					msg += getLabel(R.string.fragment_profile_rcr_call_label) + ",";
				}

				if (entry.applyToSMS) {
					msg += getLabel(R.string.fragment_profile_restricted_rcr_sms_label);
				}

				// The comma is only dangling when the SMS part was not appended, so this check
				// tells the voice-only case apart from the other two.
				if (msg.endsWith(",")) {
					msg = msg.substring(0, msg.length() - 1) + ")";
				} else {
					msg += ")";
				}

				rcr.add(msg);
			}
		}

		// Everything goes into one labelled item built by getItem(String[]). If the rules are
		// non-empty but none qualifies and there is no invoice line, no row is added and the
		// layout's visibility is left as it was.
		if (rcr.size() > 0) {
			Logger.d("RCR = " + rcr.toArray(new String[0]).length + " " + rcr.size());
			restrictedCallRulesLayout.addView(getItem(rcr.toArray(new String[0]), getLabel(R.string.fragment_profile_rcr_label)));
			restrictedCallRulesLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes the view ready for a full refill. The scroll container is hidden with alpha 0 so that
	 * the later Animate.fadeIn starts from invisible. The four lists are emptied so a second
	 * Contact event does not duplicate rows. The visibility of the address, duties and relations
	 * lists and the rules section is left untouched.
	 */
	private void resetView(View v) {
		v.findViewById(R.id.scroll_container).setVisibility(View.GONE);
		v.findViewById(R.id.scroll_container).setAlpha(0);
		LinearLayout myProfileList = v.findViewById(R.id.profile_list);
		myProfileList.removeAllViews();
		LinearLayout professionalPostalAddressesList = v.findViewById(R.id.profile_professional_postal_addresses_list);
		professionalPostalAddressesList.removeAllViews();
		LinearLayout dutiesList = v.findViewById(R.id.profile_duties_list);
		dutiesList.removeAllViews();
		LinearLayout relationsList = v.findViewById(R.id.profile_relations_list);
		relationsList.removeAllViews();
	}

	/**
	 * Fills the profile from one contact. Nothing happens for a null contact or before the view
	 * exists, so an event that arrives early is simply dropped.
	 */
	private void fillView(Contact myself) {
		if (myself == null) {
			Logger.d("Contact not initialzed yet");
			return;
		}

		View v = getView();

		if (v == null) {
			Logger.d("View is null");
			return;
		}

		// The reset runs before choosing a path, so both paths start from empty, hidden lists.
		resetView(v);

		// A contact whose alias is exactly "UserContact" is shown from its private info instead.
		// It gets none of the number, address or relation sections below.
		if ("UserContact".equals(myself.alias)) {
			fillUserContact(myself, v);
			return;
		}

		boolean isMyProfile = UserProfile.isMyself(myself.contactId);
		allowOpenContactDetail = isMyProfile;

		LinearLayout myProfileList = v.findViewById(R.id.profile_list);
		LinearLayout professionalPostalAddressesList = v.findViewById(R.id.profile_professional_postal_addresses_list);
		LinearLayout dutiesList = v.findViewById(R.id.profile_duties_list);
		LinearLayout relationsList = v.findViewById(R.id.profile_relations_list);

		// The rules are only requested for the user's own profile and only when the application
		// reports that profile updates are supported. The rules section itself is rebuilt by the
		// Rule[] handler, not here.
		if (isMyProfile && new ApplicationCapabilities(v.getContext()).isProfileUpdateSupported()) {
			RestrictedCallRules.fetch(v.getContext(), false);
		}

		// Without public info no rows are added and no fade-in runs, so the scroll container stays
		// hidden after the reset.
		if (myself.publicInfo != null) {
			Contact.PublicInfo contactPublicInfo = myself.publicInfo;

			if (!TextUtils.isEmpty(contactPublicInfo.nickName)) {
				myProfileList.addView(getItem(contactPublicInfo.nickName, getLabel(R.string.fragment_profile_nickName)));
			}

			if (!TextUtils.isEmpty(contactPublicInfo.department)) {
				myProfileList.addView(getItem(contactPublicInfo.department, getLabel(R.string.fragment_profile_department)));
			}

			if (!TextUtils.isEmpty(contactPublicInfo.title)) {
				myProfileList.addView(getItem(contactPublicInfo.title, getLabel(R.string.fragment_profile_job_title)));
			}

			if (!TextUtils.isEmpty(contactPublicInfo.additionalExplanations)) {
				myProfileList.addView(getItem(contactPublicInfo.additionalExplanations, getLabel(R.string.fragment_profile_additionalExplanations)));
			}

			// The internal number and the two external number lists are only shown on the user's
			// own profile. Other contacts never get a phone section here.
			if (!TextUtils.isEmpty(contactPublicInfo.addressNumber) && isMyProfile) {
				myProfileList.addView(getItem(contactPublicInfo.addressNumber, getLabel(R.string.fragment_profile_phone_label)));
			}

			// External number one [homeNumbers]
			if (isValid(contactPublicInfo.homeNumbers) && isMyProfile) {
				myProfileList.addView(getItem(contactPublicInfo.homeNumbers, getLabel(R.string.fragment_profile_external_number_one_label)));
			}

			// External number two [mobileNumbers]
			if (isValid(contactPublicInfo.mobileNumbers) && isMyProfile) {
				myProfileList.addView(getItem(contactPublicInfo.mobileNumbers, getLabel(R.string.fragment_profile_external_number_two_label)));
			}

			// My Numbers
			if (isValid(contactPublicInfo.pstnNumbers) && isValid(contactPublicInfo.plmnNumbers) && isMyProfile) {
				myProfileList.addView(getItem(Strings.stringArrayConcat(contactPublicInfo.pstnNumbers, contactPublicInfo.plmnNumbers), getLabel(R.string.fragment_profile_my_numbers_label)));
			} else if (isValid(contactPublicInfo.pstnNumbers) && isMyProfile) {
				myProfileList.addView(getItem(contactPublicInfo.pstnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
			} else if (isValid(contactPublicInfo.plmnNumbers) && isMyProfile) {
				myProfileList.addView(getItem(contactPublicInfo.plmnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
			}

			// Emails, unlike numbers, are shown for any contact.
			if (isValid(contactPublicInfo.emails)) {
				myProfileList.addView(getItem(contactPublicInfo.emails, getLabel(R.string.fragment_profile_email_label)));
			}

			// The list is made visible whenever the field is non-null. For an empty array it
			// becomes visible without any rows.
			if (contactPublicInfo.professionalPostalAddresses != null) {
				professionalPostalAddressesList.setVisibility(View.VISIBLE);
				Contact.ProfessionalPostalAddresses[] professionalPostalAddresses = contactPublicInfo.professionalPostalAddresses;

				if (isValid(professionalPostalAddresses)) {
					professionalPostalAddressesList.addView(getItem(professionalPostalAddresses, getLabel(R.string.fragment_profile_addresses_title)));
				}
			}

			// Same rule as the addresses: a non-null duties array shows the list, and rows are
			// only added when it is non-empty.
			if (contactPublicInfo.duties != null) {
				dutiesList.setVisibility(View.VISIBLE);
				if (isValid(contactPublicInfo.duties)) {
					dutiesList.addView(getItem(contactPublicInfo.duties, getLabel(R.string.fragment_profile_duties)));
				}
			}

			// Relation lists go through getItem(Contact[]), so their rows can be clicked only when
			// allowOpenContactDetail was set true above.
			if (contactPublicInfo.relations != null) {
				relationsList.setVisibility(View.VISIBLE);
				Contact.Relations relations = contactPublicInfo.relations;

				if (isValid(relations.assistantOf)) {
					relationsList.addView(getItem(relations.assistantOf, getLabel(R.string.fragment_profile_relation_assistant_of)));
				}

				if (isValid(relations.assistants)) {
					relationsList.addView(getItem(relations.assistants, getLabel(R.string.fragment_profile_relation_assistants)));
				}

				if (isValid(relations.substituteOf)) {
					relationsList.addView(getItem(relations.substituteOf, getLabel(R.string.fragment_profile_relation_substitute_of)));
				}

				if (isValid(relations.substitutes)) {
					relationsList.addView(getItem(relations.substitutes, getLabel(R.string.fragment_profile_relation_substitutes)));
				}

				if (isValid(relations.superiorOf)) {
					relationsList.addView(getItem(relations.superiorOf, getLabel(R.string.fragment_profile_relation_superior_of)));
				}

				if (isValid(relations.superiors)) {
					relationsList.addView(getItem(relations.superiors, getLabel(R.string.fragment_profile_relation_superiors)));
				}
			}

			// The fade-in runs once, after every section has been filled, so the rows appear
			// together.
			Animate.fadeIn(v.findViewById(R.id.scroll_container));
		}
	}

	/**
	 * Fills the profile for the "UserContact" alias from private info. It only uses the main list
	 * and the duties list. When privateInfo is null nothing is added and the scroll container
	 * stays hidden.
	 */
	private void fillUserContact(Contact myself, View v) {
		LinearLayout myProfileList = v.findViewById(R.id.profile_list);
		LinearLayout dutiesList = v.findViewById(R.id.profile_duties_list);

		if (myself.privateInfo != null) {
			Contact.PrivateInfo privteInfo = myself.privateInfo;

			if (!TextUtils.isEmpty(privteInfo.company)) {
				myProfileList.addView(getItem(privteInfo.company, getLabel(R.string.fragment_profile_company)));
			}

			if (!TextUtils.isEmpty(privteInfo.title)) {
				myProfileList.addView(getItem(privteInfo.title, getLabel(R.string.fragment_profile_job_title)));
			}

			if (!TextUtils.isEmpty(privteInfo.nickName)) {
				myProfileList.addView(getItem(privteInfo.nickName, getLabel(R.string.fragment_profile_nickName)));
			}

			if (isValid(privteInfo.emails)) {
				myProfileList.addView(getItem(privteInfo.emails, getLabel(R.string.fragment_profile_email_label)));
			}

			if (isValid(privteInfo.websites)) {
				myProfileList.addView(getItem(privteInfo.websites, getLabel(R.string.fragment_profile_website_label)));
			}

			if (!TextUtils.isEmpty(privteInfo.address)) {
				myProfileList.addView(getItem(privteInfo.address, getLabel(R.string.fragment_profile_addresses_title)));
			}

			if (privteInfo.duties != null) {
				dutiesList.setVisibility(View.VISIBLE);
				if (isValid(privteInfo.duties)) {
					dutiesList.addView(getItem(privteInfo.duties, getLabel(R.string.fragment_profile_duties)));
				}
			}

			// Uses the same fade-in as fillView, run only after the private-info rows have been
			// added.
			Animate.fadeIn(v.findViewById(R.id.scroll_container));
		}
	}

	/**
	 * Each isValid overload accepts only a non-null array with at least one element. Elements are
	 * not checked, so an array of empty strings still passes.
	 */
	private boolean isValid(String[] array) {
		return array != null && array.length > 0;
	}

	private boolean isValid(Contact[] array) {
		return array != null && array.length > 0;
	}

	private boolean isValid(Contact.ProfessionalPostalAddresses[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * Builds a single-value item with one text row. It has no click listener, so it cannot be
	 * collapsed. A null label hides both the label and the chevron. Otherwise the chevron keeps
	 * the visibility set in the layout.
	 */
	private View getItem(String not_list, String label) {
		View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
		ImageView chevron = item.findViewById(R.id.expand_icon);

		TextView expandStatus = item.findViewById(R.id.label);

		if (label != null) {
			expandStatus.setText(label);
			expandStatus.setVisibility(View.VISIBLE);
		} else {
			expandStatus.setVisibility(View.GONE);
			chevron.setVisibility(View.GONE);
		}

		LinearLayout listView = item.findViewById(R.id.messages_list);
		View messageItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
		TextView messageView = messageItem.findViewById(R.id.messages);
		messageView.setText(not_list);
		listView.addView(messageItem);
		return item;
	}

	/**
	 * Builds an item with one text row for each non-empty string, trimmed. Example: {" a ", "",
	 * null} gives a single row "a", because TextUtils.isEmpty treats both null and "" as empty. If
	 * every entry is empty, only the header is shown.
	 */
	private View getItem(String[] list, String label) {
		View items = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
		ImageView chevron = items.findViewById(R.id.expand_icon);

		TextView expandStatus = items.findViewById(R.id.label);

		if (label != null) {
			expandStatus.setText(label);
			expandStatus.setVisibility(View.VISIBLE);
		} else {
			expandStatus.setVisibility(View.GONE);
			chevron.setVisibility(View.GONE);
		}

		LinearLayout listView = items.findViewById(R.id.messages_list);
		for (String status : list) {
			if (!TextUtils.isEmpty(status)) {
				View messageItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
				TextView messageView = messageItem.findViewById(R.id.messages);
				messageView.setText(status.trim());
				listView.addView(messageItem);
			}
		}
		return items;
	}

	/**
	 * Builds a collapsible list of contact rows. The list starts hidden at alpha 0, and a tap on
	 * the header toggles it with a 300 ms fade while the chevron turns by 180 degrees. The tag on
	 * the chevron records which arrow drawable it currently represents.
	 */
	private View getItem(Contact[] list, String label) {
		View items = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
		final ImageView chevron = items.findViewById(R.id.expand_icon);

		final TextView expandStatus = items.findViewById(R.id.label);
		final LinearLayout listView = items.findViewById(R.id.messages_list);
		final LinearLayout expandButtonLayout = items.findViewById(R.id.label_expand);

		// Blocks further clicks while the expand/collapse animation runs
		final boolean[] expandable = { true };

		if (label != null) {
			expandStatus.setText(label);
			expandStatus.setVisibility(View.VISIBLE);
			chevron.setVisibility(View.VISIBLE);
			// The tag starts as the down arrow and is flipped at the end of each rotation, so it
			// always matches the chevron's current direction.
			chevron.setTag(R.drawable.down_arrow);
		} else {
			expandStatus.setVisibility(View.GONE);
			chevron.setVisibility(View.GONE);
		}

		// Hidden and fully transparent, so the first tap takes the expand branch and fades the
		// list in from 0.
		listView.setVisibility(View.GONE);
		listView.setAlpha(0);

		expandButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandable[0]) {
					expandable[0] = false;
					// When collapsing, the view is set to GONE only after the fade ends, so the
					// fade is visible. When expanding, it is set VISIBLE first, because a GONE
					// view would not show the alpha animation.
					if (listView.getVisibility() == View.VISIBLE) {
						listView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								listView.setVisibility(View.GONE);
							}
						});
					} else {
						listView.setVisibility(View.VISIBLE);
						listView.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
							}
						});
					}

					// The focus request travels up the parent chain, so a scrolling ancestor can
					// bring the toggled list into view.
					listView.getParent().requestChildFocus(listView, listView);

					// Rotation is added to the current angle, so taps go 0, 180, 360 and so on.
					// Clicks are enabled again only when this animation ends. Because the fade has
					// the same 300 ms duration, a new toggle cannot start while either animation
					// is still running.
					chevron.animate().rotation(chevron.getRotation() + 180).setDuration(300).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							expandable[0] = true;
							chevron.setTag(((int) chevron.getTag() == R.drawable.down_arrow) ? R.drawable.up_arrow : R.drawable.down_arrow);
						}
					});
				}
			}
		});

		// Each contact gets a row inflated from the contact list layout. The profile line is
		// removed and the call controls are made INVISIBLE, so they still take up their space.
		for (final Contact entry : list) {

			View item = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_list_item, mContainer, false);

			item.findViewById(R.id.profile_line).setVisibility(View.GONE);

			// Rows only open contact details on the user's own profile and only for entries that
			// have public info. The entry's restUri is passed in the bundle under "CONTACT_URI".
			if (allowOpenContactDetail && entry.publicInfo != null) {
				item.setOnClickListener(v -> {
					Logger.d("restUri : " + entry.restUri);
					Bundle bundle = new Bundle();
					bundle.putString("CONTACT_URI", entry.restUri);
					NavigateTo.contactDetailsActivity(v.getContext(), bundle);
					Ui.blockButtonInputTemporarily(v);
				});
			}

			TextView contactName = item.findViewById(R.id.name);
			TextView status = item.findViewById(R.id.status_header);
			TextView nextStatus = item.findViewById(R.id.next_status);
			ImageView contactImage = item.findViewById(R.id.profile_image);
			ProfileStateImageView stateImage = item.findViewById(R.id.profile_color);
			TextView customStatus = item.findViewById(R.id.custom_status);
			ImageView secretIcon = item.findViewById(R.id.secret_icon);
			ImageButton callButton = item.findViewById(R.id.call_button);
			TextView callButtonTelephonicStateText = item.findViewById(R.id.call_button_telephonic_state_text);
			callButton.setVisibility(View.INVISIBLE);
			callButtonTelephonicStateText.setVisibility(View.INVISIBLE);

			contactName.setText(entry.displayName);

			Context context = item.getContext();
			// Entries with public info show their presence state and colour. The AVAILABLE state
			// hides the status text with INVISIBLE rather than GONE, so row heights stay aligned.
			if (entry.publicInfo != null) {
				Strings.PresenceState presenceState = Strings.getPresenceState(entry.publicInfo.presenceState);
				status.setTextColor(PresenceStateToColorConverter.getColorResource(context, presenceState));
				stateImage.setState(presenceState);
				String statusHeader = Strings.getPresenceStateLabel(context, entry.publicInfo.presenceState);
				if (presenceState.equals(Strings.PresenceState.AVAILABLE)) {
					status.setVisibility(View.INVISIBLE);
				} else {
					status.setVisibility(View.VISIBLE);
					status.setText(statusHeader);
				}
				if (entry.publicInfo.urlPhoto != null) {
					Ui.setImageView(context, contactImage, entry.publicInfo.urlPhoto);
				} else {
					contactImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
				}
				// The secret icon is only ever made visible here. Otherwise it keeps its
				// visibility from the layout.
				if (entry.publicInfo.isHidden) {
					secretIcon.setVisibility(View.VISIBLE);
				}
				// The next-state text is hidden when it equals the localized no-events label, so
				// the decision rests on comparing strings rather than on the calendar fields
				// themselves.
				String nextStatusHeader = Strings.getNextPresenceStateTimeString(context, entry.nextCalendarPresenceState, entry.timeNextCalendarPresenceState);
				if (!nextStatusHeader.equals(getLabel(R.string.text_nextPresenceState_NO_EVENTS))) {
					nextStatus.setText(nextStatusHeader);
					nextStatus.setVisibility(View.VISIBLE);
				} else {
					nextStatus.setVisibility(View.INVISIBLE);
				}
				String customStatusHeader = entry.publicInfo.customPresenceState;

				// A custom state shows only when it is non-null and non-empty.
				if (customStatusHeader != null && customStatusHeader.length() > 0) {
					customStatus.setText(customStatusHeader);
					customStatus.setVisibility(View.VISIBLE);
				} else {
					customStatus.setVisibility(View.INVISIBLE);
				}
			} else {
				// Without public info there is no presence data, so the status, next-state,
				// custom-state and secret fields are hidden and the placeholder photo is shown.
				status.setVisibility(View.INVISIBLE);
				nextStatus.setVisibility(View.INVISIBLE);
				customStatus.setVisibility(View.INVISIBLE);
				secretIcon.setVisibility(View.INVISIBLE);
				contactImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
			}

			listView.addView(item);
		}
		return items;
	}

	/**
	 * Builds a collapsible list of postal addresses, toggled exactly like getItem(Contact[]).
	 * Unlike that overload, the label is always shown.
	 */
	private View getItem(Contact.ProfessionalPostalAddresses[] posralAddress, String label) {
		View items = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
		final ImageView chevron = items.findViewById(R.id.expand_icon);

		final TextView expandStatus = items.findViewById(R.id.label);
		final LinearLayout listView = items.findViewById(R.id.messages_list);
		final LinearLayout expandButtonLayout = items.findViewById(R.id.label_expand);

		// Blocks further clicks while the expand/collapse animation runs
		final boolean[] expandable = { true };

		expandStatus.setText(label);
		expandStatus.setVisibility(View.VISIBLE);
		chevron.setVisibility(View.VISIBLE);
		chevron.setTag(R.drawable.down_arrow);

		listView.setVisibility(View.GONE);
		listView.setAlpha(0);

		expandButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandable[0]) {
					expandable[0] = false;
					if (listView.getVisibility() == View.VISIBLE) {
						listView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								listView.setVisibility(View.GONE);
							}
						});
					} else {
						listView.setVisibility(View.VISIBLE);
						listView.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
							}
						});
					}

					listView.getParent().requestChildFocus(listView, listView);

					chevron.animate().rotation(chevron.getRotation() + 180).setDuration(300).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							expandable[0] = true;
							chevron.setTag(((int) chevron.getTag() == R.drawable.down_arrow) ? R.drawable.up_arrow : R.drawable.down_arrow);
						}
					});
				}
			}
		});

		for (final Contact.ProfessionalPostalAddresses entry : posralAddress) {
			// Entries with no type, or of the type "defaultNoSubPostalAddress", get no row at all.
			if (entry.type == null || entry.type.equals("defaultNoSubPostalAddress")) {
				continue;
			}

			StringBuilder fullAddress = new StringBuilder();
			View item = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_address_list_item, mContainer, false);
			TextView address = item.findViewById(R.id.full_address);

			// The three known types get a localized heading. Any other type is shown as its raw
			// string.
			switch (entry.type) {
			case "billing":
				fullAddress.append(getText(R.string.fragment_profile_billing_address));
				break;

			case "visiting":
				fullAddress.append(getText(R.string.fragment_profile_visiting_address));
				break;

			case "postal":
				fullAddress.append(getText(R.string.fragment_profile_postal_address));
				break;

			default:
				fullAddress.append(entry.type);
			}

			// Each non-null field goes on its own line, joined with the system line separator, and
			// " :" follows the heading only when a name is present. Example: type "billing", name
			// "HQ" and city "X" give "<billing heading> :", "HQ" and "X" on three lines. Without
			// the name, the heading has no colon.
			if (entry.name != null) {
				fullAddress.append(" :").append(System.getProperty("line.separator")).append(entry.name);
			}

			if (entry.address1 != null) {
				fullAddress.append(System.getProperty("line.separator")).append(entry.address1);
			}

			if (entry.district != null) {
				fullAddress.append(System.getProperty("line.separator")).append(entry.district);
			}

			if (entry.zip != null) {
				fullAddress.append(System.getProperty("line.separator")).append(entry.zip);
			}

			if (entry.city != null) {
				fullAddress.append(System.getProperty("line.separator")).append(entry.city);
			}

			if (entry.country != null) {
				fullAddress.append(System.getProperty("line.separator")).append(entry.country);
			}

			address.setText(fullAddress);
			listView.addView(item);
		}

		return items;
	}

	/**
	 * Resolves a string resource through the fragment's view. When the view is null it returns "",
	 * which is non-null, so getItem still shows the label view, with empty text.
	 */
	private String getLabel(int resId) {
		View v = getView();
		return (v == null) ? "" : v.getContext().getString(resId);
	}

}
