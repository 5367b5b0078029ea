/*
 * Part of the stand-in server (see StandInServer): the game server's message push, /push.
 * StartService posts to it now and then; it answers each message given to it (give) once, in order,
 * and then an empty answer.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PushService {
    private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

    /** Queues a message for the next poll. */
    public void give(String message) {
        messages.add(message);
    }

    void register(HttpServer http) {
        http.createContext("/push", ex -> {
            StandInServer.body(ex);
            String message = messages.poll();
            StandInServer.reply(ex, message == null ? "" : message);
        });
    }
}
