// SKELETON: to be written by the issue on messaging and profile (issue 10)
package mam.reader.ilibrary.eventsource.client;

import java.net.URI;

public class EventSource {

    public EventSource(URI uri, EventSourceHandler handler) {
    }

    public void connect() {
    }

    public void close() {
    }
}
