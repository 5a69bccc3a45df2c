/*
 * Callback interface that receives a selected index through onSelect.
 */
package fenlerix;

public interface IndexListener{
	public void onSelect(int index);
}
