/*
 * Stand-in of the host platform: the session store, one SessionDAO per session id.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAOFactory {

    private static final Map<String, SessionDAO> SESSIONS = new HashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, id -> new SessionDAO());
    }
}
