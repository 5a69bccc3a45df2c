/*
 * Holds one table row: a digit key and its '@'-terminated spellings.
 */
package app.pinyin;

public class PinyinEntry {
    public String key;
    public String codes;

    public PinyinEntry(String key, String codes) {
        this.key = key;
        this.codes = codes;

    }
}
