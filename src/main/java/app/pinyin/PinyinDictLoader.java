package app.pinyin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PinyinDictLoader {

    /**
     * Reads "key:value" lines from a UTF-8 resource into a table. On any exception, the entries
     * read so far are still returned.
     */
    public Hashtable loadTable(String resource) {
        Hashtable pinyin2hanzi = new Hashtable();
        try {

            InputStream is = getClass().getResourceAsStream(resource);
            StringBuffer sb1 = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();

            // skip the leading character
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            inputStream.read();

            int index = 0;
            boolean flag = true;
            while ((index = inputStream.read()) != -1) {
                char chr = (char) index;
                // 58 is ':'. Every colon switches to the value side and is itself dropped.
                if (chr == 58) {
                    flag = false;
                } else if (chr == '\r') {
                    // Drops the character after '\r' unread, so lines must end in \r\n.
                    index = inputStream.read();

                    flag = true;
                    if (sb1.length() == 0) {
                        continue;
                    }
                    pinyin2hanzi.put(sb1.toString(), sb2.toString());

                    sb1 = new StringBuffer();
                    sb2 = new StringBuffer();
                } else {
                    if (flag) {
                        sb1.append(chr);
                    } else {
                        sb2.append(chr);
                    }
                }
            }
            // Keeps a last line that has no closing \r.
            if (sb1.length() > 0)
                pinyin2hanzi.put(sb1.toString(), sb2.toString());
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinyin2hanzi;
    }

}
