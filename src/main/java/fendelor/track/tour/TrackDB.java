/*
 * Fixed search options for track lookups. Parallel arrays pair German labels with numeric values
 * for search mode, difficulty, distance, duration, sort order and activity type. Helpers map a
 * type index to its label or icon. In each pair, the label at index i goes with the value at index
 * i.
 */
package fendelor.track.tour;

import javax.microedition.lcdui.Image;

import fendelor.util.Icons;

/**
 * Diese Klasse beinhaltet feste Konstanten für die Suche nach Trackdaten in der Datenbank.
 */
public class TrackDB {
	public static final String ServerSearchUrl = "http://lic.tracks.example/tracks/DemoTrackSearch.jsp";
	
	/**
	 * Indexed by the SEARCH_MODE constants. The offline list holds the first three entries and
	 * leaves out place-name search.
	 */
	public static final String[] SEARCH_MODE_STRINGS = {"Aktuelle Karten-Position", "Aktuelle GPS-Position" , "Tourenname" , "Ortsname"};
	public static final String[] SEARCH_MODE_STRINGS_OFFLINE = {SEARCH_MODE_STRINGS[0], SEARCH_MODE_STRINGS[1] , SEARCH_MODE_STRINGS[2]};
	public static final int SEARCH_MODE_POS = 	0;
	public static final int SEARCH_MODE_GPS = 	1;
	public static final int SEARCH_MODE_TOUR_NAME = 2;
	public static final int SEARCH_MODE_ORTS_NAME = 3;
	
	public static final String[] DIFFICULTY = {"egal", "leicht" , "mittel" , "schwer"};
	public static final int DIFFICULTY_NO = 0;
	public static final int DIFFICULTY_EASY = 1;
	public static final int DIFFICULTY_MEDIUM = 2;
	public static final int DIFFICULTY_HARD = 3;
	/**
	 * DIFFICULTY_VAL[i] equals i, so the label index is also the value.
	 */
	public static final int[] DIFFICULTY_VAL = {0,1,2,3};
	
	/**
	 * DISTANCE[i] pairs with DISTANCE_VAL[i]: index 2, "20 km", gives 20, and index 0, "egal",
	 * gives 0.
	 */
	public static final String[] DISTANCE = {"egal", "5 km", "20 km", "50 km", "100 km"};
	public static final int DISTANCE_NO = 0;
	public static final int[] DISTANCE_VAL = {0,5,20,50,100};

	/**
	 * DURATION[i] pairs with DURATION_VAL[i]; index 0, "egal", maps to 0.
	 */
	public static final String[] DURATION = {"egal", "bis 1h", "bis 2h", "bis 4h", "mehr als 4h"};
	public static final int DURATION_NO = 0;
	public static final int[] DURATION_VAL = {0,1,2,4,1000};

	public static final String[] SORT = { "egal", "Name", "Schwierigkeit", "Höhenmeter", "Erlebniswert" }; 
	public static final int SORT_NO = 0;
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_SCHWIERIGKEIT = 2;
	public static final int SORT_BY_HOEHENMETER = 3;
	public static final int SORT_BY_ERLEBNIS = 4;
	public static final int[] SORT_VAL = {0,1,2,3,4};

	/**
	 * Row 0 holds names and row 1 icon files for the same column; TYPE_EX extends both rows to
	 * eleven types.
	 */
	public static final String[][] TYPE = { {"Wandern" , "Mountainbiken", "Radfahren", "Skitouren"}, {"wandern.png" , "mtb.png" , "rad.png" ,"ski.png"}};
	public static final String[][] TYPE_EX = { {"Wandern" , "Mountainbiken", "Radfahren", "Skitouren", "Nordic Walking" ,"Reiten" ,"Rodeln" , "Schneeschuh" , "Snowboard" ,"Klettern" , "Klettersteig"}, 
			{"wandern.png" , "mtb.png" , "rad.png" ,"ski.png", "walking.png" ,"reiten.png" ,"rodeln.png" , "sschuh.png" , "board.png" ,"klettern.png" , "klettersteig.png"}};
	public static final int TYPE_NO = 0;
	/**
	 * Bit flags, one power of two per type, so they combine with '|': TYPE_WANDERN | TYPE_BIKEN =
	 * 3.
	 */
	public static final int TYPE_WANDERN = 1;
	public static final int TYPE_BIKEN = 2;
	public static final int TYPE_RADFAHREN = 4;
	public static final int TYPE_SKITOUREN = 8;
	public static final int TYPE_NORDIC_WALKING = 16;
	public static final int TYPE_REITEN = 32;
	public static final int TYPE_RODELN = 64;
	public static final int TYPE_SCHNEEESCHUH = 128;
	public static final int TYPE_SNOWBOARD = 256;
	public static final int TYPE_KLETTERN = 512;
	public static final int TYPE_KLETTERSTEIG = 1024;
	public static final int TYPE_BARRIEREFREI = 2048;
	
	/**
	 * TYPE_VAL[i] is the flag for TYPE_EX column i, so column 3, Skitouren, gives 8. Its twelfth
	 * entry, TYPE_BARRIEREFREI, has no column.
	 */
	public static final int[] TYPE_VAL = {1,2,4,8,16,32,64,128,256,512,1024, TYPE_BARRIEREFREI};
	
	/**
	 * A negative index gives null; an index above 10 throws ArrayIndexOutOfBoundsException.
	 */
	public static Image getTypeIcon(int index){
		return  (index >= 0) ? Icons.getIcon(TrackDB.TYPE_EX[1][index]) : null;
	}
	
	/**
	 * A negative index gives an empty string; indices 0 to 10 pick a TYPE_EX name.
	 */
	public static String getTypeString(int index) {
		return  (index >= 0)? TrackDB.TYPE_EX[0][index] : "";
	}
	
}
