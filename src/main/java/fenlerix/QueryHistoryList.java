package fenlerix;

import javax.microedition.lcdui.List;

/**
 * The online dictionary's history: the words DictStore keeps with their explanations.
 */
public class QueryHistoryList extends List {

	public QueryHistoryList() {
		super("历史记录", List.IMPLICIT);
	}

	/**
	 * Refills the list from the store; false when it holds no word.
	 */
	public boolean loadHistory() {
		deleteAll();
		int[] ids = DictStore.instance.listIds();
		if (ids == null)
			return false;
		for (int i = 0; i < ids.length; i++) {
			String word = DictStore.instance.readWord(ids[i]);
			if (word != null)
				append(word, null);
		}
		return size() > 0;
	}
}
