/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class PushService {
    private final StandInServer server;

    PushService(StandInServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
    }
}
