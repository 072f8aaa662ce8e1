/*
 * Reads game resources from a single open resource stream as length- or count-prefixed blocks, and
 * holds the loaded tile map. It also paces frames and saves or loads the shared save buffer in a
 * record store. cacheX/cacheY belong to GameScreen.drawMap, which compares them with the current
 * tile offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

final class ResourceLoader {

	static byte[] saveData;

	static boolean soundEnabled = true;
	static boolean musicEnabled = true;
	// true after a match: the team choice recolours only the side it shows
	static boolean inMenus = false;

	byte[] data;

	int width;
	int height;
	int pixelWidth;
	int pixelHeight;
	int cacheX;
	int cacheY;

	private long frameStart;
	private long startTime;
	private DataInputStream input;

	/**
	 * Reads a map: one unsigned byte each for width and height in tiles, then width·height tile
	 * bytes in row order. Example: width 40 gives 640 pixels. Resetting the cache makes the next
	 * drawMap redraw.
	 */
	final void readMap(DataInputStream in) throws IOException {
		cacheX = -1;
		cacheY = -1;
		width = in.readUnsignedByte();
		height = in.readUnsignedByte();
		pixelWidth = width << 4;
		pixelHeight = height << 4;
		data = new byte[width * height];
		in.readFully(data);

	}

	/**
	 * Call with 0 at the start of a frame to note the time, then with the frame length in ms to
	 * sleep out the rest. Example: tick 50 with 30 ms used sleeps 20 ms.
	 */
	final void throttle(long frameTick) {
		long time = System.currentTimeMillis();
		if (frameTick == 0) {
			startTime = time;
		} else {
			frameStart = time;
			long delay = frameTick - (time - startTime);
			if (delay > 0L ) {
				try {
					Thread.sleep(delay);
				} catch (Exception ex) {
				}

			}
		}
	}

	/**
	 * true writes saveData as record 1, adding it when the store is empty; false loads record 1
	 * into saveData. Returns false on any failure.
	 */
	static final boolean persist(boolean store) {
		RecordStore recordStore = null;
		if (store) {
			try {
				recordStore = RecordStore.openRecordStore("laker", true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(saveData, 0, saveData.length);
				} else {
					recordStore.setRecord(1, saveData, 0, saveData.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception ex) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
				return false;
			}
		} else {
			try {
				recordStore = RecordStore.openRecordStore("laker", false);
			} catch (Exception ex) {
				return false;
			}
			try {
				saveData = recordStore.getRecord(1);
			} catch (Exception e) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
				return false;
			}
			try {
				recordStore.closeRecordStore();
				System.out.println("leggoOK " + saveData.length);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes any stream still open before opening the classpath resource at path. A null path only
	 * closes.
	 */
	final void open(String path) {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (path != null) {
				input = new DataInputStream(getClass().getResourceAsStream(path));
			}
		} catch (Exception e) {
		}
	}

	final void close() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each reader returns null on any failure, including end of stream. The length prefix is a
	 * 4-byte int here, and an unsigned short in the array readers below.
	 */
	final byte[] readBytes() {
		try {
			final byte[] bytes = new byte[input.readInt()];
			input.readFully(bytes);
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	final String[] readStrings() {
		try {
			final String[] strings = new String[input.readUnsignedShort()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = input.readUTF();
			}
			return strings;
		} catch (Exception e) {
			return null;
		}
	}

	final int[] readInts() {
		try {
			final int[] ints = new int[input.readUnsignedShort()];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = input.readInt();
			}
			return ints;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each value is stored as a 4-byte int and narrowed to short, as readSmallBytes narrows to
	 * byte.
	 */
	final short[] readShorts() {
		try {
			final short[] shorts = new short[input.readUnsignedShort()];
			for (int i = 0; i < shorts.length; i++) {
				shorts[i] = (short) input.readInt();
			}
			return shorts;
		} catch (Exception e) {
			return null;
		}
	}

	final byte[] readSmallBytes() {
		try {
			final byte[] bytes = new byte[input.readUnsignedShort()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) input.readInt();
			}
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	final DataInputStream getInput() {
		return input;
	}
}
