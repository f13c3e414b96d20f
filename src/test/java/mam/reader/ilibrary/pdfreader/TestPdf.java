/*
 * Uses PDFBox to write a three-page A6 PDF into the test application's files directory and returns
 * its path. Each page gets an outline entry that points at it. A highlight annotation on the
 * second page and standard encryption are each added only when their argument is non-null. Every
 * call overwrites the same book.pdf.
 */
package mam.reader.ilibrary.pdfreader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** A three-page PDF with an outline entry per page ("Chapter 1".."Chapter 3"), for the reader tests. */
public class TestPdf {

    /**
     * A null password leaves the file unencrypted, and a null highlight adds no annotation.
     */
    public static String make(String password, String highlight) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 1; i <= 3; i++) {
                PDPage page = new PDPage(PDRectangle.A6);
                doc.addPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + i);
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            if (highlight != null) {
                PDAnnotationHighlight annotation = new PDAnnotationHighlight();
                annotation.setContents(highlight);
                // getPage counts from 0, so index 1 is the second page.
                doc.getPage(1).getAnnotations().add(annotation);
            }
            if (password != null) {
                // The user password opens the file. The owner password is that password with
                // "-owner" appended, so the two always differ. A new AccessPermission grants every
                // permission.
                doc.protect(new StandardProtectionPolicy(password + "-owner", password, new AccessPermission()));
            }
            // Saved inside the try, so the document is closed only after the file is written.
            doc.save(file);
        }
        return file.getPath();
    }
}
