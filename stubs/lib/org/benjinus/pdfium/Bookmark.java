// Stand-in for the Pdfium Android binding (native, not served by any registry): one entry of a document's outline.
package org.benjinus.pdfium;

public class Bookmark {
    private final String title;
    private final long pageIdx;

    public Bookmark(String title, long pageIdx) {
        this.title = title;
        this.pageIdx = pageIdx;
    }

    public String getTitle() {
        return title;
    }

    /** The zero-based page the entry points to, -1 when it points to none. */
    public long getPageIdx() {
        return pageIdx;
    }
}
