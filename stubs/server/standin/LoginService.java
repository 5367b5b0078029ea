/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class LoginService {
    private final StandInServer server;

    LoginService(StandInServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
    }
}
