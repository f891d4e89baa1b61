/**
 * Keeps up to four SoundClip objects in fixed slots, adding and removing under the pool's lock.
 * When no slot is free, addClip closes the clip at nextToClose, moves that index on by one modulo
 * four and tries again. setPaused acts on the shared sound manager instead.
 */
public final class HandlerPool {
	public SoundClip clips[] = new SoundClip[4];
	public int values[];
	public int nextToClose;

	public static void setPaused(boolean paused) {
		Player2.getSoundManager().paused = paused;
		if (paused) {
			Player2.getSoundManager().stopAll();
		}
	}

	public HandlerPool() {
		values = new int[4];
	}

	public final void removeClip(SoundClip clip) {
		synchronized (this) {
			for (int i = 0; i < 4; i++) {
				if (clips[i] == clip) {
					clips[i] = null;
					break;
				}
			}

		}
	}

	/**
	 * Takes a free slot for the clip; when all four are used, the oldest added clip is closed.
	 */
	public final void addClip(SoundClip clip) {
		synchronized (this) {
			for (int i = 0; i < 4; i++) {
				if (clips[i] == null) {
					clips[i] = clip;
					return;
				}
			}
			SoundClip old = clips[nextToClose];
			nextToClose = (nextToClose + 1) % 4;
			old.close();
			// The lock is reentrant, so this retry still holds it, and it stops once it finds a
			// null slot.
			addClip(clip);
		}
	}

	public final void closeAll() {
		for (int i = 0; i < 4; i++) {
			SoundClip clip = clips[i];
			if (clip != null)
				clip.close();
		}
	}
}
