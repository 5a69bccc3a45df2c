package fenlerix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The headwords of the dictionary files the offline MIDlet ships, English in /ec/<letter>_ec.DIC
 * and Chinese in /ce/<n>_ce.DIC, in order across the files of one kind. A cursor stands on one
 * headword: lookup moves it, nextWord and previousWord step it along and give "" at the ends of
 * the data. Called from the event thread and from timer threads, so every public method is
 * synchronized.
 */
class Dictionary {
    /**
     * The key TextTreePanel files each kind's explanation under, by fenlerix_2.KIND_ value.
     */
    private static final String[] ENTRY_KEYS = {"简明英汉", "简明汉英"};
    /**
     * Line markers TextTreePanel knows; any other line of a dictionary file is plain text.
     */
    private static final String MARKERS = "+#%&*|><\\$";

    private final Hashtable files = new Hashtable();
    private int kind = -1;
    private int fileIndex;
    private byte[] file;
    private int position;

    public synchronized String lookup(String word, int kind) {
        int[] at = find(word, kind);
        if (at == null) {
            return null;
        }
        this.kind = kind;
        fileIndex = at[0];
        file = load(kind, at[0]);
        position = at[1];
        return current();
    }

    /**
     * The file index and word-list position of the first headword at or after word, or null when
     * there is none. The cursor stays where it is.
     */
    private int[] find(String word, int kind) {
        for (int i = 0; i < fileCount(kind); i++) {
            byte[] data = load(kind, i);
            if (data == null) {
                continue;
            }
            for (int pos = listStart(data); ; pos = nextEntry(data, pos)) {
                String head = new String(BinaryStrings.readUnicodeString(data, pos));
                if (head.length() == 0) {
                    break;
                }
                if (head.compareTo(word) >= 0) {
                    return new int[] {i, pos};
                }
            }
        }
        return null;
    }

    public synchronized String nextWord() {
        if (file == null) {
            return "";
        }
        int pos = nextEntry(file, position);
        if (BinaryStrings.readUnicodeString(file, pos).length > 0) {
            position = pos;
            return current();
        }
        for (int i = fileIndex + 1; i < fileCount(kind); i++) {
            byte[] data = load(kind, i);
            if (data != null) {
                fileIndex = i;
                file = data;
                position = listStart(data);
                return current();
            }
        }
        return "";
    }

    public synchronized String previousWord() {
        if (file == null) {
            return "";
        }
        if (position > listStart(file)) {
            char[] word = BinaryStrings.findString(file, position);
            position -= word.length * 2 + 6;
            return new String(word);
        }
        for (int i = fileIndex - 1; i >= 0; i--) {
            byte[] data = load(kind, i);
            if (data != null) {
                fileIndex = i;
                file = data;
                // the list ends with an empty word and its offset, 6 bytes
                int end = listStart(data) + BinaryStrings.readInt(data, 36, 4) - 6;
                char[] word = BinaryStrings.findString(data, end);
                position = end - word.length * 2 - 6;
                return new String(word);
            }
        }
        return "";
    }

    /**
     * The entry of a headword, its explanation under the key of its kind, or null when the
     * dictionary does not hold the word. The cursor stays where it is.
     */
    public synchronized WordEntry3 lookupEntry(String word, int kind) {
        int[] at = kind >= 0 && kind < ENTRY_KEYS.length ? find(word, kind) : null;
        if (at == null) {
            return null;
        }
        byte[] data = load(kind, at[0]);
        if (!word.equals(new String(BinaryStrings.readUnicodeString(data, at[1])))) {
            return null;
        }
        int textStart = nextEntry(data, at[1]) - 4;
        int offset = BinaryStrings.readInt(data, 40, 4) + BinaryStrings.readInt(data, textStart, 4);
        WordEntry3 entry = new WordEntry3();
        entry.setWord(word);
        entry.addEntry(ENTRY_KEYS[kind], markLines(new String(BinaryStrings.readUnicodeString(data, offset)), kind));
        return entry;
    }

    /**
     * Gives every line the marker TextTreePanel reads: a plain line of an English word is text
     * (+), a plain line of a Chinese word holds ;-separated translations (\ each), and synonym (>)
     * and antonym (<) lists become one line a word.
     */
    private static String markLines(String text, int kind) {
        StringBuffer marked = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            char marker = line.charAt(0);
            if (MARKERS.indexOf(marker) < 0) {
                if (kind == fenlerix_2.KIND_LATIN) {
                    marked.append('+').append(line).append('\n');
                    continue;
                }
                marker = '\\';
                line = marker + line;
            }
            if (marker == '>' || marker == '<' || marker == '\\') {
                appendItems(marked, marker, line.substring(1));
            } else {
                marked.append(line).append('\n');
            }
        }
        return marked.toString();
    }

    private static void appendItems(StringBuffer marked, char marker, String items) {
        int start = 0;
        while (start < items.length()) {
            int end = items.indexOf(';', start);
            if (end < 0) {
                end = items.length();
            }
            String item = items.substring(start, end).trim();
            if (item.length() > 0) {
                marked.append(marker).append(item).append('\n');
            }
            start = end + 1;
        }
    }

    private String current() {
        return new String(BinaryStrings.readUnicodeString(file, position));
    }

    private static int fileCount(int kind) {
        return kind == fenlerix_2.KIND_LATIN ? 26 : kind == fenlerix_2.KIND_HANZI ? 10 : 0;
    }

    private static int listStart(byte[] data) {
        return BinaryStrings.readInt(data, 32, 4);
    }

    private static int nextEntry(byte[] data, int pos) {
        return pos + BinaryStrings.readUnicodeString(data, pos).length * 2 + 2 + 4;
    }

    /**
     * The whole file, kept once read; null when the dictionary has no such file.
     */
    private byte[] load(int kind, int index) {
        String name = kind == fenlerix_2.KIND_LATIN
                ? "/ec/" + (char) ('a' + index) + "_ec.DIC"
                : "/ce/" + (index + 1) + "_ce.DIC";
        Object data = files.get(name);
        if (data == null) {
            data = read(name);
            files.put(name, data);
        }
        return data instanceof byte[] ? (byte[]) data : null;
    }

    private Object read(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return Boolean.FALSE;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
}
