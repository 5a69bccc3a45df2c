/*
 * Checks Dictionary against the shipped dictionary files: lookup finds the first headword at or
 * after a word, nextWord and previousWord cross from one file to the next and give "" at both
 * ends, and lookupEntry gives marked text without moving the cursor. One test also reads a fixed
 * byte array with DictDataLoader.readWcs.
 */
package fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Dictionary's order, ends and entries on the shipped dictionary files. */
public class DictionaryTest {

    /**
     * JUnit builds a new instance for each test, so no cursor carries over between tests.
     */
    private final Dictionary dictionary = new Dictionary();

    @Test
    public void lookupGivesTheFirstHeadwordAtOrAfterTheWord() {
        assertEquals("apple", dictionary.lookup("apple", fenlerix_2.KIND_LATIN));
        // "ab" is no headword, so the next one, "able", is given; "zebra" lies past the last
        // headword, and kind -1 has no files.
        assertEquals("able", dictionary.lookup("ab", fenlerix_2.KIND_LATIN));
        assertEquals("书", dictionary.lookup("中餐", fenlerix_2.KIND_HANZI));
        assertNull(dictionary.lookup("zebra", fenlerix_2.KIND_LATIN));
        assertNull(dictionary.lookup("apple", -1));
    }

    @Test
    public void stepsAcrossFilesAndStopsAtTheEndsOfTheData() {
        // "awake" and "away" end the a file and "bad" starts the b file, so stepping on and back
        // crosses between files.
        dictionary.lookup("awake", fenlerix_2.KIND_LATIN);
        assertEquals("away", dictionary.nextWord());
        assertEquals("bad", dictionary.nextWord());
        assertEquals("away", dictionary.previousWord());
        assertEquals("awake", dictionary.previousWord());

        dictionary.lookup("pear", fenlerix_2.KIND_LATIN);
        // Past "pear", nextWord keeps giving "" and leaves the cursor where it was, so
        // previousWord still gives "fruit".
        assertEquals("", dictionary.nextWord());
        assertEquals("", dictionary.nextWord());
        assertEquals("fruit", dictionary.previousWord());

        dictionary.lookup("able", fenlerix_2.KIND_LATIN);
        assertEquals("a", dictionary.previousWord());
        assertEquals("", dictionary.previousWord());
        assertEquals("able", dictionary.nextWord());

        dictionary.lookup("大", fenlerix_2.KIND_HANZI);
        assertEquals("你好", dictionary.previousWord());
        assertEquals("你", dictionary.previousWord());
        assertEquals("你好", dictionary.nextWord());
        assertEquals("大", dictionary.nextWord());
    }

    @Test
    public void entriesMarkEveryLineForTheTreeAndKeepTheCursor() {
        // The cursor set on "bad" survives lookupEntry, so nextWord gives "bag".
        dictionary.lookup("bad", fenlerix_2.KIND_LATIN);
        WordEntry3 apple = dictionary.lookupEntry("apple", fenlerix_2.KIND_LATIN);
        assertEquals("apple", apple.getWord());
        assertEquals("简明英汉", apple.getKey(0));
        assertEquals("&5Apl\n+n. the round fruit of a tree\n*a round fruit with red or green skin\n|苹果\n>fruit\n>pear\n",
                apple.getValue(0));
        WordEntry3 china = dictionary.lookupEntry("中国", fenlerix_2.KIND_HANZI);
        assertEquals("简明汉英", china.getKey(0));
        assertEquals("\\China\n", china.getValue(0));
        assertNull(dictionary.lookupEntry("apples", fenlerix_2.KIND_LATIN));
        assertEquals("bag", dictionary.nextWord());
    }

    @Test
    public void voiceIndexWordsAreUnsignedLittleEndianCharacters() {
        byte[] bytes = {(byte) 0xF9, (byte) 0x82, (byte) 0x9C, 0x67, 0, 0};
        assertEquals("苹果", DictDataLoader.readWcs(new DataInputStream(new ByteArrayInputStream(bytes))));
    }
}
