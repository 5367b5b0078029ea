/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class VersionService {
    private final StandInServer server;

    VersionService(StandInServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
    }
}
