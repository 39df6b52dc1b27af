/*
 * Builds an input form where a position is typed in one of six formats chosen from a popup, plus
 * optional extra text lines added by callers. Choosing a format rebuilds the form via fill. fill
 * first parses the fields in the previous format, then writes the same position back in the new
 * one, falling back to the preset position. Latitude and longitude labels are refreshed on every
 * edit with the converted value. onValueEnteredInt parses the fields into mCoordinate and passes
 * it to the onValueEntered hook, while commandAction is left to subclasses.
 */
package fendelor.location;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.GuiMaster;
import fendelor.util.Log;
import fendelor.util.StringHelper;

/**
 * Sets up a form to enter a coordinate
 * 
 */
public abstract class CoordinateDialog extends Form implements ItemStateListener, CommandListener{

	/**
	 * Shared by every dialog and attached in the constructor, so commandAction can compare the
	 * received command against them.
	 */
	public final static Command CMD_BACK=new Command( "Zur\u00fcck",Command.BACK,0);
	public final static Command CMD_OK = new Command( "Ok",Command.OK,1);

	/**
	 * the handle of the entered coordinate
	 */
	private Coordinate mCoordinate=null;

	/**
	 * Position shown when the fields cannot be parsed; getCoordinate also copies it into every
	 * result before overwriting latitude and longitude.
	 */
	private Coordinate mPresetCoord = null;
	/**
	 * The controls to enter the coordinates
	 */
	private ChoiceGroup mCoordinateFormat = null;
	/**
	 * Only created for format 5; holds the zones 1..60, with zone z at index z-1.
	 */
	private ChoiceGroup mZone=null;

	private TextField mLat=null;
	private TextField mLon=null;

	/**
	 * Sized by addLines in the constructor; slots stay null until addEntry fills them, and fill
	 * replaces each non-null field with a fresh copy.
	 */
	private TextField[] mEntries = null;
	/**
	 * Index of the next free slot in mEntries.
	 */
	private int mNextEntry=0;
	/**
	 * Format the fields currently hold, so fill can parse them before rewriting them in a new
	 * format; starts at 1 to match the default of getFormat.
	 */
	private int mLastFormat=1;
	/**
	 * Handles the commands of the dialog
	 */
	public abstract void commandAction(Command c, Displayable arg1);

	public Coordinate getCoordinate(){
		return mCoordinate;
	}
	/**
	 * Returns one string per slot, null where no entry was added.
	 */
	public String[] getValues(){
		String[] retval=new String[mEntries.length];
		for( int i=0;i<retval.length;i++ ){
			TextField tf=mEntries[i];
			retval[i]=null;
			if( tf!=null ) retval[i]=tf.getString();
		}
		return retval;
	}
	/**
	 * Retrieves the position format from the user interface
	 * 
	 * When the display has not yet been activated, the method returns the default format
	 * 
	 * @return the format of the coordinate
	 */
	private int getFormat(){
		if( mCoordinateFormat !=null ){
			int format=mCoordinateFormat.getSelectedIndex();
			// Popup index 0 maps to format 1, so formats are numbered from 1 in popup order.
			if( format >=0 ) return format + 1;
		}
		return 1;
	}
	private String toString(TextField tf){
		// With FLAG_DEZIMAL_SEP set, commas become points before parsing, e.g. "4712,14" becomes
		// "4712.14".
		if( PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DEZIMAL_SEP) ){
			return tf.getString().replace(',', '.');
		}
		return tf.getString();
	}
	/**
	 * With the flag set, the first '.' is replaced by ',' in strings longer than 3 chars before they
	 * go into a field, e.g. "4712.14" becomes "4712,14".
	 */
	private String toString(String pos){
		if( pos!=null && PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DEZIMAL_SEP) ){
			if( pos.length()>3 ){
				int p=pos.indexOf('.');
				if( p!=-1 ){
					pos=pos.substring(0,p)+','+pos.substring(p+1);
				}
			}
		}
		return pos;
	}
	public void itemStateChanged(Item item){
		if( item ==  mCoordinateFormat ){
			// Rebuild with the values converted into the new format, then rerun the label update
			// for the freshly created latitude and longitude fields.
			fill(getFormat());
			itemStateChanged(mLat);
			itemStateChanged(mLon);
			return;
		}
		if( item == mLat ){
			String val=null;
			try {
				int format=getFormat();
				// UTM (5) and CH1903 (6) get no converted label
				if( format!=5 && format!=6){
					val=toString(mLat);
					double aLat=convertString2Coordinate(val,format);
					// A parse failure of a half-typed value lands in the catch, which logs it and
					// resets the label to the bare name, so no stale converted label stays
					// visible.
					mLat.setLabel("Breite "+Coordinate.convert(aLat,format)+"\n");
				}
			} catch (Exception e) {
				Log.logErrorNoUi("Latitude: setLabel"+e+" val="+val);
				try {
					mLat.setLabel("Breite\n");
				} catch (Exception e2) {

				}
			}
			return;
		}
		if( item == mLon ){
			try {
				int format=getFormat();
				if( format!=5 && format != 6){
					double aLon=convertString2Coordinate(toString(mLon),format);
					mLon.setLabel("Länge "+Coordinate.convert(aLon,format)+"\n");
				}
			} catch (Exception e) {
				Log.logErrorNoUi("Longitude: setLabel"+e);
				try {
					mLon.setLabel("Länge\n");
				} catch (Exception e2) {
					return;
				}
			}
			return;
		}		
	}
	/**
	 * Rebuilds every item of the form for the given format. Whatever the fields hold is parsed
	 * first with mLastFormat; if that fails the preset is used, and if both are missing the fields
	 * start empty.
	 */
	private void fill(int format){
		String lat="";
		String lon="";
		StringBuffer log=new StringBuffer();
		Coordinate currentCoordinate=getCoordinate(mLastFormat,log);
		Coordinate presetCoordinate;
		if( currentCoordinate != null ){
			presetCoordinate = currentCoordinate;
		}
		else {
			presetCoordinate=mPresetCoord;
		}
		if( presetCoordinate!=null ){
			try{
				String[] latLon=convertCoordinate2String(presetCoordinate,format);
				lat=latLon[0];
				lon=latLon[1];
			}catch(Exception e){
				Log.logErrorNoUi("Prozessing presetValue",e);
			}
		}
		// coord is only needed to preselect the UTM zone, so without any position the current map
		// location is tried.
		Coordinate coord = presetCoordinate;
		if( coord==null ){
			try{
				coord=Application.getInstance().getMap().getLocation();
			}
			catch(Exception e){
				Log.logErrorNoUi("Position von Karte holen fehlgeschlagen!",e);
			}
		}
		// All items, including added entries, are removed here and appended again below in the
		// same order.
		deleteAll();
		mCoordinateFormat = new ChoiceGroup("Format",
				Choice.POPUP,
				Coordinate.COORDINATE_FORMATS_COMPRESSED,
				null);
		// format-1 is the inverse of the +1 in getFormat.
		mCoordinateFormat.setSelectedIndex(format-1, true);
		append(mCoordinateFormat);
		if( format==5 ){
			mLat = new TextField("N", toString(lat), 13,TextField.DECIMAL);
			mLon = new TextField("E", toString(lon), 13,TextField.DECIMAL);
			mLat.setLayout(Item.LAYOUT_EXPAND);
			mLon.setLayout(Item.LAYOUT_EXPAND);
			append(mLat);
			append(mLon);
			// Zone labels run 1..60; the zone z from lon2zone is selected at index z-1, e.g. zone
			// 32 at index 31.
			String[] zone=new String[60];
			for( int i=0;i<zone.length;i++){
				zone[i]=""+(i+1);
			}
			mZone=new ChoiceGroup("Zone",Choice.POPUP,zone,null);
			mZone.setLayout(Item.LAYOUT_EXPAND);
			if( coord!=null ){
				int z=TransversalMercatorProjection.lon2zone(coord.getLongitude());
				mZone.setSelectedIndex(z-1, true);
			}
			append(mZone);
		}
		else if( format==6 ){
			mLat = new TextField("N", toString(lat), 13,TextField.DECIMAL);
			mLon = new TextField("E", toString(lon), 13,TextField.DECIMAL);
			mLat.setLayout(Item.LAYOUT_EXPAND);
			mLon.setLayout(Item.LAYOUT_EXPAND);
			append(mLat);
			append(mLon);
		}
		else {
			String laDes="";
			String loDes="";
			// Labels get the converted value only when both strings have at least two characters.
			if( lat!=null && lon!=null && lat.length() > 1 && lon.length() > 1){
				double aLat=convertString2Coordinate(lat,format);
				double aLon=convertString2Coordinate(lon,format);

				laDes=" "+Coordinate.convert(aLat,format);
				loDes=" "+Coordinate.convert(aLon,format);
			}
			mLat = new TextField("Breite"+laDes+"\n", toString(lat), 13,TextField.DECIMAL);
			mLon = new TextField("Länge"+loDes+"\n", toString(lon), 13,TextField.DECIMAL);
			mLat.setLayout(Item.LAYOUT_EXPAND);
			mLon.setLayout(Item.LAYOUT_EXPAND);
			append(mLat);
			append(mLon);
		}
		mLastFormat=format;
		if( mEntries!=null ){
			for( int i=0; i < mEntries.length;i++){
				if( mEntries[i] != null ){
					// deleteAll removed the old items, so each entry is recreated with the same
					// label, text, size and constraints and appended after the coordinate fields.
					mEntries[i] = new TextField(mEntries[i].getLabel(),
							mEntries[i].getString(), 
							mEntries[i].getMaxSize(), 
							mEntries[i].getConstraints());
					append(mEntries[i]);
				}
			}
		}
		if( mLat != null ) GuiMaster.getDefaultDisplay().getDisplay().setCurrentItem(mLat);
	}
	/**
	 * Constructor
	 * @param title the title to use
	 * @param presetCoord the position to display or null if no position is available
	 * @param addLines the number of entries to add to the dialog
	 */
	public CoordinateDialog(String title, Coordinate presetCoord,int addLines) {
		super(title);
		mPresetCoord = presetCoord;
		addCommand(CMD_BACK);
		addCommand(CMD_OK);
		setItemStateListener(this);
		setCommandListener(this);
		// Allocated before fill runs, so the first fill finds only null slots and appends no
		// entries.
		mEntries=new TextField[addLines];
		fill(Coordinate.STD_COORDINATE_FORMAT);
	}

	public CoordinateDialog(String title, Coordinate presetCoord) {
		this(title,presetCoord,0);
	}
	/**
	 * Calls beyond addLines are ignored; each entry is appended after the items already on the
	 * form.
	 */
	public void addEntry(String label, String value, int maxLen, int constraints){
		if( mNextEntry < mEntries.length ){
			mEntries[mNextEntry]=new TextField(label,value,maxLen,constraints);
			append(mEntries[mNextEntry]);
			mNextEntry++;
		}
	}
	/**
	 * A leading '-' makes the result negative and is excluded from the length checks by requiring
	 * one more character. An empty string fails at charAt(0); formats 5 and 6 reach the default
	 * and return 0.
	 */
	private static double convertString2Coordinate (String value, int format){

		value = value.trim();
		int point=value.indexOf('.');
		int len=value.length();
		boolean pos=value.charAt(0) != '-';
		//Degree,minuten,sekunden DDMMSS
		//Degree,minuten,sekunden DDMMSS.SSS
		double degree=0;
		String scnds;
		String minu;
		String degr;
		switch (format){
		// Read as a plain decimal number; without a point one is inserted after two digits (three
		// when signed), e.g. "47123" becomes 47.123.
		case 3:
			if( pos ? len <5 : len<6 ){
				throw new IllegalArgumentException("0157 \"Eine Koordinate im Koordinaten-Format \"DD:MM.MMMMM\" muss mindestens 5 Zeichen lang sein. z.B.: 4712.14");
			}
			if ( point < 0 ){
				StringBuffer b=new StringBuffer(value);
				b.insert(pos ? 2: 3, '.');
				value=b.toString();
			}
			return Double.valueOf(value).doubleValue();
		case 1:{
			if( point >= 0 ){
				throw new IllegalArgumentException("0153 \"Im Koordinaten-Format \"DD:MM:SS\" kannst du kein Dezimaltrennzeichen verwenden, bitte verwende das Format \"DD:MM:SS.SSS\"");
			}
			if( pos ? len <5 : len<6 ){
				throw new IllegalArgumentException("0155 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS\" muss mindestens 5 Zeichen lang sein. z.B.: 471214");
			}
			// The last two digits are seconds, the two before them minutes, the rest degrees:
			// "471214" gives 47 + 12/60 + 14/3600 ≈ 47.2039.
			scnds=value.substring (len-2);//sekunden 08
			minu=value.substring(len-4,len-2);
			degr=pos ? value.substring(0, len-4): value.substring(1,len-4);
			degree=Double.valueOf(degr).doubleValue()
			+ (Double.valueOf(minu).doubleValue()/60)
			+ (Double.valueOf(scnds).doubleValue()/3600);
			return (pos ? degree : -degree);
		}
		case 2:
			if( pos ? len <5 : len<6 ){
				throw new IllegalArgumentException("0157 \"Eine Koordinate im Koordinaten-Format \"DD:MM.MMMMM\" muss mindestens 5 Zeichen lang sein. z.B.: 4712.14");
			}
			// Without a point one goes after the fourth digit (fifth when signed); minutes are the
			// text from two digits before the point, so "4712.14" gives 47 + 12.14/60 ≈ 47.2023.
			if ( point < 0 ){
				point = pos ? 4: 5;
				StringBuffer b=new StringBuffer(value);
				b.insert(point, '.');
				value=b.toString();
			}
			minu=value.substring(point - 2);
			degr=pos ? value.substring(0, point - 2): value.substring(1,point - 2);
			degree=Double.valueOf(degr).doubleValue()+(Double.valueOf(minu).doubleValue()/60);
			return (pos ? degree : -degree);
		case 4:
			if( pos ? len <7 : len<8 ){
				throw new IllegalArgumentException("0158 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS.SSSS\" muss mindestens 7 Zeichen lang sein. z.B.: 471214.0");
			}
			// For "471214.0" the point is at 6, seconds are "14.0", minutes "12" and degrees "47";
			// an unpointed value gets its point after six digits (seven when signed).
			if ( point < 0 ){
				point = pos ? 6: 7;
				StringBuffer b=new StringBuffer(value);
				b.insert(point, '.');
				value=b.toString();
			}
			scnds = value.substring(point-2);
			minu = value.substring(point-4,point-2);
			degr = pos? value.substring(0, point-4): value.substring(1,point-4);
			degree=Double.valueOf(degr).doubleValue()
			+ (Double.valueOf(minu).doubleValue()/60)
			+ (Double.valueOf(scnds).doubleValue()/3600);
			return (pos ? degree : -degree);
		default:
			break;
		}
		return degree;
	}
	/**
	 * Two-digit zero padding for minutes and seconds, e.g. 7 becomes "07".
	 */
	private static void paddedAdd(int val,StringBuffer val1){
		if( val < 10 ) val1.append("0");
		val1.append(String.valueOf(val));

	}
	/**
	 * Rounds half up by scaling with 10^dec and truncating: round(12.34567, 2) gives 1234.567 +
	 * 0.5, then 1235, then 12.35.
	 */
	private static double round(double val, int dec){

		double f=1;
		for (int i=0;i<dec;i++){
			f*=10;
		}
		return ((long)((val*f)+0.5))/f;	

	}
	/**
	 * Pads only the integer part, e.g. 5.5 becomes "05.5"; the fraction keeps whatever digits
	 * String.valueOf produces.
	 */
	private static void paddedAdd(double val, int dec,StringBuffer val1){

		val=round(val,dec);
		if( val < 10.0 ){
			val1.append("0");
		}
		val1.append(String.valueOf(val));
	}
	/**
	 * Sets the coordinate in the desired format
	 * @param coord the position to set
	 * @param format
	 * @throws Exception 
	 */
	private static String[] convertCoordinate2String(Coordinate coord,int format) throws Exception{
		String[] retVal=new String[2];
		if( format== 5 ){
			// Element 1 goes into the latitude field and element 0 into the longitude field,
			// truncated to whole units; getCoordinate reads them back in the same crossed order.
			double[] values=TransversalMercatorProjection.ll2utm(coord.getLatitude(), coord.getLongitude());
			retVal[0]=String.valueOf((int)values[1]);
			retVal[1]=String.valueOf((int)values[0]);
		}
		else if( format== 6 ){
			double[] values=Ch1903Projection.ll2ch1903(coord.getLatitude(), coord.getLongitude());
			retVal[0]=String.valueOf((int)values[1]);
			retVal[1]=String.valueOf((int)values[0]);
		}
		else	{
			retVal[0]= convertCoordinate2String(coord.getLatitude(), format);
			retVal[1]= convertCoordinate2String(coord.getLongitude(), format);
		}
		return retVal;
	}
	/**
	 * Sets the coordinate in the desired format
	 * @param val the value to use
	 * @param format
	 */
	private static String convertCoordinate2String(double val,int format){
		StringBuffer eb=new StringBuffer();
		// The sign is split off so the degree and minute arithmetic works on a positive value;
		// format 3 keeps the sign inside the number itself.
		if( val < 0 && format != 3 ){
			eb.append('-');
			val=-val;
		}
		switch (format){
		// 47.2039 gives 47 degrees, then 12.234 minutes, kept as 12, then 0.234*60 ≈ 14 seconds,
		// so "471214"; seconds are truncated, not rounded.
		case 1:{
			int degree=(int)val;
			val=(val-(double)degree)*60;
			int minute=(int)val;
			val=(val-(double)minute)*60;
			eb.append(String.valueOf(degree));
			paddedAdd(minute,eb);
			paddedAdd((int)val,eb);
			break;
		}
		// Decimal minutes are rounded to four places, e.g. 47.2023333 gives "47" followed by
		// "12.14".
		case 2:{
			int degree=(int)val;
			val=(val-(double)degree)*60;
			eb.append(String.valueOf(degree));
			paddedAdd(val,4,eb);
			break;
		}
		case 4:
		{
			int degree=(int)val;
			val=(val-(double)degree)*60;
			int minute=(int)val;
			val=(val-(double)minute)*60;
			eb.append(String.valueOf(degree));
			paddedAdd(minute,eb);
			paddedAdd(val,2,eb);
			break;
		}
		case 3:
			return String.valueOf(round(val,4));
		default:
			throw new IllegalArgumentException("convertCoordinate2String, unsupported format "+format);
		}
		return eb.toString();
	}
	/**
	 * Reads the entered values and converts them into a coordinate
	 * @param format the format of the entered values
	 * @param log receives the error text, may be null
	 * @return the coordinate or null if the input is invalid
	 */
	private Coordinate getCoordinate(int format, StringBuffer log){
		// Starts from the preset values when there is one, otherwise from (0.0, 0.0, -1), and only
		// latitude and longitude are overwritten below.
		Coordinate tmpCoor = new Coordinate(0.0,0.0,-1);

		if( mPresetCoord!=null ){
			tmpCoor.transferValues( mPresetCoord); 
		}
		// An empty field makes the result null with a message in log.
		if( mLat == null  || mLat.getString().length()== 0 ){
			if(log!=null)log.append( "0152 Kein Wert eingegeben!");
			return null;
		}
		if( mLon == null  || mLon.getString().length()== 0 ){
			if(log!=null)log.append( "0152 Kein Wert eingegeben!");
			return null;
		}
		if( format==5 ){

			try{

				// Both fields are parsed as float, and the zone popup index is turned back into a
				// zone number by adding 1.
				double min=Float.valueOf(toString(mLat)).floatValue();
				double max=Float.valueOf(toString(mLon)).floatValue();
				double[] latLon=TransversalMercatorProjection.utm2ll(max, min,mZone.getSelectedIndex()+1);
				tmpCoor.setLatitude(latLon[0]);
				tmpCoor.setLongitude(latLon[1]);
				return tmpCoor;
			}
			catch(Exception e){
				if( log!=null ) log.append( "0151 Ung\u00fcltige UTM Coordinate! "+e.toString());
				return null;
			}
		}
		if( format==6 ){

			try{

				double min=Float.valueOf(mLat.getString()).floatValue();
				double max=Float.valueOf(mLon.getString()).floatValue();
				double[] latLon=Ch1903Projection.ch19032ll(max, min);
				tmpCoor.setLatitude(latLon[0]);
				tmpCoor.setLongitude(latLon[1]);
				return tmpCoor;
			}
			catch(Exception e){
				if( log!=null ) log.append( "0151 Ung\u00fcltige UTM Coordinate! "+e.toString());
				return null;
			}
		}
		// Each axis is parsed separately so the log names the one that failed.
		try{
			tmpCoor.setLatitude(convertString2Coordinate(toString(mLat),format));
		}
		catch(Exception e){
			if( log!=null )log.append( StringHelper.replaceVariables("0031 Ung\u00fcltige Breite: @",new String[]{toString(mLat)})+" "+e.toString());
			return null;
		}
		try{
			tmpCoor.setLongitude(convertString2Coordinate(toString(mLon),format));
		}
		catch(Exception e){
			if( log!=null )log.append( StringHelper.replaceVariables("0032 Ung\u00fcltige L\u00e4nge: @",new String[]{mLon.getString()})+" "+e.toString());
			return null;
		}
		return tmpCoor;
	}
	/**
	 * Updates the position to use according to user input
	 * evaluation second level. Derived classes can use it to
	 * do specialized processing.
	 * @return true if the update was sucsessfull
	 */
	public boolean onValueEnteredInt(){
		// On failure the reason collected by getCoordinate is logged and mCoordinate stays null,
		// so getCoordinate() reports that nothing was accepted.
		StringBuffer errorLog = new StringBuffer();
		mCoordinate=getCoordinate(getFormat(),errorLog);
		if( mCoordinate==null ){
			Log.logError(errorLog.toString());
			return false;
		}
		return onValueEntered(mCoordinate);
	}
	/**
	 * Evaluation, after the coordinate is available
	 * The default implementation does nothing
	 * @param coord
	 * @return true if successful, otherwise the displayable will not be closed
	 */
	protected boolean onValueEntered(Coordinate coord){
		return true;
	}
	/**
	 * Displays the position input-dialog
	 */
	public void showDisplayable() {
		// Cleared so that a value from an earlier display is not reported before the user confirms
		// again.
		mCoordinate=null;
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}
}
