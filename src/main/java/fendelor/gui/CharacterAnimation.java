/*
 * Cycles through strings from index 0, wrapping around: {"a","b"} gives a, b, a; null or empty
 * gives "".
 */
package fendelor.gui;

class CharacterAnimation {
	
	private String[] mCharacters = null;
	private int mPos = -1;
	
	CharacterAnimation(String[] characters) {
		mCharacters = characters;
	}
	
	public String getNextChar()
	{
		if (mCharacters == null || mCharacters.length == 0)
			return "";
		mPos = (mPos + 1) % mCharacters.length;
		return mCharacters[mPos];
	}
}
