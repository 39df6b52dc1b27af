/*
 * Runs a place-name search over a selectable location database and pages the matches into a
 * results list. load fills the database choice, search resolves the chosen entry to a path and
 * opens a FileRecordEnumeration, and appendNext/appendPrevious build pages of at most 16 records
 * with optional Previous/Next rows. Picking a record parses its stored coordinate and hands it to
 * gotoLocation, which either opens it directly or lets the user choose a map first. A static
 * instance, remembered database selection, the form ticker (busy marker) and the lockUI flag are
 * shared between these steps.
 */
package fendelor.location;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import fendelor.apps.common.PhoneInfo;
import fendelor.db.FileRecord;
import fendelor.db.FileRecordEnumeration;
import fendelor.db.FileRecordEnumerationFactory;
import fendelor.gui.GuiMaster;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapList;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringTokenizer;
import fendelor.util.UITask;

public abstract class LocationSearchDialog extends Form implements CommandListener
{
    /* Behavior-Flags */
    public static int FLAG_NO_MAP_SELECTION = 0x0001; // do not open MapList after locating a waypoint
    public static int FLAG_AUTO_CHOOSE_IF_ONE_ENTRY = 0x0002; // automatically open MapList, if only one point is found
    /* Controls */
    private TextField mLocationSearchField;
    /**
     * Rebuilt for every page; holds the visible rows, including any Previous/Next navigation rows.
     */
    List mResultsList;
    /**
     * FileRecords of the current page in display order, so row index minus mOffset gives the
     * record.
     */
    private Vector mResult = new Vector();
    private final static int MAXDISPLAY_RECORD_NUM = 16;

    private static LocationSearchDialog Instance = null;
    private FileRecordEnumeration currentEnumeration;
    private Vector mDbEntries = null;
    /**
     * Set by showProgress; while true commandAction ignores everything but Back. showDisplayable,
     * a search command and getResultsList clear it.
     */
    private boolean lockUI = false;
    private ChoiceGroup mDBList = null;
    /**
     * 1 when a Previous row sits at index 0 of mResultsList, otherwise 0; e.g. with it set, row 3
     * maps to mResult index 2.
     */
    private int mOffset = 0;
    private Coordinate mCurCoordinate;
    /**
     * Static, so the chosen database index survives a new dialog; saved when the dialog is left
     * with Back.
     */
    private static int mLastPos;
    private int mFlags;
    private String mResultListTitle;
    /**
     * Non-null only for a search started through searchDirect; Back on the results list then
     * leaves the dialog instead of returning to the form.
     */
    private String mSearchDirectString;


    private static final Command CMD_SEARCH = new Command("Suche", Command.SCREEN, 1);
    private static final Command CMD_NEXT = new Command("Vorblättern", Command.SCREEN, 1);
    private static final Command CMD_PREVIOUS = new Command("Zurückblättern", Command.SCREEN, 1);
    private static final Command CMD_BACK = GuiMaster.BACK_CMD;

    // LocationSearchDialog reuses it´s instance. Resetting will cause a new dialog.
    public static void initStatic()
    {
        Instance = null;
    }
    public abstract boolean openMap(MapDescriptorBase map, Coordinate coord);
    public abstract MapDescriptorBase getOpenedMap();
    public abstract void hide();
 
    public static LocationSearchDialog getInstance(){
        if (Instance != null){
            // Reused instance: the old search text is cleared and the saved database selection
            // restored, falling back to 0 when the list has shrunk below it.
            Instance.mLocationSearchField.setString("");
            int listElementsCount = Instance.mDBList.size();
            if (listElementsCount <= mLastPos)
                mLastPos = 0;
            if(listElementsCount > 0)
                Instance.mDBList.setSelectedIndex(mLastPos, true);
        }

        // Null until a dialog has been constructed or after initStatic.
        return Instance;
    }
    public static List getResultsList(){
        if (Instance != null)
            if (Instance.mResultsList != null)
                if (Instance.mResultsList.size() > 1){
                    Instance.lockUI = false;
                    return Instance.mResultsList;
                }
        return null;
    }
    public void load(Vector entries)
    {
        // Kept parallel to mDBList, so the selected index in search maps back to the full entry
        // path.
        mDbEntries = entries;
        mDBList.deleteAll();
        int size = entries.size();
        for (int i = 0; i < size; ++i)
        {
            String dbName = (String) entries.elementAt(i);
            if (dbName.endsWith("/"))
            {
                // A trailing slash is dropped before cutting, so "maps/cities/" becomes
                // "maps/cities" and then "/cities"; the displayed name keeps its leading slash.
                dbName = dbName.substring(0, dbName.length() - 1);
            }
            dbName = dbName.substring(dbName.lastIndexOf('/'));
            mDBList.append(dbName, null);
        }
        int listElementsCount = mDBList.size();
        if (listElementsCount <= mLastPos)
            mLastPos = 0;
        mDBList.setSelectedIndex(mLastPos, true);
    }
    public LocationSearchDialog()
    {
        this(0, "Ortsliste");
        // Registered only by this constructor; the two-argument one leaves Instance untouched.
        Instance = this;
    }
    public void searchDirect(final String searchText)
    {
        if (searchText != null)
        {
            mSearchDirectString = searchText;
            search(searchText);
        }

    }
    public LocationSearchDialog(int flags, String resultListTitle)
    {
        super("Ortsuche");
		// The form ticker doubles as the busy marker checked first in commandAction, so it starts
		// cleared.
		setTicker(null); 
        mFlags = flags;
        mResultListTitle = resultListTitle;
        // Anonymous dialogs and tasks below reach this dialog through This.
        This = this;
        mLocationSearchField = new TextField("Ortsname", "", 32, TextField.ANY);
        addCommand(CMD_SEARCH);
        append(mLocationSearchField);
        append(new Spacer(5, 5));
        mDBList = new ChoiceGroup("Ortsverzeichnis", ChoiceGroup.EXCLUSIVE);
        append(mDBList);
        initResultsList();
        addCommand(CMD_BACK);
        setCommandListener(this);
    }
    public void showDisplayable()
    {
		GuiMaster.getDefaultDisplay().setCurrent(this);
        lockUI = false;
    }
    public void setLocation(Coordinate coord)
    {
        mCurCoordinate = coord;
    }
    /**
     * A fresh List per page, so paging commands added for an earlier page do not carry over. When
     * PhoneInfo.isVendor(VENDOR_ANDROID) holds the list is EXCLUSIVE, otherwise IMPLICIT.
     */
    private void initResultsList()
    {
        if (mResultsList != null)
        {
            mResultsList.deleteAll();
        }
        // A new List replaces the old one after its rows are cleared, so commands added for a
        // previous page never remain.
        mResultsList = new List(mResultListTitle, PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)?List.EXCLUSIVE:List.IMPLICIT);
        mResultsList.setCommandListener(this);
        mResultsList.setFitPolicy(List.TEXT_WRAP_ON);
        mResultsList.addCommand(CMD_BACK);
    }
    private void search(final String locationString)
    {
		// While this ticker is set, commandAction returns at once, so no command, not even Back,
		// runs during the search.
		setTicker(new Ticker("Suche...")); 
        Executor.exec(new UITask(){
            String path;
            public void init() throws Exception
            {
                // resolve the selected location database and start the search
                String pk = (String) mDbEntries.elementAt(mDBList.getSelectedIndex());
	            // Entries already ending in "/" or "pk"/"PK" are used as they are, others get a
	            // slash: "db/cities" becomes "db/cities/".
	            path = (pk.endsWith("/") || pk.endsWith("pk") || pk.endsWith("PK"))? pk: (pk+"/");
                currentEnumeration = FileRecordEnumerationFactory.create(path, locationString);
            };
            public void show()
            {
				setTicker(null); 
                if (mErr == null)
                {
                    // An empty result still shows the results list with a single no-matches row
                    // and an empty mResult.
                    if (!currentEnumeration.hasNextElement()) 
                    {	
                        initResultsList();
                        mOffset = 0;
                        mResult.removeAllElements();
                        mResultsList.append("Keine Treffer'" + locationString + "'", null);
                        GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
                    }
                    else 
                    {
                        appendNext(true);
                    }
                }
                else
                {
                    hide();
                    // Paths containing "net" are reported as connection errors, all others as
                    // search errors.
                    if (path != null && path.indexOf("net") != -1)
                    {
                        Log.logError("Verbindungsfehler:", mErr);
                    }
                    else
                    {
                        Log.logError("Suchefehler:", mErr);
                    }
                }
            };
        });
    }
    /**
     * Shows the next up to 16 records from the enumeration's current position; reset is true only
     * for the first page after a search.
     */
    private void appendNext(boolean reset)
    {
        String msg = "";
        int amount = 0;
        int distance;
        mOffset = 0;
        initResultsList();

        mResult.removeAllElements();
        if (reset)
        {

            // On the first page the Previous row is decided before reading; on later pages it is
            // decided after reading.
            if (currentEnumeration.hasPreviousElement())
            {
                mResultsList.addCommand(CMD_PREVIOUS);
                mResultsList.insert(0, CMD_PREVIOUS.getLabel(), null);
                mOffset = 1;//because of additional CMD_PREVIOUS
            }
        }
        while (currentEnumeration.hasNextElement()) 
        {
            FileRecord e = currentEnumeration.getNextRecord();
            if (mCurCoordinate != null)
            {
                // The distance is divided by 1000 and truncated for the km label, e.g. 12345.6
                // becomes "12km".
                distance = (int) (mCurCoordinate.distance(parsCoord(e.getValue())) / 1000.0);
                msg = e.getKey() + " [" + distance + "km]";
                mResultsList.append(msg, null);
            }
            else
            {
                mResultsList.append(e.getKey(), null);
            }
            mResult.addElement(e);
            ++amount;
            // Stopping at MAXDISPLAY_RECORD_NUM leaves the enumeration after the page's last
            // record, where the next appendNext continues.
            if (amount == MAXDISPLAY_RECORD_NUM)
            {
                break;
            }
        }
        if (!reset)
        {
            if (currentEnumeration.hasPreviousElement())
            {
                mResultsList.addCommand(CMD_PREVIOUS);
                mResultsList.insert(0, CMD_PREVIOUS.getLabel(), null);
                if (mOffset == 0)
                {
                    mOffset = 1;
                }
            }
        }

        // The Next row is always the last row, after all records, so it does not shift the record
        // indices.
        if (currentEnumeration.hasNextElement())
        {
            mResultsList.addCommand(CMD_NEXT);

            mResultsList.append(CMD_NEXT.getLabel(), null);
        }
        // With FLAG_AUTO_CHOOSE_IF_ONE_ENTRY and exactly one record, the list is skipped and the
        // location opened at once.
        if (mResult.size() == 1 && (mFlags & FLAG_AUTO_CHOOSE_IF_ONE_ENTRY) > 0)
            gotoLocation(parsCoord(((FileRecord) mResult.elementAt(0)).getValue()));
        else
        {
            int numberElements = mResultsList.size();
            if (numberElements > 1)
            {
                for (int i = 0; i < numberElements; i++)
                {
                    mResultsList.setFont(i, GuiMaster.FONT_SMALL);
                }
                mResultsList.setSelectedIndex(0, true);
            }
            GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
        }
    }

    /**
     * Rebuilds the page before the current one and leaves the enumeration on that page's last
     * record, so a following Next continues after it.
     */
    private void appendPrevious()
    {
        String msg = "";
        int amount = 0;
        int distance;
        mOffset = 0;
        initResultsList();
        // Counts only records, not navigation rows, so it equals how far back the current page
        // reaches.
        int shown = mResult.size();
        mResult.removeAllElements();
        // step back to the first record shown, so the next read returns the record before it
        for (int i = 1; i < shown && currentEnumeration.hasPreviousElement(); i++)
        {
            currentEnumeration.getPreviousRecord();
        }
        while (currentEnumeration.hasPreviousElement())
        {
            FileRecord e = currentEnumeration.getPreviousRecord();
            // Records are read backwards, so each is inserted at the front to keep ascending
            // order.
            mResult.insertElementAt(e, 0);
            ++amount;
            if (amount == MAXDISPLAY_RECORD_NUM)
            {
                break;
            }
        }
        // Checked before moving forward again, because that move changes what lies before the
        // cursor.
        boolean hasPrevious = currentEnumeration.hasPreviousElement();
        // move on to the last record of this page
        for (int i = 1; i < amount; i++)
        {
            currentEnumeration.getNextRecord();
        }
        int listElementsCount = mResult.size();
        for (int i = 0; i < listElementsCount; i++)
        {
            FileRecord e = (FileRecord) mResult.elementAt(i);
            if (mCurCoordinate != null)
            {
                distance = (int) (mCurCoordinate.distance(parsCoord(e.getValue())) / 1000.0);
                msg = e.getKey() + " [" + distance + "km]";
                mResultsList.append(msg, null);
            }
            else
            {
                mResultsList.append(e.getKey(), null);
            }
        }
        if (hasPrevious)
        {
            mResultsList.addCommand(CMD_PREVIOUS);
            mResultsList.insert(0, CMD_PREVIOUS.getLabel(), null);
            mOffset = 1;
        }
        if (currentEnumeration.hasNextElement())
        {

            mResultsList.addCommand(CMD_NEXT);
            mResultsList.append(CMD_NEXT.getLabel(), null);
        }
        if (mResultsList.size() > 1)
        {
            mResultsList.setSelectedIndex(0, true);
        }
        GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
    }

    /**
     * Shows the results list as a waiting screen and locks input until the map has been opened or
     * the dialog is shown again.
     */
    public void showProgress()
    {
        if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID))
            mResultsList.setTicker(new Ticker("Ortsuche"));
        else
        {
            mResultsList.deleteAll();
            mResultsList.append("Warten...", Icons.getDialogIcon("hourglass.png"));
        }
        GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
        lockUI = true;
        mOffset = 0;
    }
    /**
     * Decodes the record value as text and splits it on '(', ';' and ')': "(48.1;11.5)" gives
     * latitude 48.1 and longitude 11.5.
     */
    private Coordinate parsCoord(byte[] bv)
    {
        String inStr = new String(bv);
        double lat = -1, lon = -1;
        StringTokenizer st = new StringTokenizer(inStr, "(;)");
        if (st.hasMoreTokens())
        {
            lat = Double.parseDouble(st.nextToken());
        }
        if (st.hasMoreTokens())
        {
            lon = Double.parseDouble(st.nextToken());
        }
        // A missing part is logged, but a Coordinate is still returned with -1 in that position.
        if (lat == -1 || lon == -1)
        {
            Log.logErrorNoUi("Location DB Error!");
        }
        Coordinate coord = null;
        coord = new Coordinate(lat, lon, -1);
        return coord;
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            if (getTicker() != null)
            {
                return;
            }

            if (c == CMD_BACK)
            {
                // Back from the results list returns to the search form unless the search came
                // from searchDirect.
                if (d == mResultsList && mSearchDirectString == null) 
                {
                    showDisplayable();
                }
                else
                {
                    mLastPos = mDBList.getSelectedIndex();
                    hide();
                }
            }
            else if (lockUI)
            {
                // UI is locked, ignore input
            }
            else
            {
                if (c == CMD_SEARCH)
                {
                    if (mLocationSearchField.getString().trim().equals(""))
                    {
                        // An empty search field opens coordinate entry instead; inside this
                        // anonymous dialog This refers to the search dialog.
                        new CoordinateDialog("Punkt hinzufügen", null, 0)
                        {
                            public void commandAction(Command command,Displayable d)
                            {
                                CoordinateDialog cd = (CoordinateDialog)d;
                                if (command == CoordinateDialog.CMD_BACK)
                                {
                                    This.showDisplayable();
                                }
                                else if (command == CoordinateDialog.CMD_OK)
                                {
                                    // Invalid input keeps the coordinate dialog open.
                                    if (!cd.onValueEnteredInt())
                                    {
                                        return;
                                    }
                                    Coordinate coord = cd.getCoordinate();
                                    if (coord != null)
                                    {
                                        This.gotoLocation(coord);
                                    }
                                    else
                                    {
                                        This.showDisplayable();
                                    }
                                }
                            }
                        }.showDisplayable();
                    }
                    else
                    {
                        // A search from the form clears the direct-search mark so Back returns to
                        // the form.
                        mSearchDirectString = null;
                        search(mLocationSearchField.getString());
                    }
                    lockUI = false;
                }
                else if (c == CMD_NEXT)
                {
                    appendNext(false);
                }
                else if (c == CMD_PREVIOUS)
                {
                    appendPrevious();
                }
                else if (d == mResultsList)
                {
                    int selIndex = mResultsList.getSelectedIndex();
                    // Navigation rows are recognised by their label text, for devices that select
                    // rows instead of issuing the commands.
                    if (mResultsList.getString(selIndex).equals(CMD_NEXT.getLabel()))
                    {
                        appendNext(false);
                    }
                    else if (mResultsList.getString(selIndex).equals(CMD_PREVIOUS.getLabel()))
                    {
                        appendPrevious();
                    }
                    else
                    {
                        // Navigation rows are matched by label above, so only record rows and the
                        // no-matches row reach here.
                        int pos = (selIndex - mOffset);
                        // The bounds check drops the no-matches row, since mResult is then empty.
                        if (pos >= 0 && pos < mResult.size())
                        {
                            FileRecord f = (FileRecord) mResult.elementAt(pos);
                            gotoLocation(parsCoord(f.getValue()));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure while handling a command is logged instead of propagating to the UI
            // framework.
            Log.logError("0078 Positionieren fehlgeschlagen!", ex);
        }
    }
    final void gotoLocation(final Coordinate coord)
    {
        // FLAG_NO_MAP_SELECTION skips map choice; openMap gets a null map and only the coordinate.
        if ((mFlags & FLAG_NO_MAP_SELECTION) != 0)
            This.openMap(null, coord);
        else
        {
            // Map choice for the coordinate: selecting a map opens it in a background task,
            // cancelling returns to the search form.
            final MapList list = new MapList()
            {
                public void selected(int pos, final MapDescriptorBase aMapDescriptor)
                {
                    if (aMapDescriptor != null)
                    {
						This.showProgress();
						Executor.exec(new UITask()
                        {
                            public void init() throws Exception
                            {
                                // An atlas is pointed at the coordinate before opening so it can
                                // pick the matching sheet.
                                if (aMapDescriptor instanceof MapAtlas)
                                {
                                    ((MapAtlas) aMapDescriptor).setMapIndex(coord);
                                }
                                This.openMap(aMapDescriptor, coord);
                            }

                            public void show()
                            {
                                // Clears the ticker that showProgress sets on Android.
                                mResultsList.setTicker(null);
                                if (mErr == null)
                                {
                                    // Only a successful open closes the dialog; on error the
                                    // results list stays shown.
                                    This.hide();
                                }
                                else
                                {
                                    Log.logError("ERR:", mErr);
                                }
                            }
                        });

                    }
                    else
                    {
                        // Calls the MapList's own hide below, which shows the search form again.
                        hide();
                    }
                }

                public void hide()
                {
                    This.showDisplayable();
                }
            };
            
            Executor.exec(new UITask()
            {
                public void init() throws Exception
                {
                    // Candidate maps are gathered from the coordinate and the currently opened map
                    // before the list is shown.
                    list.initMaps(coord, getOpenedMap());
                }

                public void show()
                {
                    if (mErr == null)
                    {
                        list.showDisplayable();
                    }
                    else
                    {
                        Log.logError("0096 Open track failed!", mErr);
                    }
                }
            });
        }
    }
    /**
     * Assigned in the two-argument constructor; used by the anonymous classes above.
     */
    LocationSearchDialog This = null;
}
