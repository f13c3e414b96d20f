/*
 * Gathers a book and its optional parts (statistics, publisher, store, the user's copy, queue
 * place, pricing, discount, authors and libraries) from one JSON reply. It passes them between
 * components as a Parcelable. parse reads the required "Book" first and then each optional part.
 * writeToParcel and the Parcel constructor use one fixed order. inEditMode is list state kept here
 * and carried through the parcel but never read from JSON.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;

/**
 * A book with everything around it. JSON: {"Book":{Book}, "Statistic":{Statistic},
 * "Publisher":{Publisher}, "Store":{}, "Item":{Item}, "Queue":{Queue}, "Authors":[{Author}],
 * "Libraries":[{ELibrary}], "Pricing":{Pricing}, "DiscountPromotion":{DiscountPromotion},
 * "is_dls_book":false}. Only "Book" is required; a missing part stays null.
 */
public class BookItem implements Parcelable {

    public static final String BOOK = "book";
    public static final String STORE = "store";
    public static final String STATISTIC = "statistic";
    public static final String PUBLISHER = "publisher";
    public static final String ITEM = "item";

    Book book;
    Statistic statistic;
    Publisher publisher;
    Store store;
    Item item;
    Queue queue;
    Pricing pricing;
    DiscountPromotion discountPromotion;
    ArrayList<Author> authors;
    ArrayList<ELibrary> libraries;
    /**
     * inEditMode is never set by parse, so a freshly parsed item starts with it false.
     */
    boolean dlsBook, inEditMode;

    public BookItem() {
    }

    /**
     * getJSONObject throws JSONException when "Book" is missing or not an object, so the whole
     * parse fails. Every other part uses an opt getter and stays null instead.
     */
    public static BookItem parse(JSONObject json) throws JSONException {
        BookItem b = new BookItem();
        b.book = Book.parse(json.getJSONObject("Book"));
        JSONObject o = json.optJSONObject("Statistic");
        if (o != null) {
            b.statistic = Statistic.parse(o);
        }
        o = json.optJSONObject("Publisher");
        if (o != null) {
            b.publisher = Publisher.parse(o);
        }
        // Only the presence of "Store" is checked; its contents are ignored and an empty Store
        // marks that it exists.
        if (json.optJSONObject("Store") != null) {
            b.store = new Store();
        }
        o = json.optJSONObject("Item");
        if (o != null) {
            b.item = Item.parse(o);
        }
        o = json.optJSONObject("Queue");
        if (o != null) {
            b.queue = Queue.parse(o);
        }
        o = json.optJSONObject("Pricing");
        if (o != null) {
            b.pricing = Pricing.parse(o);
        }
        o = json.optJSONObject("DiscountPromotion");
        if (o != null) {
            b.discountPromotion = DiscountPromotion.parse(o);
        }
        // authors stays null when "Authors" is absent but becomes an empty list for []; callers
        // must handle both. A non-object element throws and aborts the parse.
        JSONArray a = json.optJSONArray("Authors");
        if (a != null) {
            b.authors = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                b.authors.add(Author.parse(a.getJSONObject(i)));
            }
        }
        a = json.optJSONArray("Libraries");
        if (a != null) {
            b.libraries = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                b.libraries.add(ELibrary.Parse(a.getJSONObject(i)));
            }
        }
        // A missing "is_dls_book" reads as false.
        b.dlsBook = json.optBoolean("is_dls_book");
        return b;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Statistic getStatistic() {
        return statistic;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Queue getQueue() {
        return queue;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public DiscountPromotion getDiscountPromotion() {
        return discountPromotion;
    }

    public ArrayList<Author> getAuthors() {
        return authors;
    }

    public ArrayList<ELibrary> getLibraries() {
        return libraries;
    }

    public boolean isDLSBook() {
        return dlsBook;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    /**
     * One class loader serves every nested readParcelable; the reads follow writeToParcel's order
     * exactly.
     */
    protected BookItem(Parcel in) {
        ClassLoader cl = BookItem.class.getClassLoader();
        // A null part written by writeParcelable reads back as null, keeping the parsed "missing
        // part" state.
        book = in.readParcelable(cl);
        statistic = in.readParcelable(cl);
        publisher = in.readParcelable(cl);
        store = in.readParcelable(cl);
        item = in.readParcelable(cl);
        queue = in.readParcelable(cl);
        pricing = in.readParcelable(cl);
        discountPromotion = in.readParcelable(cl);
        // writeTypedList on a null list is read back by createTypedArrayList as null, so null and
        // empty lists survive the parcel distinctly.
        authors = in.createTypedArrayList(Author.CREATOR);
        libraries = in.createTypedArrayList(ELibrary.CREATOR);
        dlsBook = in.readInt() == 1;
        inEditMode = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(book, flags);
        dest.writeParcelable(statistic, flags);
        dest.writeParcelable(publisher, flags);
        dest.writeParcelable(store, flags);
        dest.writeParcelable(item, flags);
        dest.writeParcelable(queue, flags);
        dest.writeParcelable(pricing, flags);
        dest.writeParcelable(discountPromotion, flags);
        dest.writeTypedList(authors);
        dest.writeTypedList(libraries);
        // Booleans are written as 1 or 0 because the Parcel constructor tests == 1.
        dest.writeInt(dlsBook ? 1 : 0);
        dest.writeInt(inEditMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookItem> CREATOR = new Creator<BookItem>() {
        public BookItem createFromParcel(Parcel in) {
            return new BookItem(in);
        }

        public BookItem[] newArray(int size) {
            return new BookItem[size];
        }
    };
}
