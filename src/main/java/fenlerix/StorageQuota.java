package fenlerix;

/**
 * The free record store space in bytes that DictStore publishes and the status screen shows.
 */
public class StorageQuota {
	public static final StorageQuota instance = new StorageQuota();

	public int freeSpace;
}
