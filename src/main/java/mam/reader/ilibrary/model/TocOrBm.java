package mam.reader.ilibrary.model;

import java.io.Serializable;

/**
 * A table-of-contents entry or a bookmark of a PDF: a page and its title.
 */
public class TocOrBm implements Serializable {

    int page;
    String title;

    public TocOrBm(int page, String title) {
        this.page = page;
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }
}
