/*
 * Holds a book's metadata, built from the server's JSON by parse or rebuilt from a Parcel. The
 * fifteen fields are written and read in one fixed order. Setters exist only for id and extension;
 * every other value is fixed once parsed.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "title":"", "extension":"pdf", "authors":"A, B", "size":"2 MB", "pages":120,
 * "published_date":"2019-01-31", "isbn":"", "publisher_name":"", "description":"<p>html</p>",
 * "cover":"url", "cover_origin":"url", "price":0, "url_profile":"url", "available_copy":3}
 */
public class Book implements Parcelable {

    long id;
    String title, extension, authors, size, publishedDate, isbn, publisherName, description,
            cover, coverOrigin, urlProfile;
    int pages, availableCopy;
    long price;

    public Book() {
    }

    /**
     * Numeric fields fall back rather than fail: id and price use optLong, giving 0 when absent,
     * and pages and available copies go through Parse.getInt.
     */
    public static Book parse(JSONObject json) {
        Book b = new Book();
        b.id = json.optLong("id");
        b.title = Parse.getString(json, "title");
        b.extension = Parse.getString(json, "extension");
        b.authors = Parse.getString(json, "authors");
        b.size = Parse.getString(json, "size");
        b.pages = Parse.getInt(json, "pages");
        b.publishedDate = Parse.getString(json, "published_date");
        b.isbn = Parse.getString(json, "isbn");
        b.publisherName = Parse.getString(json, "publisher_name");
        // description and cover_origin use Parse.getNullableString, while the other text fields
        // use Parse.getString.
        b.description = Parse.getNullableString(json, "description");
        b.cover = Parse.getString(json, "cover");
        b.coverOrigin = Parse.getNullableString(json, "cover_origin");
        b.price = json.optLong("price");
        b.urlProfile = Parse.getString(json, "url_profile");
        b.availableCopy = Parse.getInt(json, "available_copy");
        return b;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getAuthors() {
        return authors;
    }

    public String getSize() {
        return size;
    }

    public int getPages() {
        return pages;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getDescription() {
        return description;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverOrigin() {
        return coverOrigin;
    }

    public long getPrice() {
        return price;
    }

    public String getUrlProfile() {
        return urlProfile;
    }

    public int getAvailableCopy() {
        return availableCopy;
    }

    /**
     * Reads the fields in exactly writeToParcel's order (long, four strings, int, six strings,
     * long, string, int). A change to one side shifts every later value on read.
     */
    protected Book(Parcel in) {
        id = in.readLong();
        title = in.readString();
        extension = in.readString();
        authors = in.readString();
        size = in.readString();
        pages = in.readInt();
        publishedDate = in.readString();
        isbn = in.readString();
        publisherName = in.readString();
        description = in.readString();
        cover = in.readString();
        coverOrigin = in.readString();
        price = in.readLong();
        urlProfile = in.readString();
        availableCopy = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(extension);
        dest.writeString(authors);
        dest.writeString(size);
        dest.writeInt(pages);
        dest.writeString(publishedDate);
        dest.writeString(isbn);
        dest.writeString(publisherName);
        dest.writeString(description);
        dest.writeString(cover);
        dest.writeString(coverOrigin);
        dest.writeLong(price);
        dest.writeString(urlProfile);
        dest.writeInt(availableCopy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
