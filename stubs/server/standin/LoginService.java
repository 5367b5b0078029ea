/*
 * Part of the stand-in server (see StandInServer): the sign-in service of the login SDK at /login,
 * which is not rebuilt here. Accounts are kept in memory. Requests are form bodies q=<json>;
 * answers are {"status":0,"data":{..}} or {"status":n,"msg":".."}.
 *   /login/login        login_name, login_password: checks the password, answers the player and a session
 *   /login/register     login_name, login_password: refuses a taken name, else logs the new account in
 *   /login/third_party  method 1 (Sina) or 2 (Renren) with user, password: the site's account, made at
 *                       its first login; method 4 (QQ): the address of the QQ login page
 *   /login/qq           the QQ login page (GET), whose form goes to /login/qq/auth, which hands the
 *                       result on by redirecting to /login/qq/result?id=..&nickname=..&session_id=..
 *   /login/player       player_id: the player's data with game_id and open_id
 *   /login/modify       player_id, login_password, new_name (optional), new_password: the account change
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginService {
    /** The game's id on the sign-in service. */
    public static final String GAME_ID = "1001";

    /** An account; a third-party one is named site:user and keeps the site's password. */
    public static class Account {
        public final String id;
        public String name, password;
        public boolean hasPassword;

        Account(String id, String name, String password, boolean hasPassword) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.hasPassword = hasPassword;
        }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(10000);
    /** Accounts by name. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<String> qqStates = ConcurrentHashMap.newKeySet();

    LoginService(StandInServer server) {
        this.server = server;
    }

    /** Adds an account with a password of its own, or gives the existing one; null when the name is taken with another password. */
    public synchronized Account account(String name, String password, boolean hasPassword) {
        Account a = accounts.computeIfAbsent(name, k -> new Account(String.valueOf(ids.incrementAndGet()), k, password, hasPassword));
        return a.password.equals(password) ? a : null;
    }

    private Account byId(String id) {
        return accounts.values().stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    /** The login answer: the player with a new session. */
    private static String player(Account a) {
        String nickname = a.name.substring(a.name.indexOf(':') + 1);
        return "{\"status\":0,\"data\":{\"id\":" + StandInServer.quote(a.id) + ",\"nickname\":" + StandInServer.quote(nickname)
                + ",\"has_password\":" + a.hasPassword + ",\"session_id\":\"" + UUID.randomUUID() + "\",\"game_id\":\"" + GAME_ID
                + "\",\"open_id\":\"o" + a.id + "\"}}";
    }

    private static String error(int status, String msg) {
        return "{\"status\":" + status + ",\"msg\":" + StandInServer.quote(msg) + "}";
    }

    void register(HttpServer http) {
        http.createContext("/login", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/login/qq")) {
            qq(ex, path, StandInServer.form(ex.getRequestURI().getRawQuery()));
            return;
        }
        String q = StandInServer.query(ex);
        String name = StandInServer.field(q, "login_name"), password = StandInServer.field(q, "login_password");
        String answer;
        switch (path) {
            case "/login/login": {
                Account a = name == null ? null : accounts.get(name);
                answer = a != null && a.hasPassword && a.password.equals(password) ? player(a) : error(1, "账号或密码错误");
                break;
            }
            case "/login/register":
                synchronized (this) {
                    answer = name == null || password == null ? error(5, "账号和密码不能为空")
                            : accounts.containsKey(name) ? error(2, "该账号已被注册") : player(account(name, password, true));
                }
                break;
            case "/login/third_party": {
                String method = StandInServer.field(q, "method"), site = "1".equals(method) ? "sina:" : "2".equals(method) ? "renren:" : null;
                if ("4".equals(method)) {
                    String state = UUID.randomUUID().toString();
                    qqStates.add(state);
                    answer = "{\"status\":0,\"data\":{\"url\":\"" + server.url() + "/login/qq?state=" + state + "\"}}";
                } else if (site == null) {
                    answer = error(3, "不支持的登录方式");
                } else {
                    Account a = account(site + StandInServer.field(q, "user"), StandInServer.field(q, "password"), false);
                    answer = a == null ? error(1, "账号或密码错误") : player(a);
                }
                break;
            }
            case "/login/player": {
                Account a = byId(StandInServer.field(q, "player_id"));
                answer = a == null ? error(4, "玩家不存在") : player(a);
                break;
            }
            case "/login/modify":
                answer = modify(byId(StandInServer.field(q, "player_id")), password,
                        StandInServer.field(q, "new_name"), StandInServer.field(q, "new_password"));
                break;
            default:
                StandInServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        StandInServer.reply(ex, answer);
    }

    private synchronized String modify(Account a, String password, String newName, String newPassword) {
        if (a == null) {
            return error(4, "玩家不存在");
        }
        if (a.hasPassword && !a.password.equals(password)) {
            return error(1, "旧密码错误");
        }
        if (newName != null) {
            if (accounts.containsKey(newName)) {
                return error(2, "该账号已被注册");
            }
            accounts.remove(a.name);
            a.name = newName;
            accounts.put(newName, a);
        }
        a.password = newPassword;
        a.hasPassword = true;
        return player(a);
    }

    /** The QQ login page, its form's target and the result page. */
    private void qq(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String page;
        if (path.equals("/login/qq/auth") && qqStates.contains(query.get("state"))) {
            Account a = account("qq:" + query.get("user"), query.get("password"), false);
            if (a != null) {
                qqStates.remove(query.get("state"));
                String data = player(a);
                ex.getResponseHeaders().set("Location", server.url() + "/login/qq/result?id=" + a.id + "&nickname=" + enc(StandInServer.field(data, "nickname"))
                        + "&has_password=false&session_id=" + StandInServer.field(data, "session_id"));
                StandInServer.reply(ex, 302, "text/plain", new byte[0]);
                return;
            }
            page = "<p>QQ号或密码错误</p>";
        } else if (path.equals("/login/qq/result")) {
            page = "<p>登录成功</p>";
        } else if (path.equals("/login/qq") && qqStates.contains(query.get("state"))) {
            page = "<form action=\"/login/qq/auth\"><input type=\"hidden\" name=\"state\" value=\"" + query.get("state")
                    + "\">QQ号 <input name=\"user\"> 密码 <input type=\"password\" name=\"password\"> <input type=\"submit\" value=\"授权并登录\"></form>";
        } else {
            page = "<p>登录请求已失效</p>";
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>QQ登录</h3>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
