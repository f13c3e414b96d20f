/*
 * One catalogue search hit: id, link, title, material type, author, publisher, call number and
 * cover, each copied from its JSON key by parse. There are no setters, so changed data means
 * parsing a new instance. Unlike Copy, this class reads call_number with getString.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * A catalogue search result. JSON: {"id":1, "url":"url", "title":"", "material":"", "author":"",
 * "publisher":"", "call_number":"", "cover":"url"}
 */
public class Opac {

    int id;
    String url, title, material, author, publisher, callNumber, cover;

    public static Opac parse(JSONObject json) {
        Opac o = new Opac();
        o.id = Parse.getInt(json, "id");
        o.url = Parse.getString(json, "url");
        o.title = Parse.getString(json, "title");
        o.material = Parse.getString(json, "material");
        o.author = Parse.getString(json, "author");
        o.publisher = Parse.getString(json, "publisher");
        o.callNumber = Parse.getString(json, "call_number");
        o.cover = Parse.getString(json, "cover");
        return o;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getMaterial() {
        return material;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getCover() {
        return cover;
    }
}
