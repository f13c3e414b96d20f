// Stand-in for the Pdfium Android binding (native, not served by any registry): opens, outlines and renders a PDF
// by handing on to PDFBox.
package org.benjinus.pdfium;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumSDK {
    private PDDocument document;
    private PDFRenderer renderer;

    public static class Meta {
        private final String title, author;

        Meta(String title, String author) {
            this.title = title;
            this.author = author;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }
    }

    /** Reads the whole file behind fd (which stays the caller's to close) and opens it with password. */
    public void newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] bytes = IOUtils.toByteArray(new FileInputStream(fd.getFileDescriptor()));
        document = Loader.loadPDF(bytes, password);
        renderer = new PDFRenderer(document);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    public Meta getDocumentMeta() {
        PDDocumentInformation info = document.getDocumentInformation();
        return new Meta(info.getTitle(), info.getAuthor());
    }

    /** Checks that pages fromIndex..toIndex exist; PDFBox loads a page when it is rendered. */
    public void openPage(int fromIndex, int toIndex) {
        document.getPage(fromIndex);
        document.getPage(toIndex);
    }

    /** Renders the page stretched to sizeX x sizeY on white, into bitmap at (startX, startY). */
    public void renderPageBitmap(Bitmap bitmap, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 boolean renderAnnot) throws IOException {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        float width = turned ? box.getHeight() : box.getWidth(), height = turned ? box.getWidth() : box.getHeight();
        BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, sizeX, sizeY);
            renderer.setAnnotationsFilter(annotation -> renderAnnot);
            renderer.renderPageToGraphics(pageIndex, g, sizeX / width, sizeY / height);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, sizeX, sizeY, null, 0, sizeX);
        bitmap.setPixels(pixels, 0, sizeX, startX, startY, sizeX, sizeY);
    }

    /** The outline's entries in reading order, nested entries after their parent. */
    public List<Bookmark> getTableOfContents() throws IOException {
        List<Bookmark> bookmarks = new ArrayList<>();
        if (document.getDocumentCatalog().getDocumentOutline() != null) {
            addBookmarks(document.getDocumentCatalog().getDocumentOutline(), bookmarks);
        }
        return bookmarks;
    }

    private void addBookmarks(PDOutlineNode node, List<Bookmark> bookmarks) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage page = item.findDestinationPage(document);
            bookmarks.add(new Bookmark(item.getTitle(), page == null ? -1 : document.getPages().indexOf(page)));
            addBookmarks(item, bookmarks);
        }
    }

    public void closeDocument() throws IOException {
        if (document != null) document.close();
    }
}
