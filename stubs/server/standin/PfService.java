/*
 * Part of the stand-in server (see StandInServer): the game's platform server at /pf, which is not
 * rebuilt here. It answers an account's server list (the game servers with their status and new
 * mark) and the account's role on a server, both kept per account in memory. The account is the
 * login session's open_id; a session without open_id or sessionid, or a role asked for an account
 * that never fetched its server list, gets an error status.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PfService {
    /** Statuses as the app's ErrorCode reads them. */
    public static final int OK = 1, FULL = 2, MAINTENANCE = 6, PF_ERROR = 10001, VALIDATION_FAILS = 20001;

    /** One game server of an account's list. */
    public static class GameServer {
        public final String id, svrid, name;
        public int status;
        public boolean isNew;

        GameServer(String id, String name, int status, boolean isNew) {
            this.id = id;
            this.svrid = "s" + id;
            this.name = name;
            this.status = status;
            this.isNew = isNew;
        }
    }

    /** An account's game servers, and its roles by server id: {roleId, name, level}. */
    public static class Account {
        public final List<GameServer> servers = new ArrayList<>();
        public final Map<String, String[]> roles = new ConcurrentHashMap<>();
    }

    private final StandInServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    PfService(StandInServer server) {
        this.server = server;
    }

    /** The account, made with the game's servers when first asked for. */
    public Account account(String accountId) {
        return accounts.computeIfAbsent(accountId, k -> {
            Account a = new Account();
            a.servers.add(new GameServer("1", "一区 青云", OK, true));
            a.servers.add(new GameServer("2", "二区 昆仑", FULL, false));
            a.servers.add(new GameServer("3", "三区 蓬莱", MAINTENANCE, false));
            return a;
        });
    }

    void register(HttpServer http) {
        http.createContext("/pf", ex -> {
            String q = StandInServer.query(ex);
            String type = StandInServer.field(q, "msgType");
            String answer;
            if ("50010001".equals(type)) {
                answer = serverList(q);
            } else if ("50030001".equals(type)) {
                answer = role(q);
            } else {
                answer = answer(PF_ERROR, 0, "参数错误", "");
            }
            StandInServer.reply(ex, answer);
        });
    }

    private String serverList(String q) {
        String openId = StandInServer.field(q, "open_id");
        String session = StandInServer.field(q, "sessionid");
        if (openId == null || openId.isEmpty() || session == null || session.isEmpty()) {
            return answer(VALIDATION_FAILS, 50010002, "登录已失效，请重新登录", "");
        }
        String url = server.url();
        String port = url.substring(url.lastIndexOf(':') + 1);
        StringBuilder list = new StringBuilder();
        for (GameServer s : account(openId).servers) {
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(StandInServer.quote(s.id))
                    .append(",\"svrid\":").append(StandInServer.quote(s.svrid))
                    .append(",\"name\":").append(StandInServer.quote(s.name))
                    .append(",\"host\":\"127.0.0.1\",\"port\":").append(StandInServer.quote(port))
                    .append(",\"status\":").append(s.status).append(",\"new\":").append(s.isNew).append('}');
        }
        return answer(OK, 50010002, "", "\"accountId\":" + StandInServer.quote(openId) + ",\"servers\":[" + list + "]");
    }

    private String role(String q) {
        String accountId = StandInServer.field(q, "accountId");
        Account account = accountId == null ? null : accounts.get(accountId);
        if (account == null) {
            return answer(VALIDATION_FAILS, 50030002, "帐号不存在", "");
        }
        String serverId = StandInServer.field(q, "serverId");
        if (account.servers.stream().noneMatch(s -> s.id.equals(serverId))) {
            return answer(PF_ERROR, 50030002, "参数错误", "");
        }
        // The game server makes a role when the player first enters; recharge is asked from the game.
        String[] role = account.roles.computeIfAbsent(serverId, k -> new String[] {accountId + "_" + k, "侠客" + accountId, "1"});
        return answer(OK, 50030002, "", "\"roleId\":" + StandInServer.quote(role[0]) + ",\"name\":"
                + StandInServer.quote(role[1]) + ",\"level\":" + StandInServer.quote(role[2]));
    }

    private static String answer(int status, int msgType, String msg, String data) {
        return "{\"status\":" + status + ",\"msgType\":" + msgType + ",\"msg\":" + StandInServer.quote(msg)
                + ",\"data\":{" + data + "}}";
    }
}
