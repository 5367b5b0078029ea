/*
 * Part of the stand-in server (see StandInServer): stands in for the game's version server. /version
 * answers the launcher's q={"msgType":600001,"APP_VERSION":..,"MAIN_VERSION":..} from the versions of the
 * files in StandInServer.DATA (listed in its versions.properties): a newer app package (600002), else the
 * game files newer than the request's MAIN_VERSION (700002), else VERSION_NEW. /device takes the device
 * report, and /data/<name> serves the files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VersionService {
    private final StandInServer server;
    /** File name -> the resource version it last changed in, or for an .apk its app version. */
    private final Properties versions = new Properties();
    /** The device reports received, as posted. */
    public final List<String> devices = new CopyOnWriteArrayList<>();

    VersionService(StandInServer server) {
        this.server = server;
        try (InputStream in = new FileInputStream(new File(StandInServer.DATA, "versions.properties"))) {
            versions.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("no versions.properties in " + StandInServer.DATA.getAbsolutePath(), e);
        }
    }

    void register(HttpServer http) {
        http.createContext("/version", this::check);
        http.createContext("/device", ex -> {
            devices.add(StandInServer.query(ex));
            StandInServer.reply(ex, "");
        });
        http.createContext("/data/", this::file);
    }

    /** The file has changed: it gets the next resource version, or for an .apk the next app version. */
    public synchronized void publish(String name) {
        int next = name.endsWith(".apk") ? version(name) + 1 : mainVersion() + 1;
        versions.setProperty(name, String.valueOf(next));
    }

    /** The current resource version: the newest of the game files. */
    public synchronized int mainVersion() {
        int main = 1;
        for (String name : versions.stringPropertyNames()) {
            if (!name.endsWith(".apk")) {
                main = Math.max(main, version(name));
            }
        }
        return main;
    }

    private int version(String name) {
        return Integer.parseInt(versions.getProperty(name, "0"));
    }

    private static int number(String json, String key) {
        String value = StandInServer.field(json, key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private synchronized void check(HttpExchange ex) throws IOException {
        String request = StandInServer.query(ex);
        int app = number(request, "APP_VERSION");
        int main = number(request, "MAIN_VERSION");
        String base = server.url() + "/data/";
        for (String name : versions.stringPropertyNames()) {
            if (name.endsWith(".apk") && version(name) > app) {
                StandInServer.reply(ex, "{\"msgType\":600002,\"URL\":" + StandInServer.quote(base + name)
                        + ",\"NAME\":" + StandInServer.quote(name) + ",\"VERSION_CODE\":\"" + version(name)
                        + "\",\"VERSION_LOGS\":[" + StandInServer.quote(name) + "]}");
                return;
            }
        }
        // The newer files, top-level ones as "name":version and the others grouped by folder,
        // {"js/":{"game.jss":3}}, which the app joins back into "js/game.jss".
        Map<String, StringBuilder> folders = new TreeMap<>();
        StringBuilder logs = new StringBuilder();
        long size = 0;
        int count = 0;
        for (String name : versions.stringPropertyNames()) {
            if (name.endsWith(".apk") || version(name) <= main) {
                continue;
            }
            int slash = name.lastIndexOf('/') + 1;
            StringBuilder folder = folders.computeIfAbsent(name.substring(0, slash), k -> new StringBuilder());
            folder.append(folder.length() > 0 ? "," : "").append(StandInServer.quote(name.substring(slash)))
                    .append(':').append(version(name));
            logs.append(count++ > 0 ? "," : "").append(StandInServer.quote(name));
            size += new File(StandInServer.DATA, name).length();
        }
        if (count == 0) {
            StandInServer.reply(ex, "VERSION_NEW");
            return;
        }
        StringBuilder assets = new StringBuilder();
        for (Map.Entry<String, StringBuilder> folder : folders.entrySet()) {
            assets.append(assets.length() > 0 ? "," : "");
            assets.append(folder.getKey().isEmpty() ? folder.getValue()
                    : StandInServer.quote(folder.getKey()) + ":{" + folder.getValue() + "}");
        }
        StandInServer.reply(ex, "{\"msgType\":700002,\"MAIN_VERSION\":" + mainVersion() + ",\"URL\":"
                + StandInServer.quote(base) + ",\"ASSETS_VERSION\":{" + assets + "},\"VERSION_CODE\":\""
                + mainVersion() + "\",\"VERSION_LOGS\":[" + logs + "],\"MEAN_SIZE\":" + (size / count + 1023) / 1024 + "}");
    }

    private void file(HttpExchange ex) throws IOException {
        File file = new File(StandInServer.DATA, ex.getRequestURI().getPath().substring("/data/".length()));
        if (!file.getCanonicalPath().startsWith(StandInServer.DATA.getCanonicalPath() + File.separator) || !file.isFile()) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }
}
