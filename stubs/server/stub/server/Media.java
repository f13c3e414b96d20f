package stub.server;

import static stub.server.Http.id;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mam.reader.ilibrary.util.Sha512;

/**
 * Files made from the data: images (/images/{kind}/{id}.png) and book files (/files/{item key}/{name}),
 * packed and encrypted as the DRM scheme says (notes/DRM.md): the encryption side of
 * Sha512.decrypt and AESCrypt.decryptPass, zip4j standard encryption, PDF user passwords.
 */
class Media {

    static final Map<String, String> IMAGE_TABLES = Map.of("cover", "books", "logo", "libraries", "avatar", "users",
            "author", "authors", "badge", "badges", "venue", "venues", "catalog", "catalog");

    static void register(StubServer s) {
        for (int port : new int[]{StubServer.API_PORT, StubServer.OPAC_PORT}) {
            s.on(port, "GET", "/images/*", Media::image);
            s.on(port, "GET", "/files/*", Media::file);
        }
    }

    static String imageUrl(Http r, String kind, long id) {
        return r.base() + "images/" + kind + "/" + id + ".png";
    }

    static Object image(Http r) throws Exception {
        String[] p = r.path.split("/");
        String table = p.length == 4 ? IMAGE_TABLES.get(p[2]) : null;
        long id = p.length == 4 ? Long.parseLong(p[3].replace(".png", "")) : 0;
        if (table == null || r.db.byId(table, id) == null) {
            return new Http.Body(404, "text/plain", new byte[0]);
        }
        byte[] uploaded = r.db.files.get(p[2] + "/" + id);
        return new Http.Body(200, "image/png", uploaded != null ? uploaded : png(48, 64, (p[2] + id).hashCode() * 0x9E3779B9 | 0x404040));
    }

    /** A PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new Box().i32(w).i32(h).u8(8).u8(2).u8(0).u8(0).u8(0).bytes());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(new Box().i32(data.length).text(type).raw(data).i32((int) crc.getValue()).bytes());
    }

    static Object file(Http r) throws Exception {
        String[] p = r.path.split("/");
        JSONObject item = p.length == 4 ? r.db.first("items", "key", p[2]) : null;
        if (item == null || !BookRoutes.active(item)) {
            return new Http.Body(404, "text/plain", new byte[0]);
        }
        return new Http.Body(200, "application/octet-stream", bookFile(r.db, r.db.byId("books", item.optLong("book"))));
    }

    // ---- DRM (notes/DRM.md) ----

    static boolean plainPdf(JSONObject book) {
        return !book.optBoolean("zip", true);
    }

    /** What has_book hands out as "pass" to this user. */
    static String pass(Db db, JSONObject book, long userId, long libraryId) throws Exception {
        String p = db.bookPassword(id(book));
        switch (book.optInt("security_version")) {
            case 4:
                byte[] d = digest("SHA-256", userId + ":" + id(book) + ":" + libraryId);
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(d, 0, 16, "AES"), new IvParameterSpec(d, 16, 16));
                return Base64.getEncoder().encodeToString(c.doFinal(p.getBytes(StandardCharsets.UTF_8)));
            case 3:
                byte[] data = p.getBytes(StandardCharsets.UTF_8);
                byte[] key = digest("SHA-512", userId + ":" + id(book));
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= key[i % key.length];
                }
                return Base64.getEncoder().encodeToString(data);
            default:
                return plainPdf(book) ? "" : p;
        }
    }

    static String zipPassword(JSONObject book, String p) {
        int v = book.optInt("security_version");
        String sha1 = Sha512.encrypt("SHA-1", p);
        if (v == 4) {
            return sha1;
        } else if (v == 3) {
            return sha1.substring(5, 33);
        }
        return book.optString("extension").equals("pdf") || v == 1 ? sha1 : Sha512.encrypt("SHA-256", p);
    }

    static String pdfPassword(JSONObject book, String p) {
        String sha256 = Sha512.encrypt("SHA-256", p);
        switch (book.optInt("security_version")) {
            case 3:
                return sha256.substring(3, 57);
            case 1:
                return Sha512.encrypt("SHA-1", p);
            default:
                return sha256;
        }
    }

    static byte[] digest(String alg, String text) throws Exception {
        return MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The book's file as "out" serves it (the same for every user: only "pass" is per user). */
    static byte[] bookFile(Db db, JSONObject book) throws Exception {
        byte[] made = db.files.get("book/" + id(book));
        if (made != null) {
            return made;
        }
        String p = db.bookPassword(id(book));
        String name = "book-" + id(book);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (book.optString("extension")) {
            case "pdf":
                entries.put(name + ".pdf", pdf(db, book, plainPdf(book) ? null : pdfPassword(book, p)));
                break;
            case "epub":
                entries.putAll(Formats.epub(db, book));
                break;
            case "mp3":
                entries.put(name + ".mp3", Formats.mp3());
                break;
            default:
                entries.put(name + ".mp4", Formats.mp4());
        }
        made = plainPdf(book) ? entries.values().iterator().next() : zip(entries, zipPassword(book, p));
        db.files.put("book/" + id(book), made);
        return made;
    }

    static byte[] zip(Map<String, byte[]> entries, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
            p.setSourceExternalStream(true);
            p.setFileNameInZip(e.getKey());
            zip.putNextEntry(null, p);
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.finish();
        zip.close();
        return out.toByteArray();
    }

    /** A few pages of text with an outline; userPassword null leaves it unencrypted. */
    static byte[] pdf(Db db, JSONObject book, String userPassword) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            String[] lines = Formats.chapters(book);
            for (int i = 0; i < lines.length; i++) {
                PDPage page = new PDPage(PDRectangle.A6);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 10);
                    cs.newLineAtOffset(20, 360);
                    for (String line : new String[]{book.optString("title"), lines[i], Formats.text(book),
                            "Halaman " + (i + 1) + " dari " + lines.length}) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -20);
                    }
                    cs.endText();
                }
                PDOutlineItem entry = new PDOutlineItem();
                entry.setTitle(lines[i]);
                entry.setDestination(page);
                outline.addLast(entry);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(userPassword + "-owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Big-endian bytes, for PNG chunks and MP4 boxes. */
    static class Box {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Box u8(int v) throws Exception {
            out.writeByte(v);
            return this;
        }

        Box u16(int v) throws Exception {
            out.writeShort(v);
            return this;
        }

        Box i32(int v) throws Exception {
            out.writeInt(v);
            return this;
        }

        Box text(String s) throws Exception {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            return this;
        }

        Box raw(byte[] b) throws Exception {
            out.write(b);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }

        /** This content as an MP4 box of the given type. */
        byte[] box(String type) throws Exception {
            return new Box().i32(bytes.size() + 8).text(type).raw(bytes()).bytes();
        }
    }
}
