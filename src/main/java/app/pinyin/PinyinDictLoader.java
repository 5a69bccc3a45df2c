/*
 * Reads a UTF-8 classpath resource of key:value lines into a Hashtable of strings. loadTable drops
 * the first character of the stream, then scans one character at a time, filling the key buffer
 * until a colon and the value buffer after it; a carriage return ends the line and stores the
 * pair. Any exception is printed, and the table built up to that point is returned.
 */
package app.pinyin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PinyinDictLoader {

    public Hashtable loadTable(String resource) {
        Hashtable pinyin2hanzi = new Hashtable();
        try {

            InputStream is = getClass().getResourceAsStream(resource);
            StringBuffer key = new StringBuffer();
            StringBuffer value = new StringBuffer();

            // skip the leading character
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            inputStream.read();

            int index = 0;
            boolean inKey = true;
            while ((index = inputStream.read()) != -1) {
                char chr = (char) index;
                // Every colon switches to the value side and is itself dropped.
                if (chr == ':') {
                    inKey = false;
                } else if (chr == '\r') {
                    // The character right after a carriage return is read and thrown away, so the
                    // LF of a CRLF line end never reaches either buffer.
                    index = inputStream.read();

                    inKey = true;
                    if (key.length() == 0) {
                        continue;
                    }
                    // Hashtable.put replaces an earlier value, so a key that appears on several
                    // lines keeps the value from the last one.
                    pinyin2hanzi.put(key.toString(), value.toString());

                    key = new StringBuffer();
                    value = new StringBuffer();
                } else {
                    if (inKey) {
                        key.append(chr);
                    } else {
                        value.append(chr);
                    }
                }
            }
            // A last line with no carriage return after it is still stored here.
            if (key.length() > 0)
                pinyin2hanzi.put(key.toString(), value.toString());
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinyin2hanzi;
    }

}
