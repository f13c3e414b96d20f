package stub.server;

import static stub.server.Http.id;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.server.Media.Box;

/**
 * Small valid book files made from a book's data: the chapters of a PDF or EPUB (EPUB 2 with an
 * NCX), an MP3 of silent frames, and an MP4 holding one H.264 frame (a baseline stream of I_PCM
 * macroblocks, so no encoder is needed).
 */
class Formats {

    static String[] chapters(JSONObject book) {
        String[] titles = new String[Math.max(1, book.optInt("pages"))];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Bab " + (i + 1);
        }
        return titles;
    }

    static String text(JSONObject book) {
        return book.optString("description").replaceAll("<[^>]+>", "");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, byte[]> epub(Db db, JSONObject book) {
        String title = esc(book.optString("title")), uid = "urn:ilibrary:book:" + id(book);
        String[] chapters = chapters(book);
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        Map<String, String> files = new LinkedHashMap<>();
        files.put("mimetype", "application/epub+zip");
        files.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        for (int i = 1; i <= chapters.length; i++) {
            manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>").append(chapters[i - 1])
                    .append("</text></navLabel><content src=\"c").append(i).append(".xhtml\"/></navPoint>");
            files.put("OEBPS/c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + title + "</title></head><body><h1>" + chapters[i - 1] + "</h1><p>" + esc(text(book)) + "</p><p>" + title + "</p></body></html>");
        }
        files.put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>"
                + esc(BookRoutes.authorNames(db, book)) + "</dc:creator><dc:language>id</dc:language><dc:identifier id=\"uid\">" + uid
                + "</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
        files.put("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                + "<head><meta name=\"dtb:uid\" content=\"" + uid + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        Map<String, byte[]> out = new LinkedHashMap<>();
        files.forEach((name, content) -> out.put(name, content.getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    /** About a second of silence: MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono. */
    static byte[] mp3() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        for (int i = 0; i < 40; i++) {
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    /** Bits of an H.264 NAL unit (u(n), ue(v), se(v)). */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits u(int bits, long v) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (v >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        /** The NAL unit: header byte, then the RBSP with its stop bit and emulation prevention. */
        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    /** Two seconds of one 64x64 picture. */
    static byte[] mp4() throws Exception {
        byte[] sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(3).ue(3).u(4, 0b1100).nal(0x67);
        byte[] pps = new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0).nal(0x68);
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(2, 0).ue(0);
        for (int mb = 0; mb < 16; mb++) {
            slice.ue(25).align();
            for (int i = 0; i < 384; i++) {
                slice.u(8, i < 256 ? 0x60 : i < 320 ? 0x98 : 0x70);
            }
        }
        byte[] idr = slice.nal(0x65);
        byte[] sample = new Box().i32(idr.length).raw(idr).bytes();
        byte[] ftyp = new Box().text("isom").i32(512).text("isomiso2avc1mp41").box("ftyp");
        int offset = ftyp.length + moov(sps, pps, sample.length, 0).length + 8;
        return new Box().raw(ftyp).raw(moov(sps, pps, sample.length, offset)).raw(new Box().raw(sample).box("mdat")).bytes();
    }

    static byte[] moov(byte[] sps, byte[] pps, int size, int offset) throws Exception {
        Box matrix = new Box().i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
        byte[] mvhd = new Box().i32(0).i32(0).i32(0).i32(1000).i32(2000).i32(0x10000).u16(0x100).u16(0).i32(0).i32(0)
                .raw(matrix.bytes()).raw(new byte[24]).i32(2).box("mvhd");
        byte[] tkhd = new Box().i32(3).i32(0).i32(0).i32(1).i32(0).i32(2000).i32(0).i32(0).u16(0).u16(0).u16(0).u16(0)
                .raw(matrix.bytes()).i32(64 << 16).i32(64 << 16).box("tkhd");
        byte[] mdhd = new Box().i32(0).i32(0).i32(0).i32(1000).i32(2000).u16(0x55C4).u16(0).box("mdhd");
        byte[] hdlr = new Box().i32(0).i32(0).text("vide").i32(0).i32(0).i32(0).text("VideoHandler\0").box("hdlr");
        byte[] vmhd = new Box().i32(1).u16(0).u16(0).u16(0).u16(0).box("vmhd");
        byte[] dinf = new Box().raw(new Box().i32(0).i32(1).raw(new Box().i32(1).box("url ")).box("dref")).box("dinf");
        byte[] avcC = new Box().u8(1).u8(66).u8(0xC0).u8(10).u8(0xFF).u8(0xE1).u16(sps.length).raw(sps).u8(1).u16(pps.length).raw(pps).box("avcC");
        byte[] avc1 = new Box().raw(new byte[6]).u16(1).u16(0).u16(0).i32(0).i32(0).i32(0).u16(64).u16(64).i32(0x480000).i32(0x480000)
                .i32(0).u16(1).raw(new byte[32]).u16(0x18).u16(0xFFFF).raw(avcC).box("avc1");
        byte[] stbl = new Box()
                .raw(new Box().i32(0).i32(1).raw(avc1).box("stsd"))
                .raw(new Box().i32(0).i32(1).i32(1).i32(2000).box("stts"))
                .raw(new Box().i32(0).i32(1).i32(1).box("stss"))
                .raw(new Box().i32(0).i32(1).i32(1).i32(1).i32(1).box("stsc"))
                .raw(new Box().i32(0).i32(0).i32(1).i32(size).box("stsz"))
                .raw(new Box().i32(0).i32(1).i32(offset).box("stco")).box("stbl");
        byte[] minf = new Box().raw(vmhd).raw(dinf).raw(stbl).box("minf");
        byte[] mdia = new Box().raw(mdhd).raw(hdlr).raw(minf).box("mdia");
        return new Box().raw(mvhd).raw(new Box().raw(tkhd).raw(mdia).box("trak")).box("moov");
    }
}
