/*
 * Loads the current user's presence timeline and calendar over REST and delivers them through the
 * default EventBus. fetch targets the calendar ID taken from the profile, parses the reply with
 * Gson into this class, stores it in a static instance and posts it, or posts an instance flagged
 * isError when the request or parsing fails. fetchUserCalendar posts a parsed UserCalendar and
 * only logs errors; both return without posting when the profile has no calendar.
 */
package com.galvevik.vera.core.models.scheduledpresence;

import android.content.Context;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class PresenceTimeLine implements Serializable {

  private final static String BASE_URI = ConstsRest.V2_BASE_SERVICE + "TimeLine/";
  /**
   * Built on the first fetch and shared by later ones: always offset 0 and length 100.
   */
  private static HashMap<String, String> querys = null;
  private static String finalURI = null;

  public String timeZone = null;
  /**
   * Starts empty, so an error instance made with the constructor has no items.
   */
  public CalendarSlot[] items = new CalendarSlot[0];
  public boolean isError = false;

  /**
   * Holds the result of the latest completed fetch; each reply replaces it.
   */
  private static PresenceTimeLine instance = null;

  public static void fetch(Context context) {

    // The URI is built from the current user's calendar on every call; the query map is built on
    // the first call and reused by every later call.
    {
      UserProfile profile = UserProfile.getCurrent();
      if (profile == null || profile.user == null || profile.user.calendar == null) {
        Logger.w("Unexpected! Cannot proceed. UserProfile or userProfile calendar is null!");
        return;
      }

      String[] calendarUrii = profile.user.calendar.split("/");
      // Same last-segment rule as slot creation: "a/b/c" gives the URI BASE_URI plus "c".
      String calendarID = calendarUrii.length > 0 ? calendarUrii[calendarUrii.length - 1] : null;

      if (calendarID == null) {
        Logger.w("Unexpected! Cannot proceed. Calendar id is not found");
        return;
      }

      finalURI = BASE_URI.concat(calendarID);
    }

    if (querys == null) {
      querys = new HashMap<>();
      querys.put("offset", "0");
      querys.put("length", "100");
    }

    RestClient.getInstance().executeGet(context, finalURI, querys, new RestCallback() {
      @Override
      public void onSuccess(Reader reader) {
        Logger.d("Success");
        try {
          // A parse exception is turned into an error instance, so subscribers still get an event.
          PresenceTimeLine.instance = new Gson().fromJson(reader, PresenceTimeLine.class);
        } catch (Exception e) {
          PresenceTimeLine.instance = new PresenceTimeLine();
          PresenceTimeLine.instance.isError = true;
        }
        EventBus.getDefault().post(instance);
      }

      @Override
      public void onError(Exception exception) {
        Logger.d("Error " + exception.toString());
        PresenceTimeLine.instance = new PresenceTimeLine();
        PresenceTimeLine.instance.isError = true;
        EventBus.getDefault().post(instance);
      }
    });
  }

  public static void fetchUserCalendar(Context context) {
    UserProfile profile = UserProfile.getCurrent();
    if (profile == null || profile.user == null || profile.user.calendar == null) {
        Logger.w("Unexpected! Cannot proceed. UserProfile or calendar is null!");
        return;
    }
    String uriCalendar = "/restletrouter/" + profile.user.calendar;
    RestClient.getInstance().executeGet(context, uriCalendar, null, new RestCallback() {
      @Override
      public void onSuccess(Reader reader) {
        Logger.d("Success");
        // Parsing is not guarded here, and the error path posts nothing, so subscribers hear only
        // of successes.
        UserCalendar obj= new Gson().fromJson(reader, UserCalendar.class);
        EventBus.getDefault().post(obj);
      }

      @Override
      public void onError(Exception exception) {
        Logger.d("Error " + exception.toString());
      }
    });
  }

  /**
   * Gson targets mapping only the path contact.calendarPresenceSlot.calendarSlotID of the calendar
   * reply.
   */
  public static class UserCalendar {
    public ContactCalendar contact;
  }

  public static class ContactCalendar {
    public CalendarPresenceSlot calendarPresenceSlot;
  }

    public static class CalendarPresenceSlot {
        public String calendarSlotID;
    }

}
