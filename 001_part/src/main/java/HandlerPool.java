public final class HandlerPool {
	public SoundClip handlers[] = new SoundClip[4];
	public int values[];
	public int count;

	public static void setDebug(boolean debug) {
		Player2.getInstance().debugMode = debug;
		if (debug) {
			Player2.getInstance().syncLock();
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
}
