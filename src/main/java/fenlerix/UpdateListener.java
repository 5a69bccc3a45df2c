/*
 * Declares one callback method, update, which takes no arguments and returns nothing.
 */
package fenlerix;

public interface UpdateListener {
	public void update();
}
