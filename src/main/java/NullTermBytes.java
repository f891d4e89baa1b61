/**
 * Holds text as a byte array ending in a 0 byte, and the array may be longer than the text.
 * Constructors and assign copy into a fresh array one byte longer than the text. append and
 * insertByte first grow the array in steps of 16 through ensureCapacity. writeTo with a length and
 * the DataPipe constructor share one format: a short length, then the bytes without the 0.
 */
public final class NullTermBytes {
	public byte[] bytes;

	public NullTermBytes() {
		assign(new byte[] { 0 }, 0, 0);
	}

	public final boolean contentEquals(NullTermBytes other) {
		int len = Player2.lengthOf(bytes);
		if (Player2.lengthOf(other.bytes) != len)
			return false;
		for (int i = 0; i < len; i++) {
			if (this.bytes[i] != other.bytes[i])
				return false;
		}
		return true;
	}

	public final void writeTo(DataPipe pipe, boolean withLength) {
		int len = Player2.lengthOf(bytes);
		if (withLength)
			pipe.setShortValue((short) len);
		if (len != 0)
			pipe.writeBytes(this.bytes, len);
	}

	public final NullTermBytes substring(int start, int length) {
		int len = Player2.lengthOf(bytes);
		if (start >= len)
			return new NullTermBytes();
		int rest = len - start;
		// A negative or too long length takes the rest. For example, length 5, start 2 and length
		// -1 give 3 bytes.
		if (length < 0 || length > rest)
			length = rest;
		return new NullTermBytes(this, start, length);
	}

	public final void removeChars(int index, int count) {
		do {
			// Shifts the tail left by count and copies the terminator last, so "abcd" with index 1
			// and count 2 becomes "ad". A 0 must lie at or after index+count inside the array.
			this.bytes[index] = this.bytes[index + count];
		} while (this.bytes[index++] != 0);
	}

	public final void insertByte(int index, byte value) {
		int len = Player2.lengthOf(bytes);
		if (index <= len) {
			ensureCapacity(len + 1);
			// Starting at len + 1 moves the terminator too, so "ab" with 'x' inserted at 1 becomes
			// "axb". An index past the end is ignored.
			for (int i = len + 1; i > index; i--)
				this.bytes[i] = this.bytes[i - 1];
			this.bytes[index] = value;
		}
	}

	public NullTermBytes(int value) {
		byte[] buf = new byte[16];
		int start = Player2.formatInt(buf, value);
		// formatInt fills buf from its end: the digits are bytes start to 14, and byte 15 is the 0.
		assign(buf, start, 16 - start);
	}

	public final NullTermBytes append(byte[] data) {
		ensureCapacity(Player2.lengthOf(bytes) + Player2.lengthOf(data));
		byte[] target = bytes;
		// Copies one byte more than data's length, so data's own 0 ends the result, written where
		// the old 0 was.
		Player2.copyText(target, data, Player2.lengthOf(target), 0, Player2.lengthOf(data) + 1);
		return this;
	}

	public final NullTermBytes concatCopy(byte[] data) {
		NullTermBytes copy = new NullTermBytes(bytes);
		copy.append(data);
		return copy;
	}

	public final void assign(byte[] data, int start, int length) {
		bytes = null;
		// The extra byte holds the 0, so data needs no terminator within the copied range.
		bytes = new byte[length + 1];
		Player2.copyText(bytes, data, 0, start, length);
		bytes[bytes.length - 1] = '\0';
	}

	private void ensureCapacity(int needed) {
		if (needed + 1 > bytes.length) {
			byte[] old = bytes;
			// Rounds up to the next multiple of 16 above needed + 1, so 20 gives 32 and 14 gives
			// 16, then copies the old text up to and including its 0.
			bytes = new byte[(needed + 1 >> 4) + 1 << 4];
			byte[] grown = bytes;
			int k = 0;
			while (true) {
				grown[k] = old[k];
				if (grown[k] == 0)
					break;
				k++;
			}
		}
	}

	public NullTermBytes(byte[] data) {
		assign(data, 0, Player2.lengthOf(data));
	}

	public final boolean equals(Object o) {
		if (o instanceof NullTermBytes)
			return contentEquals((NullTermBytes) o);
		return false;
	}

	public NullTermBytes(NullTermBytes other) {
		assign(other.bytes, 0, Player2.lengthOf(other.bytes));
	}

	public NullTermBytes(NullTermBytes other, int start, int length) {
		assign(other.bytes, start, length);
	}

	public NullTermBytes(byte value) {
		byte[] buf = new byte[16];
		int start = Player2.formatInt(buf, value);
		assign(buf, start, 16 - start);
	}

	public NullTermBytes(short value) {
		byte[] buf = new byte[16];
		int start = Player2.formatInt(buf, value);
		assign(buf, start, 16 - start);
	}

	public NullTermBytes(DataPipe pipe) {
		short length = pipe.getShortValue();
		bytes = new byte[length + 1];
		if (length != 0)
			pipe.readBytes(this.bytes, length);
		bytes[length] = '\0';
	}

	public final NullTermBytes copyFrom(NullTermBytes other) {
		// Replaces the content rather than appending to it.
		assign(other.bytes, 0, Player2.lengthOf(other.bytes));
		return this;
	}

	/**
	 * Takes the bytes as Latin-1 text, up to the first 0 or the end.
	 */
	public final NullTermBytes decode(byte[] data) {
		int len = 0;
		// Also stops at the array end, so data with no 0 is taken whole.
		while (len < data.length && data[len] != 0)
			len++;
		assign(data, 0, len);
		return this;
	}
}
