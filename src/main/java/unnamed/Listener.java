package unnamed;

/**
 * In RequestManager, submit assigns a fresh id and returns it.
 */
public interface Listener {
	/**
	 * Submits request to processing queue.
	 */
	int submit(PacketBuffer req);

	void close();

	void start();

	/**
	 * Clears expired requests.
	 */
	void purge();
}
