/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves the pictures (utils/AvatarUtils): the user's
 * avatar uploaded or reset, a personal contact's picture uploaded, and the pictures themselves,
 * read without session as the app's image loader reads them.
 */
package stubs.restserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.str;

final class FilesApi {

    private static final String AVATAR = "FilesService/avatar";

    private FilesApi() {
    }

    static void routes(Http.Router r) {
        r.add("POST", AVATAR, FilesApi::upload);
        r.add("DELETE", AVATAR, FilesApi::reset);
        r.addPublic("GET", AVATAR + "/([A-Za-z0-9_-]+)", FilesApi::picture);
    }

    /**
     * POST multipart, part "avatar". Without contactId (or with the user's own), the picture is
     * the user's avatar; with the contactId of one of the user's personal contacts, that
     * contact's picture. Answers {"urlPhoto": ...}.
     */
    private static Response upload(Store st, Request req) {
        User me = st.userOf(req);
        byte[] picture = part(req, "avatar");
        if (picture == null || picture.length == 0) {
            throw new HttpError(400, "ROUTER_ERR_1_AVATAR", "The part avatar is required");
        }
        String contactId = req.q("contactId");
        JsonObject target;
        if (contactId == null || contactId.equals(me.contactId())) {
            target = me.info;
        } else {
            JsonObject personal = st.personalContacts.get(contactId);
            if (personal == null || !me.userId.equals(str(personal, "owner"))) {
                throw Http.notFound("Contact " + contactId);
            }
            target = personal.getAsJsonObject("privateInfo");
        }
        String name = (contactId == null ? me.contactId() : contactId) + "-" + System.currentTimeMillis();
        String old = str(target, "urlPhoto");
        if (old != null && old.startsWith(Http.PREFIX + AVATAR + "/")) {
            st.photos.remove(old.substring((Http.PREFIX + AVATAR + "/").length()));
        }
        st.photos.put(name, picture);
        target.addProperty("urlPhoto", Http.PREFIX + AVATAR + "/" + name);
        JsonObject o = new JsonObject();
        o.addProperty("urlPhoto", str(target, "urlPhoto"));
        return Response.ok(o);
    }

    /** The user's avatar is removed: the profile and the directory show no picture. */
    private static Response reset(Store st, Request req) {
        User me = st.userOf(req);
        String old = str(me.info, "urlPhoto");
        if (old != null && old.startsWith(Http.PREFIX + AVATAR + "/")) {
            st.photos.remove(old.substring((Http.PREFIX + AVATAR + "/").length()));
        }
        me.info.remove("urlPhoto");
        return Response.ok();
    }

    private static Response picture(Store st, Request req) {
        byte[] picture = st.photos.get(req.group(1));
        if (picture == null) {
            throw Http.notFound("Picture " + req.group(1));
        }
        return Response.bytes(picture, "image/png");
    }

    /**
     * The content of the named part of a multipart/form-data body, or null.
     */
    static byte[] part(Request req, String name) {
        String type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] body = req.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int dataStart = indexOf(body, headerEnd, headersStart);
            if (dataStart < 0) {
                return null;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.ISO_8859_1);
            dataStart += headerEnd.length;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                return null;
            }
            if (headers.contains("name=\"" + name + "\"")) {
                // The part ends with CRLF before the next delimiter
                int end = next - 2;
                byte[] data = new byte[Math.max(0, end - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return data;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
