/*
 * Static loader for packaged resources: it keeps the whole localized text file in memory and cuts
 * strings out of it by offset, and opens or reads other resources named by numeric id. load must
 * run first, because it creates the instance whose class serves every getResourceAsStream call,
 * reads the text file into data, reads its leading short string count and allocates stringOffsets.
 * loadOffsets then fills stringOffsets from a per-locale table in the same file, and getString or
 * getFormattedString use those offsets to slice and decode UTF-8 text. The remaining readers each
 * open, parse and close their own stream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Created by load and used only for its Class to locate resources.
     */
    private static ResourceLoader instance = null;
    private static int[] offsets = null;
    private static int[] stringOffsets = null;
    private static DataInputStream dataStream = null;
    private static DataInputStream indexStream = null;
    /**
     * Shifts the offset table read by loadOffsets by 7 bytes per unit.
     */
    public static short recordOffset = 0;
    /**
     * Length of the text file as reported by available(); marks the end of the last string.
     */
    private static int dataLength = 0;
    private static int stringCount = 0;
    private static String resourceName = "dialog.t";

    private ResourceLoader() {
    }

    public static void load() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        try {
            // The first pass copies the file into data, trimmed to the number of bytes returned by
            // one read into a 50 KB buffer.
            InputStream stream = instance.getClass().getResourceAsStream(resourceName);
            DataInputStream dataStream = new DataInputStream(stream);
            byte[] data = new byte[50 * 1024];
            int size = dataStream.read(data);
            ResourceLoader.data = new byte[size];
            System.arraycopy(data, 0, ResourceLoader.data, 0, size);
            dataStream.close();
            dataStream = null;
        } catch (Exception ex) {
            System.out.println("read datainputstream error:" + ex);
        }
        // A second stream reads only the two-byte string count at the start; offsets gets a fixed
        // 80 entries for openStream.
        try {
            offsets = new int[80];
            InputStream stream = instance.getClass().getResourceAsStream(resourceName);
            indexStream = new DataInputStream(stream);
            dataLength = stream.available();
            stringCount = indexStream.readShort();
            indexStream.close();
            ResourceLoader.indexStream = null;
            stringOffsets = new int[stringCount];
            // Setting 12 holds the locale saved by the last loadOffsets call, so that locale's
            // offsets are restored here.
            loadOffsets(SettingsStore.getSetting(12));
        } catch (Exception e) {
        }
    }

    /**
     * Reads the resource named by the decimal id, with .png appended when isExtra is true, into an
     * array sized by available(); returns null for id -1 or on any exception.
     */
    public static byte[] loadResource(int id, boolean isExtra) {
        byte[] data = null;
        if (id != -1) {
            try {
                InputStream inputStream = null;
                if (isExtra) {
                    inputStream = instance.getClass().getResourceAsStream(new StringBuffer().append("").append(id).append(".png").toString());
                } else {
                    inputStream = instance.getClass().getResourceAsStream(new StringBuffer().append("").append(id).toString());
                }
                DataInputStream dataStream = new DataInputStream(inputStream);
                int available = dataStream.available();
                data = new byte[available];
                dataStream.read(data);
                dataStream.close();
                dataStream = null;
                inputStream = null;
                System.gc();
                Thread.yield();
            } catch (Exception e) {
                System.out.println("ERROR: " + e);
            }
        }
        return data;
    }

    /**
     * Layout: row count x, column count y, then x rows of y bytes with one separator byte skipped
     * before every row after the first, stored row-major. Bytes 2,3,a,b,c,s,d,e,f yield
     * a,b,c,d,e,f. Returns null on IOException.
     */
    public static byte[] readByteGrid(String path) {
        byte[] z = null;
        DataInputStream dataStream = null;
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(path);
            dataStream = new DataInputStream(inputStream);
            byte x = dataStream.readByte();
            byte y = dataStream.readByte();
            z = new byte[x * y];
            for (int i = 0; i < x; i++) {
                if (i != 0) {
                    dataStream.readByte();
                }
                for (int j = 0; j < y; j++) {
                    z[(y * i) + j] = dataStream.readByte();
                }
            }
            dataStream.close();
            dataStream = null;
        } catch (IOException err) {
            dataStream = null;
            System.out.println("exception:" + err);
        }
        return z;
    }

    /**
     * Layout: a table count, then per table one skipped byte and an entry count, and per entry one
     * skipped byte followed by three kept bytes, so table i holds entries*3 bytes. Tables of 1 and
     * 2 entries yield arrays of 3 and 6 bytes.
     */
    public static byte[][] readColorTable(String path) {
        byte[][] colorTable = null;
        DataInputStream dataStream = null;
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(path);
            dataStream = new DataInputStream(inputStream);
            byte colors = dataStream.readByte();
            colorTable = new byte[colors][];
            int offset = 0;
            for (int i = 0; i < colors; i++) {
                dataStream.skip(1);
                byte entries = dataStream.readByte();
                colorTable[i] = new byte[entries * 3];
                for (int j = 0; j < entries; j++) {
                    dataStream.skip(1);
                    for (int k = 0; k < 3; k++) {
                        colorTable[i][(j * 3) + k] = dataStream.readByte();
                    }
                }
            }
            dataStream.close();
            dataStream = null;
        } catch (IOException err) {
            dataStream = null;
            System.out.println("exception:" + err);
        }
        return colorTable;
    }

    /**
     * Opens the resource named by the decimal id; ids with the top bit clear start at offsets[id],
     * while negative ids, which can't index the array, start at byte 0. Returns null for -1 or
     * when opening fails.
     */
    public static DataInputStream openStream(int id, String path) {
        DataInputStream dataStream = null;
        if (id != -1) {
            try {
                InputStream inputStream = instance.getClass().getResourceAsStream(new StringBuffer().append("").append(id).toString());
                dataStream = new DataInputStream(inputStream);
                if ((id & 0x80000000) == 0) {
                    dataStream.skipBytes(offsets[id]);
                }
            } catch (Exception ex) {
                System.out.println("ERROR");
            }
        }
        return dataStream;
    }

    public static DataInputStream openResource(String resourcePath) {
        DataInputStream d = null;
        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(resourcePath);
            d = new DataInputStream(inputStream);
        } catch (Exception ex) {
        }
        return d;
    }

    /**
     * Uses an absolute path, /id.png, unlike the relative names in loadResource; returns null for
     * -1 or when creation fails.
     */
    public static Image loadImage(int imageId) {
        Image image = null;
        if ((imageId != -1) && (image == null)) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(imageId).append(".png").toString());
            } catch (Exception e) {
                image = null;
                System.out.println(new StringBuffer().append("create image ").append(imageId).append(" error:").append(e.getMessage()).toString());
            }
        }
        return image;
    }

    /**
     * Closes and clears whichever static streams are still open; a failing close silently skips
     * the rest.
     */
    public static void closeStreams() {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }
            if (indexStream != null) {
                indexStream.close();
                indexStream = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the locale to setting 12, then skips the 2-byte count header, 508 bytes (127 four-byte
     * ints) per preceding locale and 7 bytes per recordOffset unit, and reads stringCount ints.
     * Locale 1 with recordOffset 0 skips 2 + 508 = 510 bytes. Needs load to have sized
     * stringOffsets first.
     */
    public static void loadOffsets(int locale) {
        try {
            SettingsStore.setSetting(12, locale);
            InputStream open = instance.getClass().getResourceAsStream(resourceName);
            indexStream = new DataInputStream(open);
            indexStream.skipBytes(((locale * 4) * 127) + (recordOffset * 7) + 2);
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = indexStream.readInt();
            }
            indexStream.close();
            indexStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first occurrence: replaceFirst("a%Ub%U", "%U", "7") gives "a7b%U", and
     * input without search comes back unchanged.
     */
    private static String replaceFirst(String input, String search, String replacement) {
        int index = input.indexOf(search);
        if (index < 0) {
            return input;
        }
        return new StringBuffer().append(input.substring(0, index)).append(replacement).append(input.substring(index + search.length())).toString();
    }

    public static synchronized String getString(int id) {
        return getFormattedString(id, null);
    }

    /**
     * Offsets index into data, the whole file, so a string runs from its own offset to the next
     * one, or to dataLength for the last id; offsets 600 and 612 give 12 bytes decoded as UTF-8.
     */
    public static synchronized String getFormattedString(int id, String[] params) {
        String text = null;
        if (id != -1) {
            try {
                if (text == null) {
                    byte[] buffer = null;
                    if (id + 1 < stringCount) {
                        buffer = new byte[stringOffsets[id + 1] - stringOffsets[id]];
                    } else {
                        buffer = new byte[dataLength - stringOffsets[id]];
                    }
                    System.arraycopy(data, stringOffsets[id], buffer, 0, buffer.length);
                    text = new String(buffer, "UTF-8");
                    buffer = null;
                }
                // One parameter fills the first %U; several fill %0U, %1U and so on, each only at
                // its first occurrence.
                if (params != null) {
                    if (params.length == 1) {
                        text = replaceFirst(text, "%U", params[0]);
                    } else {
                        for (int x = 0; x < params.length; x++) {
                            text = replaceFirst(text, new StringBuffer().append("%").append(x).append("U").toString(), params[x]);
                        }
                    }
                }
            } catch (IOException err) {
                System.out.println(new StringBuffer().append("read str error: ").append(err).toString());
            }
        }
        return text;
    }
    public static final byte TAG_0 = 0;
    public static final byte TAG_1 = 1;
    public static final byte TAG_2 = 2;
    public static final byte TAG_3 = 3;
    public static final byte TAG_4 = 4;
    public static final byte TAG_5 = 5;
    public static final byte TAG_6 = 6;
    public static final byte TAG_7 = 7;
    public static final byte TAG_8 = 8;
    public static final byte TAG_9 = 9;
    public static final byte TAG_10 = 10;
    public static final byte TAG_11 = 11;
    public static final byte TAG_12 = 12;
    public static final byte TAG_13 = 13;
    public static final byte TAG_14 = 14;
    public static final byte TAG_15 = 15;
    public static final byte TAG_16 = 16;
    public static final byte TAG_93 = 93;
    public static final byte TAG_92 = 92;
    public static final byte TAG_94 = 94;
    public static final byte TAG_99 = 99;
    public static final byte TAG_97 = 97;
    public static final byte TAG_98 = 98;
    public static final int CODE_95 = 95;
    public static final int CODE_96 = 96;
    // Popup text ids that SpriteKing.updateState maps to a portraitIndex; TEXT_GET_GOLD and
    // TEXT_SCORE take one value as %U.
    public static final int TEXT_NOTICE = 196;
    public static final int TEXT_GET_ITEM = 197;
    public static final int TEXT_GET_GOLD = 198;
    public static final int TEXT_GET_SKILL = 199;
    public static final int TEXT_ALERT = 200;
    public static final int TEXT_DANGER = 201;
    public static final int TEXT_TRAP = 202;
    public static final int TEXT_LOCKED = 203;
    public static final int TEXT_PLAIN = 204;
    public static final int TEXT_SCORE = 205;
    public static final int TEXT_STORY = 206;
    public static final int TEXT_TALK = 207;
    public static final int exitMessageId = 208;
    /**
     * The full text file read by load; getFormattedString copies slices out of it.
     */
    private static byte data[] = null;
}
