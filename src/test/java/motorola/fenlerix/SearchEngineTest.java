/*
 * Calls SearchEngine directly on the bundled dictionary files. find picks the file for a word and
 * language (0 English, 1 Chinese), opens it and looks the word up, leaving the engine in a field
 * for later calls; explanation reads the current entry's text up to its first NUL, and page fills
 * ReadInfo slots with neighbouring words from an index in a direction (1 forward, 0 back).
 * getString is null on an exact match and gives the nearest word otherwise.
 */
package motorola.fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SearchEngine's rules on the shipped dictionary files. */
public class SearchEngineTest {

    private SearchEngine engine;

    private long find(String word, int lang) {
        engine = new SearchEngine(SearchEngine.mappingDict(word, lang));
        assertEquals(SearchEngine.EDictNoError, engine.Open(true));
        return engine.GetIndexByStr(word, lang);
    }

    private String explanation() {
        String text = new String(engine.GetExplainByIndex());
        return text.substring(0, text.indexOf(0));
    }

    private static ReadInfo[] infos(int n) {
        ReadInfo[] infos = new ReadInfo[n];
        for (int i = 0; i < n; i++) {
            infos[i] = new ReadInfo();
        }
        return infos;
    }

    private String[] page(long index, ReadInfo[] infos, int direction) {
        // The returned count can exceed the slots, as the 12 for 11 slots below shows, so only
        // min(n, slots) words are read.
        int n = (int) engine.GetCloseIdxByIndex(index, infos.length, infos, direction);
        String[] words = new String[Math.min(n, infos.length)];
        for (int i = 0; i < words.length; i++) {
            words[i] = infos[i].word;
        }
        return words;
    }

    @Test
    public void dictionaryFileFollowsTheWord() {
        // English files follow the first letter; Chinese ones are chosen by the character.
        assertEquals("/ec/a_ec.DIC", SearchEngine.mappingDict("apple", 0));
        assertEquals("/ce/1_ce.DIC", SearchEngine.mappingDict("中国", 1));
        assertEquals("/ce/4_ce.DIC", SearchEngine.mappingDict("好", 1));
        assertEquals("/ce/7_ce.DIC", SearchEngine.mappingDict("水", 1));
    }

    @Test
    public void exactEnglishWord() {
        assertTrue(find("apple", 0) > 0);
        assertNull(engine.getString());
        // English explanations start with & and the phonetic on their own line.
        assertTrue(explanation().startsWith("&5Apl\nn. the round fruit"));
    }

    @Test
    public void inexactEnglishWordGivesTheNearestWord() {
        assertTrue(find("abc", 0) > 0);
        assertEquals("able", engine.getString());
        assertTrue(explanation().startsWith("&5eibl\nadj. having the power"));
    }

    @Test
    public void wordPastTheLastOfItsBlockGivesThatWordAndItsExplanation() {
        long index = find("abz", 0);
        assertEquals("above", engine.getString());
        assertTrue(explanation().startsWith("&E5bAv\nprep. higher than"));
        // Paging forward from that index starts at above too.
        assertEquals("above", page(index, infos(3), 1)[0]);
    }

    @Test
    public void missingFileOrIndexIsNotImported() {
        assertEquals(SearchEngine.EDictNotFound, new SearchEngine(SearchEngine.mappingDict("zebra", 0)).Open(true));
        // A missing file fails Open with EDictNotFound; an open file without an index for the word
        // gives EDictNotIndex from the lookup.
        assertEquals(SearchEngine.EDictNotIndex, find("azz", 0));
    }

    @Test
    public void exactChineseWordBesideALongerOne() {
        assertTrue(find("中国", 1) > 0);
        assertNull(engine.getString());
        assertEquals("China", explanation());
    }

    @Test
    public void chineseWordAloneInTheLastBlock() {
        assertTrue(find("你好", 1) > 0);
        assertNull(engine.getString());
        assertEquals("hello", explanation());
    }

    @Test
    public void chineseWordBetweenTwoPrefixesGivesTheNextWord() {
        assertTrue(find("中餐", 1) > 0);
        // Between two prefixes the next word, 书, is returned with its explanation.
        assertEquals("书", engine.getString());
        assertEquals("book;letter", explanation());
    }

    @Test
    public void listPagesForwardToTheEndAndBackToTheStart() {
        long start = find("a", 0);
        ReadInfo[] infos = infos(11);
        // infos is reused, so each page starts from the wordListOffset of the previous page's slot
        // 10 and repeats that word: slot 10 of the a page is again, which opens the next page,
        // then always, then a last page of eight words ending at away.
        assertEquals("a", page(start, infos, 1)[0]);
        assertEquals("again", page(infos[10].wordListOffset, infos, 1)[0]);
        assertEquals("always", page(infos[10].wordListOffset, infos, 1)[0]);
        String[] last = page(infos[10].wordListOffset, infos, 1);
        assertEquals(8, last.length);
        assertEquals("arrive", last[0]);
        assertEquals("away", last[7]);
        assertEquals(256, infos[7].dataLength);
        // Paging from slot 8's offset, which the eight-word page did not refill, yields no words.
        assertEquals(0, page(infos[8].wordListOffset, infos(11), 1).length);

        // Paging back from the first word of the last page gives also, then afraid through along.
        assertEquals("also", page(infos[0].wordListOffset, infos, 0)[0]);
        String[] back = page(infos[0].wordListOffset, infos, 0);
        assertEquals("afraid", back[0]);
        assertEquals("along", back[10]);
        // An entry's text can also be read by its offset and length, and it ends with a NUL.
        String text = new String(engine.GetExplainByIndex(infos[0].dataOffset, infos[0].dataLength));
        assertEquals("&E5freid\nadj. feeling fear\n|害怕的\n>scared\0", text);
        // Back from afraid reaches the start: 12 is returned for 11 slots, and slot 0 holds a.
        assertEquals(12, engine.GetCloseIdxByIndex(infos[0].wordListOffset, 11, infos, 0));
        assertEquals("a", infos[0].word);
    }

    @Test
    public void pageBackAtTheStartOfAFileOfExactlyOnePage() {
        long start = find("bad", 0);
        ReadInfo[] infos = infos(6);
        // Paging back from the start of the b file, six words long, fills all six slots.
        assertEquals(6, engine.GetCloseIdxByIndex(start, 6, infos, 0));
        assertEquals("book", infos[5].word);
        assertEquals(256, infos[5].dataLength);
    }
}
