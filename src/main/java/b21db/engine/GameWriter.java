/*
 * Builds the game byte stream in a growable buffer, in the same record layouts that GameReader
 * decodes. Callers write records in stream order and then call close, which copies the used part
 * of the buffer into the game.
 */
package b21db.engine;

import java.util.ArrayList;

public class GameWriter {

	private final static int BUFFER_SIZE = 15000;

	Game game;

	byte[] buffer;

	int pos;

	public GameWriter(Game game) {
		this.game = game;
		buffer = new byte[BUFFER_SIZE];
		reset();
	}

	public void reset() {
		pos = 0;
	}

	/**
	 * Doubles the buffer when full, so 15000 bytes grow to 30000 and the earlier contents are
	 * copied over.
	 */
	public void writeByte(byte b) {
		if(pos >= buffer.length) {
			byte[] arr = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, arr, 0, buffer.length);
			buffer = arr;
		}
		buffer[pos] = b;
		pos++;
	}

	public byte[] getGameData() {
		byte[] arr = new byte[pos];
		System.arraycopy(buffer, 0, arr, 0, pos);
		return arr;
	}

	public void close() {
		game.setGameData(getGameData());
	}

	public void writeMove(int from, int to, int promotion, int nagPrefix, int nagSuffix1, int nagSuffix2) {
		writeByte(Game.TAG_MOVE);
		writeByte((byte)from);
		writeByte((byte)to);
		writeByte((byte)promotion);
		writeByte((byte)nagPrefix);
		writeByte((byte)nagSuffix1);
		writeByte((byte)nagSuffix2);
	}

	public void writeRavOpen() {
		writeByte(Game.TAG_RAV_OPEN);
	}

	public void writeRavClose() {
		writeByte(Game.TAG_RAV_CLOSE);
	}

	public void writeComments(String cmt) {
		writeByte(Game.TAG_COMMENT);
		try {
			byte[] arr = cmt.getBytes("UTF8");
			// Lengths are stored in two bytes, low byte first; 300 is written as 44 then 1.
			writeByte((byte)arr.length);
			writeByte((byte)(arr.length >> 8));
			for(int i=0; i<arr.length; i++)
				writeByte(arr[i]);
		} catch(Exception e) {
		}
	}

	public void writeMediaData(int type, byte[] arr) {
		writeByte(Game.TAG_MEDIA);
		writeByte((byte)type);
		writeByte((byte)arr.length);
		writeByte((byte)(arr.length >> 8));
		for(int i=0; i<arr.length; i++)
			writeByte(arr[i]);
	}

	public void writeMarkMediaData(int type, ArrayList arr) {
		writeByte(Game.TAG_MEDIA);
		writeByte((byte)type);
		// The entry width comes from the first entry and every entry is written at that width;
		// three pairs give a stored length of 6.
		int m = ((int[])arr.get(0)).length;
		int i = arr.size() * m;
		writeByte((byte)i);
		writeByte((byte)(i >> 8));
		int j;
		for(int k=0; k<arr.size(); k++) {
			int[] square = (int[])arr.get(k);
			for(j=0; j<m; j++)
				writeByte((byte)square[j]);
		}
	}
}
