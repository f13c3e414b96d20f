// SKELETON: to be written by the issue on messaging and profile (issue 10)
package mam.reader.ilibrary.eventsource.client;

public class MessageEvent {

    public String data;
}
