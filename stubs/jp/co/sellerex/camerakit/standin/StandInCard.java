// Stands in for the camera device: a plain stand-in so the library's code can run in tests; it is
// not the camera's real firmware.
package jp.co.sellerex.camerakit.standin;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in camera's memory card: directories and files by full path, e.g. /DCIM/100STAND/P1010001.JPG. */
final class StandInCard {

    static final String DCIM = "/DCIM";
    private static final Pattern NUMBER = Pattern.compile("(\\d{4})\\.\\w+$");

    /** A directory (data null) or a file with its flags. */
    static final class Entry {
        final byte[] data;
        final long time;
        boolean protect;
        boolean gpsTag;

        Entry(byte[] data, long time) {
            this.data = data;
            this.time = time;
        }
    }

    private final TreeMap<String, Entry> entries = new TreeMap<>();

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Adds a file (or replaces it), creating its directories. */
    void add(String path, byte[] data, long time) {
        for (String dir = parent(path); !dir.equals("/") && !entries.containsKey(dir); dir = parent(dir)) {
            entries.put(dir, new Entry(null, time));
        }
        entries.put(path, new Entry(data, time));
    }

    Entry file(String path) {
        Entry entry = entries.get(path);
        return (entry != null && entry.data != null) ? entry : null;
    }

    void remove(String path) {
        entries.remove(path);
    }

    /** Erases every unprotected file; directories stay. */
    void eraseUnprotected() {
        entries.values().removeIf(entry -> entry.data != null && !entry.protect);
    }

    void format() {
        entries.clear();
    }

    List<String> files() {
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getValue().data != null) {
                files.add(entry.getKey());
            }
        }
        return files;
    }

    long used() {
        long used = 0;
        for (Entry entry : entries.values()) {
            used += (entry.data != null) ? entry.data.length : 0;
        }
        return used;
    }

    /**
     * The get_imglist body of a directory: "VER_100" then one CRLF line per entry; null when the
     * directory does not exist.
     */
    String list(String dir) {
        if (!dir.equals("/") && (!entries.containsKey(dir) || entries.get(dir).data != null)) {
            return null;
        }
        StringBuilder text = new StringBuilder("VER_100\r\n");
        for (String path : entries.keySet()) {
            if (parent(path).equals(dir)) {
                text.append(line(path));
            }
        }
        return text.toString();
    }

    /** dir,name,size,attribute,date,time: attribute 0x10 directory, 0x01 protected; FAT date and time. */
    String line(String path) {
        Entry entry = entries.get(path);
        int attribute = (entry.data == null) ? 0x10 : (entry.protect ? 0x01 : 0);
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.time), ZoneId.systemDefault());
        int date = ((t.getYear() - 1980) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
        int time = (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
        return String.format("%s,%s,%d,%d,%d,%d\r\n", parent(path), name(path),
                (entry.data == null) ? 0 : entry.data.length, attribute, date, time);
    }

    /**
     * The path without extension of the next new file: in the last directory of /DCIM (100STAND when
     * there is none), named P, month (1-9, A-C), day and the next four-digit number on the card.
     */
    String newBase(long time) {
        String dir = null;
        int number = 0;
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getValue().data == null && parent(entry.getKey()).equals(DCIM)) {
                dir = entry.getKey();
            }
            Matcher matcher = NUMBER.matcher(entry.getKey());
            if (entry.getValue().data != null && matcher.find()) {
                number = Math.max(number, Integer.parseInt(matcher.group(1)));
            }
        }
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        return String.format("%s/P%c%02d%04d", (dir != null) ? dir : DCIM + "/100STAND",
                "123456789ABC".charAt(t.getMonthValue() - 1), t.getDayOfMonth(), number + 1);
    }
}
