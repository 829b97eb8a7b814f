package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Bit i is set while player i should keep playing, and only indices 0 to 31 fit the int shift
	 * used to build the bit.
	 */
	private long playingMask;
	public String[] sourceNames;
	public String[] mimeTypes;
	public Player[] players;
	private int currentIndex = -1;
	public boolean enabled;
	private boolean soundOn = true;
	private int soundLevel = 50;
	/** Set when a track reaches its end, so play stops waiting for a clip that has already ended. */
	private volatile boolean ended;

	private void stop() {
		if (!this.enabled || !this.soundOn) {
			return;
		}
		try {
			for (int i = 0; i < this.players.length; ++i) {
				// Only running players are stopped.
				if (this.players[i] == null || this.players[i].getState() != Player.STARTED) {
					continue;
				}
				this.players[i].stop();
				this.playingMask &= (1 << i ^ 0xFFFFFFFFFFFFFFFFL);
			}
		} catch (Exception e) {
		}
	}

	public final void release() {
		if (!this.enabled) {
			return;
		}
		try {
			this.stop();
			for (int i = 0; i < this.players.length; ++i) {
				if (this.players[i] == null) {
					continue;
				}
				this.players[i].close();
				this.players[i] = null;
			}
			this.currentIndex = -1;
		} catch (Exception e) {
		}
	}

	public final boolean isPlaying() {
		boolean playing = false;
		if (this.currentIndex != -1 && this.players[this.currentIndex] != null) {
			playing = this.players[this.currentIndex].getState() == Player.STARTED;
		}
		return playing;
	}

	@Override
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			this.ended = true;
		}
		// A track that ends while still flagged as playing is started again
		if (event == PlayerListener.END_OF_MEDIA && this.currentIndex != -1 && (this.playingMask & (long) (1 << this.currentIndex)) != 0) {
			this.play(this.currentIndex);
		}
	}

	/**
	 * Plays the menu confirm sound, track 0, once: a fresh player each time, and no restart at its
	 * end.
	 */
	public final void onConfirm() {
		this.releasePlayer(0);
		this.play(0);
		this.playingMask &= ~1L;
	}

	private void play(int i) {
		if (!this.enabled || !this.soundOn) {
			return;
		}
		try {
			// A new request is dropped while a track with a lower index is still playing, so lower
			// indices take priority.
			if (!(this.currentIndex == -1 || i < this.currentIndex || !this.isPlaying())) {
				return;
			}
			this.stop();
			// The upper bound allows i equal to the array length, which then fails inside the try
			// and is silently ignored.
			if (this.players[i] == null && this.enabled && i >= 0 && i <= this.sourceNames.length) {
				Player p = null;
				try {
					this.releasePlayer(i);
					String str = this.sourceNames[i];
					if (!str.startsWith("/")) {
						str = "/" + str;
					}
					ByteArrayInputStream is = new ByteArrayInputStream(ImageCache.loadBytes(str));
					p = Manager.createPlayer(is, this.mimeTypes[i]);
					p.realize();
					// The thread busy-waits until each state is reached.
					while (p.getState() != Player.REALIZED) {
						Thread.yield();
					}
					p.prefetch();
					while (p.getState() != Player.PREFETCHED) {
						Thread.yield();
					}
					p.addPlayerListener(this);
					is.close();
					this.players[i] = p;
				} catch (Exception e) {
					if (p != null) {
						p.close();
					}
				}
			}
			Player player = this.players[i];

			System.out.println("=====================================soundLevel=" + this.soundLevel);

			// The bit is set before start so that an END_OF_MEDIA event restarts this track.
			this.playingMask |= (0x1 << i);
			this.ended = false;
			player.start();
			// A very short clip may already have ended, and left the started state, when start
			// returns.
			while (player.getState() != Player.STARTED && !this.ended) {
				Thread.yield();
			}
			this.currentIndex = i;
		} catch (Exception e) {
		}
	}

	private void releasePlayer(int idx) {
		if (!this.enabled || idx < 0 || idx > this.sourceNames.length) {
			return;
		}
		try {
			this.stop();
			if (this.players[idx] != null) {
				this.players[idx].close();
				this.players[idx] = null;
			}
		} catch (Exception e) {
		}

	}
}
