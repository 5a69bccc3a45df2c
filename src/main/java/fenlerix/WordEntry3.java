/*
 * Holds one dictionary result: a word, a flag for available audio, and two parallel lists where
 * key i pairs with value i.
 */
package fenlerix;

import java.util.Vector;

//define new class to hold subdic-entry
class WordEntry3{
	private String word;
	private Vector keys, values;
	private boolean hasVoice = false;
	
	
	public WordEntry3(){
		keys = new Vector();
		values = new Vector();
	}
	public void setWord(String iWord){
		word=iWord;
		// Setting a word clears both lists, so earlier pairs are discarded.
		keys.removeAllElements();
		values.removeAllElements();
	}
	public String getWord(){
		return word;
	}
	public String getValue(int index){
		return values.elementAt(index).toString();
	}
	public String getKey(int index){
		return keys.elementAt(index).toString();
	}
	public int getCount(){
		return keys.size();
	}
	public int addEntry(String key, String value){
		// Both lists grow together to stay aligned; the new pair count is returned, such as 1
		// after the first call.
		keys.addElement(key);
		values.addElement(value);
		return values.size();
	}
	public void setHasVoice(boolean hasVoice){
		this.hasVoice = hasVoice;
	}
	public boolean hasVoice(){
		return hasVoice;
	}
}
