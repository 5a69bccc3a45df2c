/*
 * Holds one ranked word with its explanation, set by the constructor.
 */
package fenlerix;

class WordEntry2 {
    public int rank;//名次
    public String word;//单词
    public String explanation;//解释

    WordEntry2(int rank, String word, String explanation) {
        this.rank = rank;
        this.word = word;
        this.explanation = explanation;
    }
}
