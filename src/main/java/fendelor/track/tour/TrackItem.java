/*
 * Describes one tour whose attributes are all packed into a file name. The constructors decode a
 * path with fromUrl, and toUrl writes the fields back in the same order, separated by '_'. The
 * name is escaped so that it contains no '_' or '.'. The type is kept as a single bit but written
 * as its bit position plus one, and the location is written as two ddmmss blocks. The flags are
 * XOR-masked with the first two name characters. compareTo orders items by the criterion in mSort,
 * which the search code sets before sorting.
 */
package fendelor.track.tour;

import fendelor.location.Coordinate;
import fendelor.util.StringHelper;

public class TrackItem {
	// Struktur des Tracknames
	private static final int NAME=0;
	private static final int TYPE=1;
	private static final int DIFFICULTY=2;
	private static final int EXPERIENCE=3;
	private static final int ALT=4;
	private static final int LENGTH=5;
	private static final int DURATION=6;
	private static final int LOCATION=7;
	private static final int FLAGS=8;
	
	/**
	 * Bit in mFlags that setFreeTour sets or clears and isFreeTour tests.
	 */
	public static final int FLAG_FREE_TOUR=0x01;

	public String mUrl;
	public String mFromUrl;
    public String mName;
    /**
     * 0 makes compareTo treat all items as equal; 1 to 4 choose name, difficulty, altitude or
     * experience.
     */
    public int mSort=0;         // Sortierkriterium
    /**
     * Single-bit type mask, e.g. 8 for the field value 4; mTypeIdx then holds the bit index 3.
     */
    public int mType;
    public int mTypeIdx;
    public int mDifficulty;
    public int mExperience;
    public int mAlt;
    public int mLength;
    public int mDuration;
    public Coordinate mLocation;
    public int mFlags;
    
    /**
     * fromUrl already stores url in mUrl, so this constructor adds only mFromUrl.
     */
    public TrackItem(String url, String fromUrl) {
    	fromUrl(url);
        mUrl=url;
        mFromUrl=fromUrl;
    }
    
    public TrackItem(String url) {
    	fromUrl(url);
    }
    
    protected TrackItem() {
    }

    public void setFreeTour(boolean freeTour) {
        if (freeTour) {
            this.mFlags |= FLAG_FREE_TOUR;
        } else {
            this.mFlags &= ~FLAG_FREE_TOUR;
        }
    }

    public boolean isFreeTour() {
        return (this.mFlags & FLAG_FREE_TOUR) != 0;
    }
    
    /**
     * Expects mName and mLocation to be set. Example: type 8 with location 48.5/11.25 gives
     * "..._4_..._483000111500_" followed by the masked flags.
     */
    public String toUrl() {
    	StringBuffer buffer=new StringBuffer();
    	
    	escapeString(buffer, mName);
    	buffer.append('_');
    	buffer.append(int2bitpos(mType)+1);
    	buffer.append('_');
    	buffer.append(mDifficulty);
    	buffer.append('_');
    	buffer.append(mExperience);
    	buffer.append('_');
    	buffer.append(mAlt);
    	buffer.append('_');
    	buffer.append(mLength);
    	buffer.append('_');
    	buffer.append(mDuration);
    	buffer.append('_');
    	toDdmmss(buffer, mLocation.getLatitude());
    	toDdmmss(buffer, mLocation.getLongitude());
    	buffer.append('_');
    	buffer.append(cryptFlags(mFlags));
		
		return buffer.toString();
	}

	/**
	 * XORs the flags with the low bytes of the first two name characters. Because XOR undoes
	 * itself, the same call masks in toUrl and unmasks in fromUrl, as long as the name is the
	 * same. Names shorter than two characters leave the flags unchanged.
	 */
	private int cryptFlags(int flags) {
		if (mName.length()>=2) {
			flags=flags ^ (byte)mName.charAt(0) ^ (byte)mName.charAt(1);
		}
		
		return flags;
	}

	private void fromUrl(String url) {
    	mUrl=url;
    	// Takes the text between the last '/' and the last '.', which drops the directory and the
    	// extension; without a dot the whole string is used.
    	int slash=mUrl.lastIndexOf('/');
    	int dot=mUrl.lastIndexOf('.');
    	String name=url;
    	if (slash!=-1 && dot!=-1) {
    		name=mUrl.substring(slash+1, dot);
    	} else if (slash==-1 && dot!=-1) {
    		name=mUrl.substring(0, dot);
    	}
    	
    	// Fields beyond FLAGS fall through the switch untouched, and missing trailing fields keep
    	// their default values.
    	String[]arr=StringHelper.split(name, '_', 'c');
    	String value=null;
    	for (int i=0; i<arr.length; i++) {
    		value=arr[i];
    		switch (i) {
    		case NAME: {
    			StringBuffer buffer = new StringBuffer();
    			unescapeString(buffer, value);
    			mName=buffer.toString();
    			break;
    		}
    		case TYPE: {
    			// The field holds the bit position plus one: "4" gives mTypeIdx 3 and mType 8,
    			// which reverses int2bitpos in toUrl.
    			mTypeIdx=Integer.parseInt(value)-1;
    			mType=1<<mTypeIdx;
    			break;
    		}
    		case DIFFICULTY: {
    			mDifficulty=Integer.parseInt(value);
    			break;
    		}
    		case EXPERIENCE: {
    			mExperience=Integer.parseInt(value);
    			break;
    		}
    		case ALT: {
    			mAlt=Integer.parseInt(value);
    			break;
    		}
    		case LENGTH: {
    			mLength=Integer.parseInt(value);
    			break;
    		}
    		case DURATION: {
    			mDuration=Integer.parseInt(value);
    			break;
    		}
    		case LOCATION: {
    			// The field holds two ddmmss blocks, and separators are inserted at fixed offsets.
    			// For example, "483000111500" becomes "48:30:00,11:15:00". The offsets assume
    			// two-digit degrees, as toDdmmss writes them for values below 100.
    			StringBuffer loc=new StringBuffer(value);
    			int offs=0;
    			if (loc.charAt(0)=='-') {
    				offs++;
    			}
				loc.insert(offs+=2, ':');
				loc.insert(offs+=3, ':');
				loc.insert(offs+=3, ',');
				// Steps over a leading minus sign of the longitude block.
				if (loc.charAt(offs+1)=='-') {
					offs++;
				}
				loc.insert(offs+=3, ':');
				loc.insert(offs+=3, ':');
				
				mLocation=new Coordinate(loc.toString());
    			
    			break;
    		}
    		case FLAGS: {
    			// NAME is index 0, so mName is already decoded here; cryptFlags needs it to unmask
    			// with the same characters that toUrl used.
    			mFlags=cryptFlags(Integer.parseInt(value));
    			break;
    		}
    		} // switch
    	}
    }
    
    /**
     * Umlauts, ß, space, '_', '+' and '.' become '+' followed by a code letter. ASCII letters and
     * digits pass unchanged, so the result contains no field separator or extension dot.
     */
    private static void escapeString(StringBuffer buffer, String name) {
    	char c;
    	
    	for (int i=0, n=name.length(); i<n; i++) {
    		c=name.charAt(i);
    		if (c=='\u00c4') {
    			buffer.append('+');
    			buffer.append('A');
    		} else if (c=='\u00e4') {
    			buffer.append('+');
    			buffer.append('a');
    		} else if (c=='\u00d6') {
    			buffer.append('+');
    			buffer.append('O');
    		} else if (c=='\u00f6') {
    			buffer.append('+');
    			buffer.append('o');
    		} else if (c=='\u00dc') {
    			buffer.append('+');
    			buffer.append('U');
    		} else if (c=='\u00fc') {
    			buffer.append('+');
    			buffer.append('u');
    		} else if (c=='\u00df') {
    			buffer.append('+');
    			buffer.append('s');
    		} else if (c==' ') {
    			buffer.append('+');
    			buffer.append('b');
    		} else if (c=='_') {
    			buffer.append('+');
    			buffer.append('l');
    		} else if (c=='+') {
    			buffer.append('+');
    			buffer.append('p');
			} else if (c=='.') {
				buffer.append('+');
				buffer.append('d');
    		} else if (('A'<=c && c<='Z') ||
	    			  ('a'<=c && c<='z') || 
	    			  ('0'<=c && c<='9')) {
	   			buffer.append(c);
    		} else {
    			buffer.append('+');
    			buffer.append('b');
    		}
    	}
	}
    
    /**
     * Reverses escapeString: each '+' consumes the next character as its code. A '+' as the last
     * character makes charAt throw StringIndexOutOfBoundsException.
     */
    public static void unescapeString(StringBuffer buffer, String name) {
    	char c;
    	
    	for (int i=0, n=name.length(); i<n; i++) {
    		c=name.charAt(i);
    		if (c=='+') {
    			switch (name.charAt(++i)) {
    			case 'A' : {
    				buffer.append('\u00c4');
    				break;
    			}
    			case 'a' : {
    				buffer.append('\u00e4');
    				break;
    			}
    			case 'O' : {
    				buffer.append('\u00d6');
    				break;
    			}
    			case 'o' : {
    				buffer.append('\u00f6');
    				break;
    			}
    			case 'U' : {
    				buffer.append('\u00dc');
    				break;
    			}
    			case 'u' : {
    				buffer.append('\u00fc');
    				break;
    			}
    			case 's' : {
    				buffer.append('\u00df');
    				break;
    			}
    			case 'b' : {
    				buffer.append(' ');
    				break;
    			}
    			case 'l' : {
    				buffer.append('_');
    				break;
    			}
    			case 'd' : {
					buffer.append('.');
					break;
				}
    			case 'p' : {
    				buffer.append('+');
    				break;
    			}
    			// An unknown code letter is kept as it is, without the '+'.
    			default: {
    				buffer.append(name.charAt(i));
    			}
    			}
    		} else {
    			buffer.append(c);
    		}
    	}
	}

	/**
	 * Returns the index of the highest set bit by shifting right until 1 remains, e.g. 8 gives 3.
	 * Negative values give 0, and 0 throws.
	 */
	private static int int2bitpos(int n) {
		if (n<0) {
			return 0;
		}
		int pos=0;
		
		while (n!=1) {
			if (n==0) {
				throw new IllegalArgumentException("int2bytepos - Ung\u00fcltiger Wert "+n);
			}
			n>>=1;
			pos++;
		}
		
		return pos;
	}
	
	/**
	 * Appends an optional '-' followed by degrees, minutes and seconds, each padded to at least
	 * two digits, e.g. -48.5 gives "-483000".
	 */
	private static void toDdmmss(StringBuffer buffer, double d) {
		String neg="";
		if (d<0) {
			neg="-";
			d*=-1;
		}
		int grad=(int)d;
		// Minutes and seconds are truncated, not rounded; 11.25 gives 11, 15 and 0.
		int min=(int)((d-grad)*60);
		int sec=(int)((((d-grad)*60)-min)*60);
		
		buffer.append(neg);
		
		if (grad<10) {
			buffer.append('0');
		}
		buffer.append(grad);
		
		if (min<10) {
			buffer.append('0');
		}
		buffer.append(min);
		
		if (sec<10) {
			buffer.append('0');
		}
		buffer.append(sec);
	}

	public String toString() {
        return "Name: "+mName+" Typ: "+mType+" Dauer: "+mDuration+
                " Hoehe: "+mAlt+" Difficulty; "+ mDifficulty+" Erlebniss: "+mExperience+" Pos.: "+mLocation+
                " Flag: "+mFlags;
    }

    /**
     * Names sort ascending. Criteria 2 to 4 subtract this item's value from the other's, so larger
     * values sort first. Any other mSort value returns 0.
     */
    public int compareTo(TrackItem other) {
        switch (mSort) {
        case 1: return mName.compareTo(other.mName);
        case 2: return other.mDifficulty-mDifficulty;
        case 3: return other.mAlt-mAlt;
        case 4: return other.mExperience-mExperience;
        }
        return 0;
    }
}
