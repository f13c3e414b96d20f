package mam.reader.ilibrary.eventsource.client;

public class MessageEvent {

    public String data;
}
