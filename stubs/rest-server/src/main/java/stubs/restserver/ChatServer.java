/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): the chat server on which
 * the operator's back end keeps its community and announcement rooms, acting as its own chat user,
 * and gives its directory's chat users their names.
 * RestServer.setChatServer wires one (the tests and the start set-up wire the chat stand-in's
 * in-memory home server); with none, as when this server runs alone, the rooms are its records only.
 */
package stubs.restserver;

public interface ChatServer {

    /** Creates a room as {@code owner}, with the alias "#{@code alias}:server"; returns the room id. */
    String createRoom(String owner, String alias, String name, String topic, boolean encrypted);

    /** {@code owner} invites {@code userId} (a full chat id) into the room. */
    void invite(String owner, String roomId, String userId);

    /** Gives the user {@code userId} (a full chat id) the display name {@code name}; leaves the password as it is. */
    void setDisplayName(String userId, String name);
}
