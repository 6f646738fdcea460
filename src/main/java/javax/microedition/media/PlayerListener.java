package javax.microedition.media;

/**
 * Told of a player's events in the order they happen; data is the media time in microseconds (a
 * Long) for started, stopped and endOfMedia, the VolumeControl for volumeChanged, null for closed.
 */
public interface PlayerListener {
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";
	public static final String END_OF_MEDIA = "endOfMedia";
	public static final String CLOSED = "closed";
	public static final String VOLUME_CHANGED = "volumeChanged";

	public void playerUpdate(Player player, String event, Object eventData);
}
