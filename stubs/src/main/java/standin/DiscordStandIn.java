// Stand-in for Discord, which can't be reached here: REST on loopback and the gateway over a WebSocket,
// just what JDA calls for this mod; state from discord.json.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Prints to stdout and log: [login] .., [refused] .., [commands] a, b, [#chat] BelneVel: text, [DM alice] text,
 * [reply alice ephemeral] text, then [embed] Title | Name: value per embed; [role] alice +Linked; [404] GET path;
 * input echoes: > alice in #chat: text [+file], > alice: /cmd ..
 */
public class DiscordStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    public final List<String> log = new CopyOnWriteArrayList<>();
    final JsonNode state, me;
    final String token, app, gid, wsUrl;
    final Map<String, ObjectNode> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, String> dms = new ConcurrentHashMap<>(), pending = new ConcurrentHashMap<>();
    final HttpServer http;
    final WebSocketServer ws;
    volatile WebSocket conn;
    volatile int intents;
    long seq, ids;

    public DiscordStandIn(int port) throws Exception {
        state = JSON.readTree(DiscordStandIn.class.getResource("/discord.json"));
        token = state.get("token").asText();
        me = find("members", state.get("bot").asText());
        app = state.get("application_id").asText();
        gid = id(state.get("guild"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::rest);
        http.start();
        CountDownLatch up = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) { send(c, 10, null, JSON.createObjectNode().put("heartbeat_interval", 41250)); }
            public void onMessage(WebSocket c, String text) { gateway(c, text); }
            public void onClose(WebSocket c, int code, String reason, boolean remote) {}
            public void onError(WebSocket c, Exception e) {}
            public void onStart() { up.countDown(); }
        };
        ws.start();
        up.await();
        wsUrl = "ws://127.0.0.1:" + ws.getPort();
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/"; }

    public void stop() {
        http.stop(0);
        try { ws.stop(500); } catch (InterruptedException ignored) {}
    }

    void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    JsonNode find(String list, String key) {
        for (JsonNode n : state.get(list))
            if (id(n).equals(key) || n.path(list.equals("members") ? "username" : "name").asText().equals(key)) return n;
        return null;
    }

    JsonNode get(String list, String key) {
        JsonNode n = find(list, key);
        if (n == null) throw new IllegalArgumentException("unknown " + key);
        return n;
    }

    static String id(JsonNode n) { return n.get("id").asText(); }

    static String name(JsonNode m) { return m.get("username").asText(); }

    static ObjectNode user(JsonNode m) {
        return JSON.createObjectNode().put("id", id(m)).put("username", name(m)).put("bot", m.path("bot").asBoolean());
    }

    static ObjectNode memberJson(JsonNode m) {
        return JSON.createObjectNode().put("joined_at", "2024-01-01T00:00:00Z").<ObjectNode>set("user", user(m)).set("roles", m.get("roles"));
    }

    long perms(JsonNode m) {
        long p = find("roles", gid).get("permissions").asLong();
        for (JsonNode r : m.get("roles")) p |= find("roles", r.asText()).get("permissions").asLong();
        return p;
    }

    synchronized String snow() { return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) + ++ids); }

    synchronized void send(WebSocket c, int op, String type, JsonNode d) {
        ObjectNode o = JSON.createObjectNode().put("op", op);
        if (type != null) o.put("s", ++seq).put("t", type);
        o.set("d", d);
        if (c != null && c.isOpen()) c.send(o.toString());
    }

    void dispatch(String type, JsonNode d) { send(conn, 0, type, d); }

    void gateway(WebSocket c, String text) {
        try {
            JsonNode j = JSON.readTree(text), d = j.path("d");
            int op = j.path("op").asInt();
            if (op == 1) send(c, 11, null, null);
            // Every resume gets Invalid Session with d false, so the client must identify anew;
            // Discord resumes a live session and replays the events it missed.
            if (op == 6) send(c, 9, null, BooleanNode.FALSE);
            if (op == 2 && !token.equals(d.path("token").asText())) {
                print("[refused] wrong token (gateway)");
                c.close(4004, "Authentication failed.");
            } else if (op == 2) {
                conn = c;
                // Any intents are taken; Discord closes the connection with code 4014 when
                // privileged intents the application lacks are asked for.
                intents = d.path("intents").asInt();
                print("[login] " + name(me) + " identified, intents " + intents);
                ObjectNode r = JSON.createObjectNode().put("session_id", "s" + snow()).put("resume_gateway_url", wsUrl);
                r.set("user", user(me));
                r.putArray("guilds").addObject().put("id", gid).put("unavailable", true);
                r.putObject("application").put("id", app);
                r.putArray("private_channels");
                dispatch("READY", r);
                dispatch("GUILD_CREATE", guild());
            }
        } catch (Exception e) {
            print("[error] gateway: " + e);
        }
    }

    ObjectNode guild() {
        ObjectNode g = ((ObjectNode) state.get("guild")).deepCopy().put("afk_timeout", 300).put("member_count", state.get("members").size());
        ArrayNode chs = g.putArray("channels"), roles = g.putArray("roles"), members = g.putArray("members");
        for (JsonNode c : state.get("channels"))
            chs.add(((ObjectNode) c).deepCopy().put("type", 0).put("position", chs.size()).set("permission_overwrites", JSON.createArrayNode()));
        for (JsonNode r : state.get("roles")) roles.add(((ObjectNode) r).deepCopy().put("position", roles.size()).put("color", 0));
        for (JsonNode m : state.get("members")) members.add(memberJson(m));
        for (String k : "threads guild_scheduled_events emojis voice_states".split(" ")) g.putArray(k);
        return g;
    }

    ObjectNode message(String channel, ObjectNode author, String content) {
        ObjectNode o = JSON.createObjectNode().put("id", snow()).put("type", 0).put("channel_id", channel).put("content", content).set("author", author);
        for (String k : "mentions mention_roles attachments embeds".split(" ")) o.putArray(k);
        return o;
    }

    // MESSAGE_CREATE as the intents allow
    void guildMessage(ObjectNode msg, JsonNode m) {
        msg.put("guild_id", gid);
        if (m != null) msg.set("member", memberJson(m));
        if ((intents & 1 << 9) == 0) return;
        ObjectNode d = msg.deepCopy();
        // Content and attachments are blanked for every message but the bot's own when bit 15 is
        // off; Discord also keeps them when the bot is mentioned.
        if ((intents & 1 << 15) == 0 && !id(me).equals(id(msg.get("author")))) d.put("content", "").putArray("attachments");
        dispatch("MESSAGE_CREATE", d);
    }

    public void post(String member, String channel, String text, String... files) {
        JsonNode ch = get("channels", channel.replaceFirst("^#", "")), m = member.startsWith("webhook:") ? null : get("members", member);
        String who = m == null ? member.substring(8) : name(m), id = snow(), line = "> " + who + " in #" + ch.get("name").asText() + ": " + text;
        ObjectNode msg = message(id(ch), m == null ? JSON.createObjectNode().put("id", id).put("username", who) : user(m), text);
        if (m == null) msg.put("webhook_id", id);
        for (String f : files) {
            String url = "https://cdn.discordapp.com/" + f;
            msg.withArray("attachments").addObject().put("id", snow()).put("filename", f).put("size", 1024).put("url", url).put("proxy_url", url);
            line += " [+" + f + "]";
        }
        print(line);
        guildMessage(msg, m);
    }

    ObjectNode send(String channel, JsonNode b) {
        JsonNode ch = find("channels", channel);
        String to = dms.get(channel);
        if (ch == null && to == null) return fail(404, "Unknown Channel", 10003);
        ObjectNode msg = message(channel, user(me), b.path("content").asText());
        for (JsonNode e : b.path("embeds")) msg.withArray("embeds").add(((ObjectNode) e).put("type", "rich"));
        String where = ch != null ? "[#" + ch.get("name").asText() + "] " + name(me) + ": " : "[DM " + name(find("members", to)) + "] ";
        print(where + msg.get("content").asText());
        printEmbeds(msg.get("embeds"));
        // DM messages are not dispatched over the gateway, though Discord sends the bot
        // MESSAGE_CREATE for them when the direct messages intent is set.
        if (ch != null) guildMessage(msg, me);
        return msg;
    }

    void printEmbeds(JsonNode embeds) {
        for (JsonNode e : embeds) {
            String line = "[embed] " + e.path("title").asText() + (e.has("description") ? " | " + e.get("description").asText() : "");
            for (JsonNode f : e.path("fields")) line += " | " + f.get("name").asText() + ": " + f.get("value").asText();
            print(line);
        }
    }

    public void slash(String member, String line) {
        JsonNode m = get("members", member), defs;
        String who = name(m), id = snow(), ch = id(get("channels", "general"));
        String[] t = line.trim().replaceFirst("^/", "").split("\\s+");
        ObjectNode cmd = commands.get(t[0]), cur = null;
        long have = perms(m), need = cmd == null ? 0 : cmd.path("default_member_permissions").asLong(-1);
        print("> " + who + ": " + line);
        // Only role permissions and Administrator (bit 8) count; Discord also lets the guild owner
        // through and applies per-command and per-channel overrides.
        if (cmd == null || need >= 0 && (have & 8) == 0 && (need == 0 || (have & need) != need)) {
            print("[refused] " + who + (cmd == null ? ": unknown command /" : " lacks permission for /") + t[0]);
            return;
        }
        ObjectNode x = JSON.createObjectNode().put("id", id).put("type", 2).put("token", "tok" + id)
                .put("guild_id", gid).put("channel_id", ch).put("context", 0);
        ArrayNode target = x.putObject("data").put("id", id(cmd)).put("name", t[0]).put("type", 1).putArray("options");
        defs = cmd.path("options");
        for (String w : Arrays.copyOfRange(t, 1, t.length)) {
            JsonNode def = null;
            for (JsonNode d : defs) if (w.startsWith(d.get("name").asText() + ":") || w.equals(d.get("name").asText()) && d.get("type").asInt() == 1) def = d;
            String v = w.substring(w.indexOf(':') + 1);
            int type = def == null ? 0 : def.get("type").asInt();
            if (type == 1) {
                target = target.addObject().put("type", 1).put("name", w).putArray("options");
                defs = def.path("options");
            } else if (def != null) {
                cur = target.addObject().put("name", def.get("name").asText()).put("type", type).put("value", v);
                if (type == 4) cur.put("value", Long.parseLong(v));
                if (type == 5) cur.put("value", Boolean.parseBoolean(v));
            } else if (cur != null) cur.put("value", cur.get("value").asText() + " " + w);
        }
        x.putObject("guild").put("id", gid);
        x.putObject("channel").put("id", ch).put("type", 0);
        x.putObject("authorizing_integration_owners").put("0", gid);
        x.set("member", memberJson(m).put("permissions", Long.toString(have)));
        pending.put(id, who);
        dispatch("INTERACTION_CREATE", x);
    }

    // Discord's error body; rest() takes the HTTP status from "status"
    static ObjectNode fail(int status, String message, int code) {
        return JSON.createObjectNode().put("message", message).put("code", code).put("status", status);
    }

    void rest(HttpExchange x) throws IOException {
        JsonNode r;
        try {
            String path = x.getRequestURI().getPath().replaceFirst(".*/v10/", "");
            r = route(x.getRequestMethod() + " " + path, JSON.readTree(x.getRequestBody()), x.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            print("[error] " + x.getRequestURI() + ": " + e);
            r = fail(400, e.toString(), 50035);
        }
        byte[] out = r == null ? new byte[0] : JSON.writeValueAsBytes(r);
        // No rate-limit headers are sent, unlike Discord, which adds X-RateLimit headers to REST
        // responses.
        x.sendResponseHeaders(r == null ? 204 : r.path("status").asInt(200), r == null ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    JsonNode route(String req, JsonNode b, String auth) {
        String[] p = req.split("[ /]");
        if (req.startsWith("GET gateway")) return JSON.createObjectNode().put("url", wsUrl);
        if (!("Bot " + token).equals(auth)) {
            print("[refused] wrong token (REST " + req + ")");
            return fail(401, "401: Unauthorized", 0);
        }
        if (req.equals("GET users/@me")) return user(me);
        if (req.equals("PUT applications/" + app + "/commands")) {
            commands.clear();
            for (JsonNode c : b) {
                commands.put(c.get("name").asText(), ((ObjectNode) c).put("id", snow()).put("application_id", app));
            }
            print("[commands] " + String.join(", ", commands.keySet()));
            return b;
        }
        if (req.equals("POST users/@me/channels")) {
            JsonNode m = find("members", b.path("recipient_id").asText());
            String dm = dms.computeIfAbsent(id(m), k -> snow());
            dms.put(dm, id(m));
            ObjectNode o = JSON.createObjectNode().put("id", dm).put("type", 1);
            o.putArray("recipients").add(user(m));
            return o;
        }
        if (req.matches("POST channels/\\d+/messages")) return send(p[2], b);
        if (req.matches("GET guilds/\\d+/members/\\d+|PUT guilds/\\d+/members/\\d+/roles/\\d+")) {
            JsonNode m = find("members", p[4]);
            if (m == null) return fail(404, "Unknown Member", 10007);
            if (p.length == 5) return memberJson(m);
            // No Manage Roles or role-order check is made and no GUILD_MEMBER_UPDATE is
            // dispatched; Discord answers 403 without the permission and sends that event to bots
            // that listen for member updates.
            if (!m.get("roles").toString().contains('"' + p[6] + '"')) ((ArrayNode) m.get("roles")).add(p[6]);
            print("[role] " + name(m) + " +" + find("roles", p[6]).get("name").asText());
            return null;
        }
        // One callback per interaction, with no time limit; a repeat, or a follow-up through the
        // webhook routes, gets the 404 below, whereas Discord requires an answer within three
        // seconds and rejects a repeat with code 40060.
        if (req.endsWith("/callback") && pending.containsKey(p[2])) {
            JsonNode d = b.path("data");
            print("[reply " + pending.remove(p[2]) + ((d.path("flags").asInt() & 64) != 0 ? " ephemeral] " : "] ") + d.path("content").asText());
            printEmbeds(d.path("embeds"));
            return null;
        }
        print("[404] " + req);
        return fail(404, "404: Not Found", 0);
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn d = new DiscordStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        d.print("[api] " + d.apiUrl() + " gateway " + d.wsUrl);
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String l = in.nextLine().trim();
            String[] t = l.split("\\s+", 4);
            try {
                if (t[0].equals("msg") && t.length == 4) {
                    String[] files = Arrays.stream(t[3].split(" ")).filter(w -> w.startsWith("+")).map(w -> w.substring(1)).toArray(String[]::new);
                    d.post(t[1], t[2], t[3].replaceAll("(^|\\s)\\+\\S+", "").trim(), files);
                } else if (t[0].equals("cmd") && t.length > 2) {
                    d.slash(t[1], l.split("\\s+", 3)[2]);
                } else if (!l.isEmpty()) {
                    d.print("usage: msg <member> <channel> <text> [+file ..] | cmd <member> /<command> [args ..]");
                }
            } catch (Exception e) {
                d.print("[error] " + e.getMessage());
            }
        }
        d.stop();
    }
}
