// SKELETON: to be written by the issue on messaging and profile (issue 10)
package mam.reader.ilibrary.eventsource.client;

public interface EventSourceHandler {
    void onConnect() throws Exception;

    void onMessage(String event, MessageEvent message) throws Exception;

    void onError(Throwable t);
}
