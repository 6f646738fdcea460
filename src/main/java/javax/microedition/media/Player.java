package javax.microedition.media;

/**
 * A player of one sound. A created player holds its decoded data (REALIZED); prefetch takes the
 * sound device (PREFETCHED); start plays (STARTED) until stop or the end of the media; close frees
 * the device for good (CLOSED), after which every call but close and getState throws
 * IllegalStateException.
 */
public interface Player extends Controllable {
	public static final int CLOSED = 0;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;

	public void prefetch() throws MediaException;
	public void start() throws MediaException;
	public void stop() throws MediaException;
	public void close();
	public int getState();
	public String getContentType();
	public void setLoopCount(int count);
	public void addPlayerListener(PlayerListener playerListener);
}
