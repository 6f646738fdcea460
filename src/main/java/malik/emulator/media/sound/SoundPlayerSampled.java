/*
 * Plays PCM sound through a system-side player identified by an int handle, which open gets from
 * syscall 48. Samples are handed over in blocks through loadBlock. When the system asks for a
 * block, Run calls loadPCMBlock, and that call is forwarded to the SoundPlayerListener. Every
 * control and query method reads the handle and throws IllegalStateException after close has set
 * it to 0. The lock guards the one DataDescriptor shared by all loadBlock calls and makes close
 * run one at a time.
 */
package malik.emulator.media.sound;

import malik.emulator.application.PlayerPCMLoadBlockHandler;
import malik.emulator.application.Run;
import malik.emulator.util.DataDescriptor;
import malik.emulator.util.Array;
import malik.emulator.vm.MalikSystem;

public final class SoundPlayerSampled implements PlayerPCMLoadBlockHandler, SoundPlayer {
	public static final int MIN_BLOCK_LENGTH = 256;
	public static final int MAX_BLOCK_LENGTH = 65536;

	public static SoundPlayerSampled open(int samplesPerSecond, int bitsPerSample, int channelsCount, int blockLength) throws SoundPlayerException {
		int handle;
		// The rate fills the low 16 bits, bits per sample start at bit 16 and channels minus one
		// start at bit 24; for example 44100 Hz, 16 bits, stereo gives 0xAC44 | 0x100000 |
		// 0x1000000 = 0x0110AC44. A returned handle of 0 means the system refused.
		if ((handle = (int)MalikSystem.syscall(samplesPerSecond|(bitsPerSample<<16)|((channelsCount-1)<<24), blockLength, 48)) == 0) {
			throw new SoundPlayerException(new StringBuffer("SoundPlayerSampled.open: системе не хватает памяти на создание нового PCM-проигрывателя или возможности системы не позволяют воспроизводить звук в ИКМ с параметрами ").append(samplesPerSecond).append(" Гц, ").append(bitsPerSample).append(" бит, ").append((channelsCount==1)?"моно.":((channelsCount==2)?"стерео.":(new StringBuffer(Integer.toString(channelsCount))).append(" каналов.").toString())).toString());
		}
		return new SoundPlayerSampled(handle);
	}
	
	private int handle;
	private DataDescriptor descriptor;
	private SoundPlayerListener listener;
	private Object lock;
	
	private SoundPlayerSampled(int handle) {
		this.handle = handle;
		descriptor = new DataDescriptor();
		lock = new Object();
		// Registering the handle with Run is how system block requests reach loadPCMBlock; close
		// unregisters it.
		Run.getInstance().setPlayerPCMLoadBlockHandler(handle, this);
	}
	public void loadPCMBlock(int playerPCMHandle, int blockIndex) {
		SoundPlayerListener l;
		// Reading listener into a local once means a concurrent setSoundPlayerListener(null)
		// cannot cause a call on null after the check. Only requests that carry this player's own
		// handle are forwarded.
		if ((l = listener) != null) {
			if (playerPCMHandle == this.handle) {
				l.loadBlock(this, blockIndex);
			}
		}
	}
	
	public void setSoundPlayerListener(SoundPlayerListener listener) {
		this.listener = listener;
	}
	public void close() {
		int h;
		synchronized (lock) {
			// Zeroing the handle under the lock before syscall 55 makes a second close find 0 and
			// do nothing.
			if ((h = handle) != 0) {
				handle = 0;
				MalikSystem.syscall(h, 55);
				Run.getInstance().setPlayerPCMLoadBlockHandler(h, null);
			}
		}
	}
	public int loadBlock(long[] packedSamples, int offset, int length) {
		int h;
		if ((h = handle) != 0) {
			if (packedSamples == null) {
				throw new NullPointerException("SoundPlayerSampled.loadBlock: параметр packedSamples равен нулевой ссылке.");
			}
			
			int lim, len;
			// A negative length makes lim < offset and is rejected, as is an overflowing sum; for
			// example offset 10 and length 5 on a 12-element array give lim 15 > 12 and throw. A
			// length of 0 passes.
			if ((lim = offset+length) <= (len = packedSamples.length) && lim >= offset && offset <= len && offset >= 0) {
				synchronized (lock) {
					DataDescriptor d;
					(d = descriptor).setDataInfo(Array.getFirstElementAddress(packedSamples)+(offset<<3), length);
					return (int)MalikSystem.syscall(h, d.getDescriptorAddress(), 49);
				}
			} else {
				throw new ArrayIndexOutOfBoundsException("SoundPlayerSampled.loadBlock: индекс выходит из диапазона.");
			}
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	
	public int reset() {
		int h;
		if ((h = handle) != 0) {
			// Syscall 50 takes a command: 0 here, 1 in start, 2 in stop; its result is returned
			// unchanged.
			return (int)MalikSystem.syscall(h, 0, 50);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int start() {
		int h;
		if ((h = handle) != 0) {
			return (int)MalikSystem.syscall(h, 1, 50);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int stop() {
		int h;
		if ((h = handle) != 0) {
			return (int)MalikSystem.syscall(h, 2, 50);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int setVolume(int volume) {
		int h;
		if ((h = handle) != 0) {
			// The volume is clamped to 0..127 before syscall 54, so 200 is sent as 127 and -5 as
			// 0, and the -1 that getVolume passes can never come from here.
			if (volume < SoundPlayer.MUTE_VOLUME) {
				volume = SoundPlayer.MUTE_VOLUME;
			} else
			if (volume > SoundPlayer.MAX_VOLUME) {
				volume = SoundPlayer.MAX_VOLUME;
			}
			return (int)MalikSystem.syscall(h, volume, 54);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int setCurrentBlockPosition(int samplePosition) {
		int h;
		if ((h = handle) != 0) {
			return (int)MalikSystem.syscall(h, samplePosition, 52);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int getState() {
		int h;
		if ((h = handle) != 0) {
			return (int)MalikSystem.syscall(h, 0, 51);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int getVolume() {
		int h;
		if ((h = handle) != 0) {
			// -1 queries the volume without changing it
			return (int)MalikSystem.syscall(h, -1, 54);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int getCurrentBlockPosition() {
		int h;
		if ((h = handle) != 0) {
			// Syscall 53 returns a long, and the int cast keeps its low 32 bits as the position
			// within the block.
			return (int)MalikSystem.syscall(h, 0, 53);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public int getCurrentBlockIndex() {
		int h;
		if ((h = handle) != 0) {
			// Shifting right by 32 takes the high half as the block index; for example
			// 0x0000000300000100 gives block 3 with position 256.
			return (int)(MalikSystem.syscall(h, 0, 53)>>32);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
	public long getCurrentBlockAndPosition() {
		int h;
		if ((h = handle) != 0) {
			// Returns both halves from a single syscall, so the index and position belong to the
			// same moment instead of coming from two calls that a block change could separate.
			return MalikSystem.syscall(h, 0, 53);
		} else {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
	}
}
