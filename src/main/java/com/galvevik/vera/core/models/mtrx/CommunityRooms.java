/*
 * Wraps REST calls for chat rooms. These create community or announcement rooms, delete a room,
 * list community rooms with an optional search filter, and ask the server to invite the current
 * user into a room. Each call returns immediately and reports back through EventBus events, error
 * popups or log lines. fetch caches the parsed list in a static instance and posts it sticky.
 * create arms MtrxControl with the room name before sending, and posts NewRoomCreated with a true
 * flag on any failure. delete needs a known MtrxRoom, and inviteMe needs the current profile's
 * userId.
 */
package com.galvevik.vera.core.models.mtrx;

import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.mtrxwrapper.MtrxCommunity;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CommunityRooms {

    /**
     * Used both as the collection endpoint and as the base of the per-room invite path built in
     * inviteMe.
     */
    static final String URL_COMMUNITYROOMS = "/restletrouter/v2/mobile/mtrx/CommunityChatRoom";
    static final String URL_ANNOUNCEMENTROOMS = "/restletrouter/v2/mobile/mtrx/AnnouncementRoom";


    public int count;
    /**
     * Null until Gson fills it, because the constructor sets only count.
     */
    public CommunityRoom[] results;

    private static CommunityRooms instance = null;


    /**
     * Serves both as the create payload and as the element type of the fetched list.
     */
    public static class CommunityRoom {
        public String roomName = null;
        public String description = null;
        public String alias = null;
        public String type = null;
        public String restUri = null;
        public String avatarURL = null;
        public String creationTime = null;
        public String matrixRoomID = null;
        public String communityChatRoomID = null;
        public String matrixRoomAlias = null;
        public boolean isEncrypted = false;

        @Override
        public String toString() {

            // Starts with Object's default class-and-hash text, then appends the fields. For
            // example, roomName "Lobby" and description "hi" end with "roomName:
            // Lobbydescriptionhi".
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("roomName: ").append(roomName).append("description").append(description);
            return sb.toString();
        }
    }


    public CommunityRooms() {
        count = 0;
    }

    public static void create(String roomName, String description, boolean isAnnouncement, boolean isEncrypted) {

        CommunityRoom room = new CommunityRoom();
        room.roomName = roomName;
        room.description = description;
        room.isEncrypted = isEncrypted;

        try {

            // Gson skips null fields by default, so the payload carries only roomName, description
            // and isEncrypted.
            String stringPayload = new Gson().toJson(room);

            // activate listener on new room
            MtrxControl.getInstance().activeOnNewRoom(roomName);

            // The room type chooses the endpoint, and both use the same payload shape.
            RestClient.getInstance().executePost(App.getAppContext(),
                    isAnnouncement ? URL_ANNOUNCEMENTROOMS : URL_COMMUNITYROOMS, null, stringPayload,
                    new RestCallback(true) {
                        @Override
                        public void onSuccess(Reader body) {
                            // No event is posted on success here, beyond the base callback's
                            // handling.
                            super.onSuccess(body);
                        }

                        @Override
                        public void onError(Exception e) {

                            GenericException gexept;
                            // The cast and assignment run only after the instanceof test passes.
                            // The code is compared only when the reason code is 412.
                            if (e instanceof GenericException && (gexept = (GenericException) e)
                                    .getReasonCode() == 412
                                    && gexept.getIstraReasonCode()
                                    .equals("LAL_25_26_CommunityChatRoom_roomName")) {

                                // This specific 412 means the room name is taken, so the user gets
                                // a dedicated message. Every other error shows the generic one.
                                Logger.d("error creating room - this room name already exists. " + e.getMessage());
                                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_exits, "",
                                        ErrorManager.ErrorLevel.WARNING);
                            } else {
                                ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "",
                                        ErrorManager.ErrorLevel.WARNING);
                            }
                            // Posted after either popup so listeners waiting for the creation can
                            // stop waiting.
                            EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(null, true));
                        }
                    }
            );
        } catch (Exception exc) {
            Logger.e("Unexpected exception creating overlay mtrx room ", exc);
            // Covers failures before or while issuing the request, such as serialisation or
            // MtrxControl errors. No popup is shown on this path.
            EventBus.getDefault().post(new MtrxRooms.NewRoomCreated(null, true));
        }
    }

    public static void delete(String roomId) {

        final MtrxRoom room = MtrxRooms.getRoom(roomId);
        // Check statue of room
        if (room == null || !room.canIdelete()) {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING, false);
            return;
        }

        Map<String, String> urlParams = new HashMap<>();
        // The Matrix room id goes as the matrixRoomID parameter, not in the path.
        urlParams.put("matrixRoomID", roomId);


        String url = room.isAnnouncement ? URL_ANNOUNCEMENTROOMS : URL_COMMUNITYROOMS;
        RestClient.getInstance().executeDelete(App.getAppContext(), url, urlParams, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                Logger.d("Delete room Success Istra side. Leave it now.");
                // The room is left only after the server-side delete succeeds. A failed delete
                // keeps the membership.
                room.leave();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Error on delete room. " + e.getMessage());
            }
        });
    }

    public static void fetch(String filter) {

        // Refresh user profile
        UserProfile.fetch(App.getAppContext(), false);

        Map<String, String> urlParams = null;
        // Null or empty filter sends no parameters and lists all rooms. For example, "dev" becomes
        // search=*dev*.
        if (!TextUtils.isEmpty(filter)) {
            urlParams = new HashMap<>(1);
            // Wildcard search on both sides of the filter
            StringBuilder sb = new StringBuilder();
            sb.append("*").append(filter).append("*");
            urlParams.put("search", sb.toString());
        }

        // Only the community endpoint is queried, so announcement rooms are not part of this list.
        RestClient.getInstance().executeGet(App.getAppContext(), URL_COMMUNITYROOMS, urlParams, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                // Get the input stream and convert it to a string
                String textResponse;
                try {
                    Logger.d("Success, get rooms!  ");
                    textResponse = Strings.getStringFromReader(body);
                    CommunityRooms callResponse = new Gson().fromJson(textResponse, CommunityRooms.class);
                    // The cache changes only on a successful parse. On error the previous list
                    // stays and nothing is posted.
                    instance = callResponse;
                    EventBus.getDefault().postSticky(instance);

                } catch (Exception e) {
                    Logger.e("Unexpected error parsing fetch response.", e);
                }


            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.d("error get rooms" + e.getMessage());
            }
        });
    }

    public static void inviteMe(final String roomId) {

        String userId = UserProfile.getCurrent().userId;
        // check data
        boolean error = false;
        // Both checks run before returning so that every missing value gets logged.
        if (userId == null) {
            error = true;
            Logger.w("UserProfile not ready. Cannot invite me.");

        }
        if (roomId == null) {
            error = true;
            Logger.w("roomId is null. Cannot invite me.");
        }
        if (error) {
            // A failure event is posted even when roomId is null, together with a generic popup.
            EventBus.getDefault().post(new MtrxCommunity.EventInvitation(roomId, false));
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // Build parameter
        StringBuilder sb = new StringBuilder();

        // For example, roomId "r1" gives
        // /restletrouter/v2/mobile/mtrx/CommunityChatRoom/r1/inviteUser.
        String url = sb.append(CommunityRooms.URL_COMMUNITYROOMS).append("/").append(roomId).append("/inviteUser").toString();
        // For example, userId "u1" gives the body {"userID" : "u1"}.
        String stringPayload = "{\"userID\" : \"" + userId + "\"}";

        RestClient.getInstance().executePost(App.getAppContext(), url, null, stringPayload, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                String callResponse;
                try {
                    // Get the input stream and convert it to a string
                    callResponse = Strings.getStringFromReader(body);
                    // Success posts no event. Only the error path below reports an
                    // EventInvitation, with false.
                    Logger.d("Invite success!  - " + callResponse);

                    // Nothing to do
                } catch (Exception e) {
                    // error parsing input.
                    Logger.e("Unexpected error parsing invite.", e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                EventBus.getDefault().post(new MtrxCommunity.EventInvitation(roomId, false));
                Logger.d("error invite " + e.getMessage());
            }
        });
    }


}
