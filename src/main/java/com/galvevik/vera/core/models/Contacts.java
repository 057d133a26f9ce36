/*
 * Fetches pages of directory contacts from REST endpoints and creates, updates, imports and
 * deletes single contacts, publishing every outcome on the default EventBus instead of returning
 * it. A Contacts instance is both a parsed page (items, next, prev, count come from the response)
 * and the context of the request that produced it (current, queries, typeRequest). Later calls
 * such as getNext, getRefresh and setRealtimeOnRange use that context to extend or replay the
 * request. fetch makes sure a realtime listener named "ContactsL" exists before getData sends the
 * GET. A successful list fetch posts the page followed by an EventRealtimeActive; a failed one
 * posts an empty Contacts with failedFetch set.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Contacts {

    /**
     * Request kinds copied into typeRequest on each posted page so subscribers can tell which list
     * it belongs to; the field's default of -1 matches none of them.
     */
    public static final int TYPE_REQUEST_ALL = 0;
    public static final int TYPE_REQUEST_FAVORITES = 1;
    public static final int TYPE_REQUEST_VIP = 2;
    public static final int TYPE_SEARCH_ONALL = 3;

    /**
     * Page size used by the offset arithmetic in setRealtimeOnRange; getData sends the literal
     * "50", which must stay equal to this value.
     */
    public static final int LENGTH = 50;

    /**
     * Filled by Gson from the response body; next and prev are relative paths that callers prefix
     * with "/restletrouter/".
     */
    public Contact[] items;
    public String next = null;
    public String prev = null;
    public int count;

    /**
     * Assigned by this class after parsing, not read from the response, so a posted page can later
     * be refreshed with the same URL and query map.
     */
    public String current = null;
    public Map<String, String> queries = null;
    public boolean isRefresh = false, failedFetch = false;
    public int typeRequest = -1;
    public boolean isInitialRequest = true;

    /**
     * Null-safe check for a further page; getNext relies on it to reject a null or last page.
     */
    public static boolean hasNext(Contacts contacts) {
        return contacts != null && contacts.next != null;
    }

    private final static String URL_FAVORITE = ConstsRest.V2_BASE_DIRECTORY + "favorites/contacts";
    private final static String URL_ALL = ConstsRest.V2_BASE_DIRECTORY + "all/contacts";
    private final static String URL_VIP = ConstsRest.V2_BASE_DIRECTORY + "vip/contacts";

    /**
     * Shared GET for list fetches and for pagination. With isActionContact true the query map
     * stays empty, because the next-page URL already carries its own paging parameters; otherwise
     * it adds the listener name when realtime, the search text when non-empty, and the page
     * length.
     */
    private static void getData(final Context context, final String url, final boolean realtime, final int typeRequest,
                                final boolean isActionContact, final String toSearch) {

        Map<String, String> queries = new HashMap<>();

        if(!isActionContact) {
            if (realtime) {
                queries.put("listenerName", "ContactsL");
            }
            if (!TextUtils.isEmpty(toSearch)) queries.put("search", toSearch);

            queries.put("length", "50");

        }

        // The GET receives the map itself, while the copy stored on the page and in the event is
        // null when nothing was added, as happens for next-page requests.
        final Map<String, String> finalQueries = queries.size() > 0 ? queries : null;

        RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Contacts contacts;
                try {
                    contacts = new Gson().fromJson(reader, Contacts.class);
                    contacts.typeRequest = typeRequest;
                    contacts.current = url;
                    contacts.queries = finalQueries;
                    // False for next-page results, so subscribers can append the items instead of
                    // replacing the list.
                    contacts.isInitialRequest = !isActionContact;
                } catch (JsonSyntaxException e) {
                    // Parse failure yields an empty page marked failedFetch; unlike onError, this
                    // path still goes on to post an EventRealtimeActive below.
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = typeRequest;
                    contacts.isInitialRequest = !isActionContact;
                    Logger.w("Unexpected error parsing contacts. "+e);
                }

                // The page is posted before the realtime event, so subscribers receive the data
                // before the request context they might refresh with.
                EventBus.getDefault().post(contacts);
                EventBus.getDefault().post(new EventRealtimeActive(url, finalQueries, typeRequest));
            }

            @Override
            public void onError(Exception e) {
                Logger.i("Error get Contacts. "+ e);
                // Network failure posts only the failed page; no EventRealtimeActive follows.
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                contacts.typeRequest = typeRequest;
                contacts.isInitialRequest = !isActionContact;
                EventBus.getDefault().post(contacts);
            }
        });
    }

    /**
     * When "ContactsL" is not yet ready, the GET is deferred until listener registration reports
     * back: success fetches with the listener name, failure fetches without it. When the listener
     * is already ready, it fetches with realtime right away.
     */
    private static void fetch(final Context context, final String url, final int typeRequest, final
    String toSearch) {
        final RealtimeListeners realtimeListeners = ((App)context.getApplicationContext()).getRealtimeListeners();
        if(!realtimeListeners.isListenerReady("ContactsL")) {

            realtimeListeners.addListener("ContactsL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String message) {
                    getData(context, url, true, typeRequest, false, toSearch);
                }

                @Override
                public void realtimeFailed(String e, String error) {
                    Logger.w("RealTime on contact is not effective: " + error);
                    getData(context, url, false, typeRequest, false, toSearch);
                }
            });
        } else {
            getData(context, url, true, typeRequest, false, toSearch);
        }
    }

    public static void fetchFavorites(final Context context) {
        fetch(context, URL_FAVORITE, TYPE_REQUEST_FAVORITES, null);
    }

    public static void fetchVip(final Context context) {

        fetch(context, URL_VIP, TYPE_REQUEST_VIP, null);
    }

    public static void fetchAll(final Context context) {
        fetch(context, URL_ALL, TYPE_REQUEST_ALL, null);
    }

    public static void fetchSearch(final Context context, final String toSearch) {
        fetch(context, URL_ALL, TYPE_SEARCH_ONALL, toSearch);
    }

    /**
     * Skips listener registration entirely, so the search never asks for realtime updates.
     */
    public static void fetchSearchNoRealtime(final Context context, final String toSearch) {

        getData(context, URL_ALL, false, TYPE_SEARCH_ONALL, false, toSearch);
    }


    /**
     * Requests the page after localContact using its next path. A null contact or a last page
     * posts a failed Contacts whose typeRequest is still -1.
     */
    public static void getNext(final Context context, final Contacts localContact) {
        if (!hasNext(localContact)) {
            final Contacts contacts = new Contacts();
            Logger.w("WT?  next cannot be executed on null !");
            contacts.failedFetch = true;
            EventBus.getDefault().post(contacts);
        } else {

            final String url = "/restletrouter/" + localContact.next;

            // Passes isActionContact as true, so no extra query parameters are added and the
            // resulting page is marked as not initial.
            getData(context, url, false, localContact.typeRequest, true, null);
        }
    }

    /**
     * Re-issues a request and posts the result with isRefresh set. It uses the event's URL and
     * queries when the event's typeRequest matches the local page, and otherwise the page's own
     * current URL and queries. localContact must be non-null, since both branches read from it.
     */
    public static void getRefresh(final Context context, final Contacts localContact, final EventRealtimeActive
            eventRealtimeActive) {

        final String url;
        final Map<String, String> queries;
        final int typeRequest;

        if (eventRealtimeActive != null && (eventRealtimeActive.typeRequest == localContact.typeRequest)) {
            url = eventRealtimeActive.url;
            queries = eventRealtimeActive.queries;
            typeRequest = eventRealtimeActive.typeRequest;
        } else {
            url = localContact.current;
            queries = localContact.queries;
            typeRequest = localContact.typeRequest;
        }

        RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Contacts contacts;
                try {
                    contacts = new Gson().fromJson(reader, Contacts.class);

                    contacts.typeRequest = typeRequest;
                    contacts.current = url;
                    contacts.queries = queries;
                    contacts.isRefresh = true;
                } catch (JsonSyntaxException e) {
                    contacts = new Contacts();
                    contacts.failedFetch = true;
                    contacts.typeRequest = typeRequest;
                    contacts.isRefresh = true;
                    Logger.w("Unexpected error parsing contacts. "+e.getStackTrace());
                }

                EventBus.getDefault().post(contacts);
                EventBus.getDefault().post(new EventRealtimeActive(url, queries, typeRequest));
            }

            @Override
            public void onError(Exception e) {
                Logger.i("Error get Contacts. "+ e);
                Contacts contacts = new Contacts();
                contacts.failedFetch = true;
                contacts.typeRequest = localContact.typeRequest;
                contacts.isRefresh = true;
                EventBus.getDefault().post(contacts);
            }
        });

    }


    /**
     * Reads offset and length from the last page's next URL, or from prev when there is no next
     * page, and re-requests from offset min so realtime covers that range. On success it posts an
     * EventRealtimeActive for the new range. It returns early on a null contact, when both links
     * are null, or when the URI cannot be parsed.
     */
    public static void setRealtimeOnRange(final Context context, final Contacts localContact, int min) {
        final Contacts lastRequest = localContact;
        String realUri;
        URI uri;
        Map<String, String> queries = new HashMap<>();
        if (lastRequest == null) {
            Logger.i("Contact is null. discard");
            return;
        } else {
            realUri = lastRequest.next;
            // The last page has no next, so prev serves as the source of the paging parameters.
            if (realUri == null) realUri = lastRequest.prev;
            if (realUri == null) {
                Logger.d("Realtime already installed");
                return;
            }
            uri = null;
            try {
                uri = new URI(realUri);
            } catch (Exception e) {
                Logger.w("URI invalid "+ e.getMessage());
            }
        }

        if (uri == null) {
            Logger.d("uri is malformed ? realtime cannot be installed. Unexpected");
            return;
        }

        final String query = uri.getQuery();
        Logger.d( "query" + query);

        // Splits the query string into name/value pairs on "&" and "="; values stay as raw
        // strings, and later duplicates overwrite earlier ones.
        for (String param : TextUtils.isEmpty(query) ? new String[0] : query.split("&")) {
            String splitParam[] = param.split("=");
            queries.put(splitParam[0], splitParam[1]);
        }

        // Taken as is from next; taken from prev it is moved one page forward. Example: prev
        // "…?offset=0&length=50" gives offset 50, and length 50 then gives max 100.
        int offset = queries.get("offset") == null ? 0 :
                lastRequest.next == null ? Integer.parseInt(queries.get("offset")) + LENGTH : Integer.parseInt(queries.get
                        ("offset"));

        // A missing length leaves max at 0, so the check below always requests anew for a
        // non-negative offset.
        int max = queries.get("length") == null ? 0 : Integer.parseInt(queries.get("length")) + offset;


        // Installed only when min is at or past the offset and a full page after the offset fits in the range
        if ((min < offset) || (offset + LENGTH > max)) {
            // Only offset is replaced; length and any other parameters from the URL, such as
            // listenerName, are sent unchanged.
            queries.put("offset", "" + min);

            // Only the path is used, because the query is rebuilt from the map.
            final String url = "/restletrouter/" + uri.getPath();

            RestClient.getInstance().executeGet(context, url, queries, new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    Logger.d( "Realtime installed");

                    EventBus.getDefault().post(new EventRealtimeActive(url, queries, lastRequest.typeRequest));
                }

                @Override
                public void onError(Exception e) {
                    Logger.w("Realtime not installed");
                }
            });

        } else {
            Logger.d("Realtime already installed");

        }
    }

    /**
     * Looks up a contact by phone number using a search limited to two results. Only the first
     * match is posted. An empty result, a parse error or a network failure is only logged, so no
     * event is posted.
     */
    public static void fetchSearchNumber(final Context context, final String phoneNumber) {
        Map<String, String> queries = new HashMap<>();
        queries.put("length", "2");
        queries.put("offset", "0");
        queries.put("search", phoneNumber);

        RestClient.getInstance().executeGet(context, URL_ALL, queries, new RestCallback() {

            @Override
            public void onSuccess(Reader reader) {
                try {
                    Contacts contacts = new Gson().fromJson(reader, Contacts.class);

                    if (contacts.items != null && contacts.items.length > 0) {

                        EventContactByNumberFound eventContactByNumberFound = new EventContactByNumberFound(phoneNumber,
                                contacts.items[0]);
                        EventBus.getDefault().post(eventContactByNumberFound);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.w("JSON exception" + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
            }
        });
    }

    /**
     * Describes the URL, queries and request type of the latest request that reached the server;
     * its package-private fields are read by getRefresh.
     */
    public static class EventRealtimeActive {
        final Map<String, String> queries;
        final String url;
        final int typeRequest;

        public EventRealtimeActive(String url, Map<String, String> queries, int typeRequest) {
            this.url = url;
            this.queries = queries;
            this.typeRequest = typeRequest;
        }

    }

    /**
     * Posted by fetchSearchNumber so subscribers can match the found contact to the number they
     * searched for.
     */
    public static class EventContactByNumberFound {
        public final String phoneNumber;
        public final Contact contactFound;

        public EventContactByNumberFound(String phoneNumber, Contact contactFound) {
            this.phoneNumber = phoneNumber;
            this.contactFound = contactFound;
        }
    }

    /**
     * Removes the "ContactsL" listener only if it is ready; otherwise it does nothing.
     */
    public static void stopRealtime(final Context context) {

        final RealtimeListeners realtimeListeners = ((App)context.getApplicationContext()).getRealtimeListeners();
        if(realtimeListeners.isListenerReady("ContactsL")) {
            realtimeListeners.removeListener("ContactsL", null);
        }
    }

    /**
     * Creates a contact from local data, then uploads its photo when originalUrlPhoto is non-null.
     * The Contact is posted after a successful create whether or not the upload succeeds. Note
     * that externalProvider is set on the caller's privateInfo object before it is serialized.
     */
    public static void importLocalContact(Contact.PrivateInfo privateInfo, final String originalUrlPhoto){

        privateInfo.externalProvider = "Android-Vera";

        final String urlCreateContact = ConstsRest.V2_BASE_DIRECTORY+"all/contacts";

        // The server expects privateInfo wrapped in an outer JSON object under that key.
        String body = "{\"privateInfo\" :" + new Gson().toJson(privateInfo) +"}";
        RestClient.getInstance().executePost(App.getAppContext(), urlCreateContact, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {

                final Contact contact;
                try {
                    contact = new Gson().fromJson(reader, Contact.class);
                } catch (RuntimeException e) {
                    // A response that cannot be parsed goes to the failure path, which only logs,
                    // so no event is posted.
                    onError(e);
                    return;
                }
                if(originalUrlPhoto != null) {
                    AvatarUtils.uploadContactAvatar(App.getAppContext(), contact, Uri.parse(originalUrlPhoto), new
                            RestCallback() {

                                @Override
                                public void onSuccess(Reader reader) {
                                    if(reader !=null) {
                                        try {
                                            // Reads urlPhoto from the upload response; a missing
                                            // field or a malformed body is caught below, and the
                                            // contact is then posted without a photo.
                                            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                                             String urlAvatar = json.get("urlPhoto").getAsString();
                                            if (!TextUtils.isEmpty(urlAvatar)) {
                                                // Replaces any existing publicInfo with a new one
                                                // that holds only the uploaded photo URL.
                                                contact.publicInfo = new Contact.PublicInfo();
                                                contact.publicInfo.urlPhoto = urlAvatar;
                                            }
                                        } catch (Exception e) {
                                            Logger.w("Error loading import contact picture");

                                        }
                                    }
                                    EventBus.getDefault().post(contact);

                                }

                                @Override
                                public void onError(Exception e) {
                                    // A failed upload still posts the contact that was already
                                    // created, just without an avatar.
                                    super.onError(e);
                                    EventBus.getDefault().post(contact);
                                }
                            });

                } else {
                    EventBus.getDefault().post(contact);
                }

            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error" + e.getMessage());
                super.onError(e);
            }
        });

    }

    /**
     * Deletes the contact at the given relative REST path and posts a Success or Error event
     * carrying the matching code.
     */
    public static void deleteUserContact(String restUriContact){
        String url = "/restletrouter/"+restUriContact;
        RestClient.getInstance().executeDelete(App.getAppContext(), url, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                Logger.d("UserContact Deleted!");
                EventBus.getDefault().post(new Contact.Success(Contact.Success.SUCCESS_CONTACT_DELETED));
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Error delete UserContact. "+ e.getMessage());
                EventBus.getDefault().post(new Contact.Error(Contact.Error.ERROR_CONTACT_NOT_DELETED));

            }
        });

    }

    /**
     * Creates a private contact. A null response body posts a not-created Error instead of a
     * Contact.
     */
    public static void addUserContact(final Contact.PrivateInfo privateInfo){

        final String url = ConstsRest.V2_BASE_DIRECTORY+"privates/contacts";
        final String body = "{\"privateInfo\" :" + new Gson().toJson(privateInfo) +"}";
        RestClient.getInstance().executePost(App.getAppContext(), url, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                if(reader !=null) {
                    Contact contact = new Gson().fromJson(reader, Contact.class);
                    EventBus.getDefault().post(contact);
                } else {
                    EventBus.getDefault().post(new Contact.Error(Contact.Error.ERROR_CONTACT_NOT_CREATED));
                }

            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.d("Error" + e.getMessage());
                EventBus.getDefault().post(new Contact.Error(Contact.Error.ERROR_CONTACT_NOT_CREATED));
            }
        });

    }

    /**
     * Sends only the contact's privateInfo to its restUri and posts a Success or Error event
     * carrying the update code.
     */
    public static void updateUserContact(Contact contact){
        String url = "/restletrouter/"+contact.restUri;
        String body = "{\"privateInfo\" :" + new Gson().toJson(contact.privateInfo) +"}";
        RestClient.getInstance().executePut(App.getAppContext(), url, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                Logger.d("UserContact Updated!");
                EventBus.getDefault().post(new Contact.Success(Contact.Success.SUCCESS_CONTACT_UPDATED));
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Error update UserContact. "+ e.getMessage());
                EventBus.getDefault().post(new Contact.Error(Contact.Error.ERROR_CONTACT_NOT_UPDATED));

            }
        });

    }
}
