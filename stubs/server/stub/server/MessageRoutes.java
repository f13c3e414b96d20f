package stub.server;

import static stub.server.Http.array;
import static stub.server.Http.fail;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;
import static stub.server.StubServer.EVENTS_PORT;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mam.reader.ilibrary.API.API;

/**
 * Messages between users: conversation pages, send, block, report, and the live events
 * (events.example:7777/subscribe?events={sender}-{recipient}, Server-Sent Events whose data is
 * {"default": text} as util.EventSourceParser reads it).
 */
class MessageRoutes {

    static void register(StubServer s) {
        s.on(API_PORT, "GET", API.MESSAGE_CONVERSATION_GET, MessageRoutes::conversation);
        s.on(API_PORT, "POST", API.MESSAGE_SEND_POST, MessageRoutes::send);
        s.on(API_PORT, "POST", API.MESSAGE_HAS_BLOCK, r -> ok(r.db.first("blocks", "user", id(r.user()), "key", id(friend(r, "recipient_key"))) != null));
        s.on(API_PORT, "POST", API.MESSAGE_HAS_REPORT, r -> ok(reported(r, r.user(), friend(r, "recipient_key"))));
        s.on(API_PORT, "POST", API.MESSAGE_BLOCK_POST, r -> block(r, true));
        s.on(API_PORT, "POST", API.MESSAGE_UNBLOCK_USER_POST, r -> block(r, false));
        s.on(API_PORT, "POST", API.MESSAGE_REPORT_POST, MessageRoutes::report);
        s.on(EVENTS_PORT, "GET", "/subscribe", MessageRoutes::subscribe);
    }

    static JSONObject friend(Http r, String key) {
        JSONObject me = r.user(), friend = r.db.byId("users", r.num(key));
        if (friend == null || id(friend) == id(me)) {
            throw fail(400, "User not found");
        }
        return friend;
    }

    static boolean reported(Http r, JSONObject me, JSONObject friend) {
        return r.db.first("reports", "user", id(me), "type", "users", "key", id(friend), "reason", "Message") != null;
    }

    /** MessageItem JSON: Sender, Recipient, Message. */
    static JSONObject messageItem(Http r, JSONObject m) {
        return o("Sender", UserRoutes.user(r, r.db.byId("users", m.optLong("sender"))),
                "Recipient", UserRoutes.user(r, r.db.byId("users", m.optLong("recipient"))),
                "Message", o("id", id(m), "sender_id", m.optLong("sender"), "recipient_id", m.optLong("recipient"),
                        "message", m.optString("message"), "created", Db.time(m.optLong("created")), "elapsed_time", Db.ago(m.optLong("created"))));
    }

    /** Page 1 holds the newest messages; each page runs from older to newer. */
    static Object conversation(Http r) {
        JSONObject me = r.user(), friend = friend(r, "sender_id");
        List<JSONObject> all = r.db.where("messages", m -> m.optLong("sender") == id(me) && m.optLong("recipient") == id(friend)
                || m.optLong("sender") == id(friend) && m.optLong("recipient") == id(me));
        all.sort((a, b) -> Long.compare(id(a), id(b)));
        int perPage = r.num("per_page", 20), page = r.page();
        int end = Math.max(0, all.size() - (page - 1) * perPage);
        return ok(o("current_page", page, "num_pages", Math.max(1, (all.size() + perPage - 1) / perPage), "total_result", all.size(),
                "data", array(all.subList(Math.max(0, end - perPage), end).stream().map(m -> messageItem(r, m)).collect(Collectors.toList()))));
    }

    static Object send(Http r) throws Exception {
        JSONObject me = r.user(), friend = friend(r, "recipient_id");
        String text = r.param("message").trim();
        if (text.isEmpty()) {
            throw fail(400, "Type a message");
        }
        if (r.db.first("blocks", "user", id(friend), "key", id(me)) != null || r.db.first("blocks", "user", id(me), "key", id(friend)) != null) {
            throw fail(400, "You can't send messages to " + friend.optString("name"));
        }
        JSONObject m = r.db.insert("messages", o("sender", id(me), "recipient", id(friend), "message", text, "created", System.currentTimeMillis()));
        JSONObject item = messageItem(r, m);
        String event = "data: " + o("default", text, "message", item.getJSONObject("Message")) + "\n\n";
        List<OutputStream> subscribers = r.db.channels.getOrDefault(id(me) + "-" + id(friend), new ArrayList<>());
        subscribers.removeIf(os -> {
            try {
                os.write(event.getBytes(StandardCharsets.UTF_8));
                os.flush();
                return false;
            } catch (Exception e) {
                return true;
            }
        });
        return ok(item);
    }

    static Object block(Http r, boolean block) throws Exception {
        JSONObject me = r.user(), friend = friend(r, "recipient_key");
        boolean blocked = r.db.first("blocks", "user", id(me), "key", id(friend)) != null;
        if (block == blocked) {
            throw fail(400, block ? "You already blocked " + friend.optString("name") : "You didn't block " + friend.optString("name"));
        }
        if (block) {
            r.db.insert("blocks", o("user", id(me), "key", id(friend)));
        } else {
            r.db.delete("blocks", "user", id(me), "key", id(friend));
        }
        return ok(block);
    }

    static Object report(Http r) throws Exception {
        JSONObject me = r.user(), friend = friend(r, "recipient_key");
        if (reported(r, me, friend)) {
            throw fail(400, "You already reported " + friend.optString("name"));
        }
        r.db.insert("reports", o("user", id(me), "type", "users", "key", id(friend), "reason", "Message", "created", System.currentTimeMillis()));
        return ok(true);
    }

    /** Keeps the response open and writes each message sent on the channel as an event. */
    static Object subscribe(Http r) throws Exception {
        String channel = r.param("events");
        if (!channel.matches("\\d+-\\d+")) {
            throw fail(400, "events={sender id}-{recipient id}");
        }
        r.exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        r.exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        r.exchange.sendResponseHeaders(200, 0);
        OutputStream os = r.exchange.getResponseBody();
        os.write(": subscribed\n\n".getBytes(StandardCharsets.UTF_8));
        os.flush();
        r.db.channels.computeIfAbsent(channel, k -> new ArrayList<>()).add(os);
        return null;
    }
}
