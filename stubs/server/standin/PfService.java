/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class PfService {
    private final StandInServer server;

    PfService(StandInServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
    }
}
