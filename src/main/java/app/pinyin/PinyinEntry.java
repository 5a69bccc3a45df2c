package app.pinyin;

/**
 * Holds a digit key and its '@'-terminated code list.
 */
public class PinyinEntry {
    public String syllable;
    public String codes;

    public PinyinEntry(String syllable, String codes) {
        this.syllable = syllable;
        this.codes = codes;

    }
}
