public final class HandlerPool {
	public SoundClip handlers[] = new SoundClip[4];
	public int values[];
	public int count;

	public static void setDebug(boolean debug) {
		Player2.getSoundManager().debugMode = debug;
		if (debug) {
			Player2.getSoundManager().stopAll();
		}
	}

	public HandlerPool() {
		values = new int[4];
	}

	public final void removeHandler(SoundClip handler) {
		// Locked so that a removal cannot interleave with other synchronized access to the four
		// slots. Only the first matching slot is cleared.
		synchronized (this) {
			for (int i = 0; i < 4; i++) {
				if (handlers[i] == handler) {
					handlers[i] = null;
					break;
				}
			}

		}
	}

	/**
	 * Takes a free slot for the clip; when all four are used, the oldest added clip is closed.
	 */
	public final void addHandler(SoundClip handler) {
		synchronized (this) {
			for (int i = 0; i < 4; i++) {
				if (handlers[i] == null) {
					handlers[i] = handler;
					return;
				}
			}
			SoundClip old = handlers[count];
			count = (count + 1) % 4;
			old.close();
			addHandler(handler);
		}
	}

	public final void closeAll() {
		for (int i = 0; i < 4; i++) {
			SoundClip handler = handlers[i];
			if (handler != null)
				handler.close();
		}
	}
}
