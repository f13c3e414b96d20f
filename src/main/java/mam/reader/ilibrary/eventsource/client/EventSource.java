package mam.reader.ilibrary.eventsource.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * A Server-Sent Events client. connect() reads the stream on the calling thread until close():
 * "event:" names the next event, "data:" lines make its data, and a blank line hands it to the
 * handler.
 */
public class EventSource {

    URI uri;
    EventSourceHandler handler;
    volatile HttpURLConnection connection;
    volatile boolean closed;

    public EventSource(URI uri, EventSourceHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    public void connect() {
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestProperty("Accept", "text/event-stream");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            handler.onConnect();

            String event = "message";
            StringBuilder data = null;
            String line;
            while (!closed && (line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    if (data != null) {
                        MessageEvent message = new MessageEvent();
                        message.data = data.toString();
                        handler.onMessage(event, message);
                    }
                    event = "message";
                    data = null;
                } else if (line.startsWith("event:")) {
                    event = value(line);
                } else if (line.startsWith("data:")) {
                    data = data == null ? new StringBuilder() : data.append('\n');
                    data.append(value(line));
                }
            }
        } catch (Exception e) {
            if (!closed) {
                handler.onError(e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String value(String line) {
        String value = line.substring(line.indexOf(':') + 1);
        return value.startsWith(" ") ? value.substring(1) : value;
    }

    /** Returns at once: a VM whose disconnect() waits for the blocked read ends it at the next line. */
    public void close() {
        closed = true;
        final HttpURLConnection c = connection;
        if (c != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    c.disconnect();
                }
            }).start();
        }
    }
}
