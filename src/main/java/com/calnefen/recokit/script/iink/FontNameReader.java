/*
 * Loads a font file from the assets into memory and scans its table directory for the 'name'
 * table, then searches that table's records for the family name, name ID 1. A Windows or Unicode
 * platform record is returned at once, decoded as UTF-16BE. Otherwise the first family record from
 * another platform is decoded as ISO-8859-1. If there is no name table or no usable family record,
 * the result is null.
 */
package com.calnefen.recokit.script.iink;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the family name from the 'name' table of a TrueType/OpenType font file.
 */
public final class FontNameReader {

    private static final int NAME_ID_FAMILY = 1;

    private FontNameReader() {
    }

    /**
     * @return the font family name, or null when the file has none
     */
    public static String readFontName(AssetManager assetManager, String assetFile) throws IOException {
        byte[] data;
        InputStream in = assetManager.open(assetFile);
        try {
            DataInputStream din = new DataInputStream(in);
            // The buffer is sized from available() and filled by readFully, which throws
            // EOFException if fewer bytes arrive.
            data = new byte[in.available()];
            din.readFully(data);
        } finally {
            in.close();
        }
        return readFamilyName(data);
    }

    private static String readFamilyName(byte[] font) {
        // The table count is at byte 4 of the offset table, and 16-byte table records start at
        // byte 12, with the tag first and the table offset at +8.
        int numTables = u16(font, 4);
        for (int i = 0; i < numTables; i++) {
            // For example, the third record (i = 2) starts at 12 + 2 * 16 = 44.
            int record = 12 + i * 16;
            if (record + 16 > font.length) {
                return null;
            }
            String tag = new String(font, record, 4, Charset.forName("US-ASCII"));
            if (!"name".equals(tag)) {
                continue;
            }
            int table = (int) u32(font, record + 8);
            int count = u16(font, table + 2);
            int strings = table + u16(font, table + 4);
            String fallback = null;
            for (int j = 0; j < count; j++) {
                // Name records are 12 bytes each after a 6-byte header: platform at +0, name ID at
                // +6, length at +8 and string offset at +10, counted from the string storage.
                int r = table + 6 + j * 12;
                int platformId = u16(font, r);
                int nameId = u16(font, r + 6);
                int length = u16(font, r + 8);
                int offset = strings + u16(font, r + 10);
                // A record whose string would run past the end of the data is skipped.
                if (nameId != NAME_ID_FAMILY || offset + length > font.length) {
                    continue;
                }
                if (platformId == 3 || platformId == 0) {
                    // Windows and Unicode platform names are UTF-16BE.
                    return new String(font, offset, length, Charset.forName("UTF-16BE"));
                }
                if (fallback == null) {
                    fallback = new String(font, offset, length, Charset.forName("ISO-8859-1"));
                }
            }
            return fallback;
        }
        return null;
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static long u32(byte[] b, int at) {
        // Big-endian: the first pair of bytes is the high half. An offset of 2^31 or more turns
        // negative when cast to int.
        return ((long) u16(b, at) << 16) | u16(b, at + 2);
    }
}
