/*
 * Maps game-type names to numeric indices and back. Index 0, "Classical", is the fallback for
 * out-of-range numbers and for a null name.
 */
package b21db.engine;

public abstract class ChessBase {
	public final static String[] GAME_TYPES = {
		"Classical",
		"Blind",
		"Looser",
		"Random",
		"Wild",
		"Atomic",
	};

	public final static String getGameType(int i) {
		return
			(i < 0 || i >= GAME_TYPES.length) ?
			GAME_TYPES[0] :
			GAME_TYPES[i];
	}

	public final static int getGameType(String s) {
		int i;
		if(s == null)
			return 0;
		for(i=0; i<GAME_TYPES.length; i++)
			if(GAME_TYPES[i].toLowerCase().equals(s.toLowerCase()))
				break;
		// When no name matches, the loop runs to the end and the result is GAME_TYPES.length
		// rather than 0.
		return i;
	}
}
