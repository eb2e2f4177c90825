/*
 * Holds one chess game as a set of PGN-style header tags plus a compact byte stream of moves,
 * comments, variations and media. The stream is written by GameWriter and read back by GameReader.
 * The tag constants below are the first byte of each record in that stream. The comparison methods
 * check the header, the stream, or both, and toString hands the game to PgnParser for PGN text.
 */
package b21db.engine;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

public class Game {

	/**
	 * Record type codes shared by GameWriter, GameReader and GameParser; changing a value breaks
	 * stored game data.
	 */
	public final static byte
		TAG_MOVE = 1,
		TAG_COMMENT = 2,
		TAG_RAV_OPEN = 3,
		TAG_RAV_CLOSE = 4,
		TAG_MEDIA = 5;

	public byte[] gameData;

	public Properties tags;

	public long guid;

	public String providerID;

	public Object providerData;

	public byte[][] packedGame;

	/**
	 * Seeds the seven standard PGN header tags with unknown-value placeholders, so a new game
	 * always exports a complete header.
	 */
	public Game() {
		tags = new Properties();
		tags.put("Event", "?");
		tags.put("Site", "?");
		tags.put("Date", "????.??.??");
		tags.put("Round", "?");
		tags.put("White", "?");
		tags.put("Black", "?");
		tags.put("Result", "*");
	}

	public String getTag(String tagname) {
		return (String)tags.get(tagname);
	}

	public void setTag(String tagname, String value) {
		tags.put(tagname, value);
	}

	public void removeTag(String tagname) {
		tags.remove(tagname);
	}

	public void removeAllTags() {
		tags.clear();
	}

	public byte[] getGameData() {
		return gameData;
	}

	public void setGameData(byte[] data) {
		this.gameData = data;
	}

	/**
	 * Compares every tag, so extra non-standard tags count. Checking the sizes first means
	 * iterating one side's keys is enough: for example, 8 tags against 7 returns false at once.
	 */
	public boolean headerEquals(Game g) {
		if(g == null || !(g instanceof Game) || g.tags.size() != tags.size())
			return false;
		Enumeration en = tags.keys();
		Object s;
		while(en.hasMoreElements()) {
			s = en.nextElement();
			if(!tags.get(s).equals(g.tags.get(s)))
				return false;
		}
		return true;
	}

	/**
	 * Unlike headerEquals, this looks only at the seven standard tags and ignores any others.
	 */
	public boolean mainHeaderEquals(Game g) {
		if(g == null || !(g instanceof Game))
			return false;
		return
			tags.getProperty("Event").equals(g.getTag("Event")) &&
			tags.getProperty("Site").equals(g.getTag("Site")) &&
			tags.getProperty("Date").equals(g.getTag("Date")) &&
			tags.getProperty("Round").equals(g.getTag("Round")) &&
			tags.getProperty("White").equals(g.getTag("White")) &&
			tags.getProperty("Black").equals(g.getTag("Black")) &&
			tags.getProperty("Result").equals(g.getTag("Result"));
	}

	public boolean gameDataEquals(Game g) {
		if(g == null || !(g instanceof Game))
			return false;
		return Arrays.equals(gameData, g.gameData);
	}

	/**
	 * True when g's move stream is a prefix of this one. For example, a 14-byte stream contains a
	 * 7-byte stream whose bytes match its first 7.
	 */
	public boolean containsGameData(Game g) {
		if(gameData.length < g.gameData.length)
			return false;
		for(int i=0; i<g.gameData.length; i++)
			if(gameData[i] != g.gameData[i])
				return false;
		return true;
	}

	public boolean equals(Game g) {
		return headerEquals(g) && gameDataEquals(g);
	}

	@Override
	public String toString() {
		return b21db.engine.PgnParser.exportPgn(this);
	}
}
