package fenlerix;

/**
 * Single-method callback. Implementers decide what update does.
 */
public abstract interface UpdateListener {
	public abstract void update();
}
