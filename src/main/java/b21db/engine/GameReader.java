/*
 * Decodes the game byte stream record by record, with a read position advanced past each record.
 * Each call to nextTag parses one record into fields that the getters expose until the next call.
 * A move takes 7 bytes: tag, from, to, promotion and three NAG codes. A comment is the tag, a
 * 16-bit length (low byte first) and UTF-8 text. A media record is the tag, a type byte, a 16-bit
 * length and raw bytes. A variation open or close is a single byte.
 */
package b21db.engine;

import java.util.ArrayList;

public class GameReader {

	byte[] game;

	int pos;

	byte lastTag;

	int startCell;

	int endCell;

	int promotion;

	int nagPrefix;

	int nagSuffix1;

	int nagSuffix2;

	int length;

	String string;

	int mediaType;

	byte[] mediaData;

	public GameReader(Game game) {
		// Keeps the array held at construction, so data set on the game later is not seen.
		this.game = game.getGameData();
		reset();
	}

	public void reset() {
		pos = 0;
	}

	public boolean hasMoreTags() {
		return game != null && pos < game.length;
	}

	public byte nextTag() {
		switch(game[pos]) {
		case Game.TAG_MOVE:
			lastTag = Game.TAG_MOVE;
			startCell = byte2int(game[pos + 1]);
			endCell = byte2int(game[pos + 2]);
			// Read as a signed byte, unlike the other fields, which go through byte2int.
			promotion = game[pos + 3];
			nagPrefix = byte2int(game[pos + 4]);
			nagSuffix1 = byte2int(game[pos + 5]);
			nagSuffix2 = byte2int(game[pos + 6]);
			pos += 7;
			break;
		case Game.TAG_RAV_OPEN:
			lastTag = Game.TAG_RAV_OPEN;
			pos++;
			break;
		case Game.TAG_RAV_CLOSE:
			lastTag = Game.TAG_RAV_CLOSE;
			pos++;
			break;
		case Game.TAG_COMMENT:
			lastTag = Game.TAG_COMMENT;
			// Little-endian length: bytes 0x2C,0x01 give 300.
			length = byte2int(game[pos + 2]) << 8 | byte2int(game[pos + 1]);
			pos += 3;
			byte[] arr = new byte[length];
			System.arraycopy(game, pos, arr, 0, length);
			try {
				string = new String(arr, "UTF8");
			} catch(Exception e) {
			}
			pos += length;
			break;
		case Game.TAG_MEDIA:
			lastTag = Game.TAG_MEDIA;
			mediaType = byte2int(game[pos + 1]);
			length = byte2int(game[pos + 2]) | byte2int(game[pos + 3]) << 8;
			mediaData = new byte[length];
			for(int i=0; i<length; i++)
				mediaData[i] = game[pos + 4 + i];
			pos += length + 4;
			break;
		default:
			// Any other byte is returned as the tag as is; GameParser throws on such values.
			lastTag = game[pos];
			break;
		}
		return lastTag;
	}

	public byte getLastTag() {
		return lastTag;
	}

	public int getFrom() {
		return startCell;
	}

	public int getTo() {
		return endCell;
	}

	public int getPromotion() {
		return promotion;
	}

	public int getNagPrefix() {
		return nagPrefix;
	}

	public int getNagSuffix1() {
		return nagSuffix1;
	}

	public int getNagSuffix2() {
		return nagSuffix2;
	}

	public int getLength() {
		return length;
	}

	public String getString() {
		return string;
	}

	public int getMediaType() {
		return mediaType;
	}

	public byte[] getMediaData() {
		return mediaData;
	}

	/**
	 * Splits media into fixed-width entries: type 1 gives pairs and type 2 gives triples. A 6-byte
	 * type-1 payload yields three int[2] entries. Other types give null.
	 */
	public ArrayList getMarkMediaData() {
		ArrayList arr;
		if(mediaType == 1) {
			arr = new ArrayList();
			for(int i=0; i<length; i+=2)
				arr.add(new int[] {byte2int(mediaData[i]), byte2int(mediaData[i + 1])});
		} else if(mediaType == 2) {
			arr = new ArrayList();
			for(int i=0; i<length; i+=3)
				arr.add(new int[] {byte2int(mediaData[i]), byte2int(mediaData[i + 1]), byte2int(mediaData[i + 2])});
		} else {
			arr = null;
		}
		return arr;
	}

	/**
	 * Masks to 0..255 so that bytes above 127 are not negative; (byte)-56 becomes 200.
	 */
	private static int byte2int(byte b) {
		return b & 0xff;
	}
}
