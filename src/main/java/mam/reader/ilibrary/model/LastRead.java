package mam.reader.ilibrary.model;

/**
 * The last page read of a PDF book (stored locally, no JSON).
 */
public class LastRead {

    long bookId;
    Integer page;

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}
