package com.galvevik.vera.core.domain;

import android.content.Context;

import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to manage realtime listener names.
 * It maintains a list of all currently registered listener names.
 */
public class RealtimeListeners {
    /**
     * Static, so it is shared by every instance, and destroy on any instance clears it for all.
     * The synchronized list makes single calls atomic, but a contains followed by add is not.
     */
    private static List<String> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Held weakly so this object does not keep its context alive. get() may return null, and that
     * null is passed on as is.
     */
    private WeakReference<Context> contextWeakReference;

    /**
     * Constructs a RealtimeListeners instance with the given context.
     * @param context Context to be used for managing realtime listeners
     */
    public RealtimeListeners(Context context) {
        Logger.in();
        this.contextWeakReference = new WeakReference<>(context);
    }

    /**
     * Clears all registered listeners from the list.
     */
    public void destroy() {
        Logger.in("Listeners are cleared");
        // Clears only the local list. No removal request is sent to the server.
        listeners.clear();
    }

    /**
     * Interface for handling callbacks related to realtime operations.
     * Implement this interface to receive success or failure notifications.
     */
    public interface RTCallback {
        /**
         * Called when the operation is successful.
         * @param name The name of the listener that successfully completed the operation
         */
        public void realtimeSuccess(String name);

        /**
         * Called when the operation failed
         * @param name Name of the listener
         * @param message Description of the error received when the request failed
         */
        public void realtimeFailed(String name, String message);
    }

    /**
     * Adds a listener with no override and sends a registration request to the server
     * @param name Name of the listener
     * @param callback Callback reference to call method to be notified of state
     */
    public void addListener(String name, RTCallback callback) {
        addListener(name, callback, false);
    }

    /**
     * Adds a listener with optional override and sends a registration request to the server
     * @param name Name of the listener
     * @param callback Callback reference to call method to be notified of state
     * @param override Set it to true if the listener registered on the server must be re-created
     */
    public void addListener(String name, RTCallback callback, boolean override) {
        // When not logged in, the method returns without calling either callback method.
        if (!(new Credentials()).getSessionCredentials(contextWeakReference.get()).isLogged()) {
            Logger.w("Discard add listener (user not logged) :" + name);
            return;
        }

        String url = ConstsRest.V2_BASE_REALTIME.concat("EventListener");
        // A known name without override succeeds at once and sends no request.
        if (listeners.contains(name) && !override) {
            Logger.d("This listener already added");
            if (callback != null) {
                callback.realtimeSuccess(name);
            }
            return;
        }

        // The name is inserted unescaped, so it must not contain quotes or backslashes. Example:
        // calls gives {"name": "calls"}.
        String json = "{\"name\": \"".concat(name).concat("\"}");
        RestClient.getInstance().executePost(contextWeakReference.get(), url, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Listener added : " + name);
                // Recorded only after the server confirms. An override re-registration does not
                // store the name a second time.
                if (!listeners.contains(name)) {
                    listeners.add(name);
                }
                if (callback != null) {
                    callback.realtimeSuccess(name);
                }
            }

            @Override
            public void onError(Exception error) {
                Logger.w("Listener not installed. No realtime on main page: " + error.getMessage());
                if (callback != null) {
                    callback.realtimeFailed(name, error.getMessage());
                }
            }
        });
    }

    /**
     * Removes a listener and sends a removal request to the server
     * @param name Name of the listener to removed on the server
     * @param callback Callback reference to notify of operation status
     */
    public void removeListener(String name, RTCallback callback) {
        // The name becomes the last path segment without URL encoding.
        String url = ConstsRest.V2_BASE_REALTIME.concat("EventListener") + "/" + name;
        RestClient.getInstance().executeDelete(contextWeakReference.get(), url, null, new RestCallback() {
            /**
             * To be called if remove operation succeed
             * @param response Response of the server
             */
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Listener removed : " + name);
                // Removes one occurrence, and only on server success. On error the entry stays,
                // and isListenerReady still returns true.
                listeners.remove(name);
                if (callback != null) {
                    callback.realtimeSuccess(name);
                }
            }

            /**
             * Called on failure of listener removal
             * @param error Exception instance containing the current cause of error
             */
            @Override
            public void onError(Exception error) {
                Logger.w("Listener not installed. No realtime on main page: " + error.getMessage());
                if (callback != null) {
                    callback.realtimeFailed(name, error.getMessage());
                }
            }
        });
    }

    /**
     * Checks if a specific listener is ready based on its name.
     * @param name Name of the listener to check
     * @return true if the listener is ready; false otherwise
     */
    public boolean isListenerReady(String name) {
        // Reflects only the local list. The server is not queried.
        return listeners.contains(name);
    }

    /**
     * Adds an active listener to the ready state if it is not already present.
     * @param name The name of the listener to mark as ready
     */
    public void setActiveListener(String name) {
        // Marks the name ready without any server request.
        if (!listeners.contains(name)) {
            listeners.add(name);
        }
    }
}
