/*
 * Adds a tour search to the application's search menu, collects search criteria in a form, runs
 * the search online or offline in the background, shows the hits page by page, and opens a chosen
 * tour on a matching map. init registers the singleton as callback for two menu ids: one starts a
 * new search and one reopens the last result. TrackSearchDialog copies the form values into a new
 * TrackSearchRequest held in the static TrackSearchRequest.mLastSearch, runs it through Executor,
 * then pages a List over the request's mStartIdx/mEndIdx window. Picking a tour loads its track,
 * opens a map that covers it and then opens the track. A tour that is not free, when the map
 * permission is missing, first goes through showTourLicenseDialog. The static mApp, mThis,
 * mResItem and mLastSearch are shared by every dialog instance.
 */
package fendelor.plugins.TrackSearch;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IMenu;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.IProvider;
import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.ItemFactory;
import fendelor.gui.doc.Document;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.location.LocationSearchDialog;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapLoader;
import fendelor.track.TrackPoint;
import fendelor.track.tour.TrackDB;
import fendelor.track.tour.TrackItem;
import fendelor.track.tour.TrackSearchRequest;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.UITask;


/**
 * Menu callback for the plugin. Its only instance lives in mThis, is created by init and is
 * reached through the menu ids below.
 */
public class TrackSearch implements IMenuCallback
{
    public static final int MinAllowedFreeZoomLevel = 2;
    

    /**
     * Ids are wrapped in Integer when registered and come back unchanged to onMenuItemSelected. 1
     * starts a search and 2 reopens the last result.
     */
    private static final int MENU_ID_START = 1;
    private static final int MENU_ID_RES = 2;

    /**
     * Page size for the results list, read once from the phone profile when the class loads. A
     * page shows at most this many tours, plus up to two paging rows.
     */
    private static int DISP_LIST_SIZE = PhoneInfo.getPhone().mMaxListSize;
    /**
     * Direction codes for append(int). PREV moves the window back, CUR redraws from the current
     * start, and NEXT moves forward from the current end.
     */
    private static final int PREV = 1;
    private static final int CUR = 2;
    private static final int NEXT = 3;

    /**
     * Set by init and cleared by uninit. The dialog code dereferences it without a null check, so
     * dialogs must only run between those calls.
     */
    static IApplication mApp;
    static TrackSearch mThis;

    public boolean mBusy;

    private TrackSearch()
    {
    }

    public static String getPluginName()
    {
        return "TrackSearch";
    }

    /**
     * Must run before any menu selection can arrive, because it creates the instance that the menu
     * entries call back into.
     */
    public static void init(IApplication app) throws Exception
    {
        mApp = app;
        mThis = new TrackSearch();

        mApp.getSearchMenu().addMenuItem("Tourensuche", "tsearch.png", mThis, new Integer(MENU_ID_START));
        mApp.getSearchMenu().updateItems();

        // Registers the same instance under MENU_ID_RES, so a callback from Document takes the
        // same path as the "Suchergebnis" menu entry.
        Document.setCallback(mThis, new Integer(MENU_ID_RES));

    }

    public static void uninit(IApplication app)
    {
        mApp = null;
        mThis = null;
    }

    private static String getAbsolutePathFromUrl(String url) throws Exception
    {
        String local_root = mApp.getDirectory("app");
        String resStr;

        if (url.startsWith("http://"))
        {

            throw new RuntimeException("URL based: Not implemented!");

        }
        else if (url.endsWith(".pk"))
        {

            throw new RuntimeException("PK based: Not implemented!");

        }
        else
        {

            resStr = StringHelper.ensureSlashAtTheEnd(local_root) + url;

        }

        return resStr;

    }

    /**
     * Both buttons end on a new TrackSearchDialog and differ only in the net mode and the loader's
     * dontConnect flag. Timeout FOREVER keeps the alert up until a command is chosen.
     */
    private static void askOnOffline()
    {
        Alert a = new Alert("Tourenservice", "Hinweis: bei der Option 'Ohne Netz' können nur bereits vorgeladene Touren offline verwendet werden.", null, AlertType.CONFIRMATION);
        a.addCommand(new Command("Mit Netz", Command.CANCEL, 1));
        a.addCommand(new Command("Ohne Netz", Command.BACK, 2));

        a.setCommandListener(new CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                // The command is identified by its label, so both label strings must change
                // together. Every command other than "Mit Netz", including "Ohne Netz", selects
                // offline mode.
                if (c.getLabel().equals("Mit Netz"))
                {
                    NetContentLoader.getInstance().dontConnect(false);
                    GuiMaster.getDefaultDisplay().setCurrent(new TrackSearchDialog(TrackSearchDialog.NET_MODE_ONLINE));
                }
                else
                {
                    NetContentLoader.getInstance().dontConnect(true);
                    GuiMaster.getDefaultDisplay().setCurrent(new TrackSearchDialog(TrackSearchDialog.NET_MODE_OFFLINE));
                }
            }
        });
        a.setTimeout(Alert.FOREVER);
        GuiMaster.getDefaultDisplay().setCurrent(a);
    }

    /**
     * Ids that are not Integer, and unknown numbers, are ignored.
     */
    public void onMenuItemSelected(Object id)
    {
        if (id instanceof Integer)
        {
            switch (((Integer) id).intValue())
            {
                case MENU_ID_START:
                    // With map properties present, the user chooses online or offline. Otherwise
                    // the net maps are loaded and an online dialog is passed along, so no offline
                    // choice is offered.
                    if (MapLoader.hasMapProperties())
                    {
                        askOnOffline();
                    }
                    else
                    {
                        MapLoader.loadNetMaps(new TrackSearchDialog(TrackSearchDialog.NET_MODE_ONLINE), null);
                    }

                    break;

                case MENU_ID_RES:
                    // With no stored result, the selection does nothing.
                    if (TrackSearchDialog.hasLastSearchResult())
                    {
                        // This dialog only hosts the results list. fillLastSearchResult clears
                        // mIsShown, so the list gets "Neu Suche", and Back goes to the map instead
                        // of the never-shown form.
                        TrackSearchDialog ds = new TrackSearchDialog(TrackSearchDialog.NET_MODE_NOT_SET);
                        ds.fillLastSearchResult();
                        GuiMaster.getDefaultDisplay().setCurrent(ds.mResultsList);
                    }
                    break;
            }
        }
    }

    /**
     * One form that also owns the results list. It handles commands from both, reacts to item
     * changes and location fixes, and is a Runnable so callSerially can refresh the location field
     * on the UI thread after a GPS fix.
     */
    static class TrackSearchDialog extends Form implements CommandListener, ItemStateListener, ILocationListener, Runnable
    {
        private final static Command CMD_SEARCH = new Command("Suche", Command.OK, 2);
        private final static Command CMD_NEW_SEARCH = new Command("Neu Suche", Command.OK, 3);

        private final static Command CMD_BACK = GuiMaster.BACK_CMD;
        private final static Command CMD_NEXT = new Command("Vorblättern", Command.SCREEN, 1);
        private final static Command CMD_PREVIOUS = new Command("Zurückblättern", Command.SCREEN, 1);

        private final static Command CMD_BUTTON = new Command("Button", Command.ITEM, 1);

        private TextField mLocationSearchField;
        private ChoiceGroup mSearchModeChoice;
        private ChoiceGroup mDistanceChoice;
        private ChoiceGroup mDurationChoice;
        private ChoiceGroup mSortChoice;
        private ChoiceGroup mTypeChoice;
        private ChoiceGroup mDifficultyChoice;
        private ChoiceGroup mExModeChoice;
        private Coordinate mCoordinate;

        /**
         * Replaced with a new List each time a page is built. It is public because
         * onMenuItemSelected shows it directly.
         */
        public List mResultsList;
        /**
         * Reused progress ticker, set while a search is running.
         */
        private Ticker mTicker = new Ticker("...");
        /**
         * Alias of the form for the anonymous classes below, where this refers to the inner
         * object.
         */
        TrackSearchDialog This = this;

        /**
         * Number of paging rows (0 or 1) placed above the first tour. commandAction subtracts it
         * when it turns a list row into a result index.
         */
        private int mOffset = 0;

        /**
         * Handle of the "Suchergebnis" menu entry. It is static so that all dialog instances share
         * it and the entry is added once while it stays in the menu.
         */
        private static Object mResItem;


        /**
         * NOT_SET is used only when redisplaying an old result. setItems treats it like OFFLINE.
         */
        private static final int NET_MODE_NOT_SET = 0;
        private static final int NET_MODE_ONLINE = 1;
        private static final int NET_MODE_OFFLINE = 2;
        private int mOnlineMode;

        /**
         * True while the criteria form has been shown. It decides where Back from the list goes
         * and whether the list offers "Neu Suche".
         */
        public boolean mIsShown = true;




        private static String LastSearchMode = "LastSearchMode";
        private static String LastSearchSort = "LastSearchSort";
        private static String LastSearchDuration = "LastSearchDuration";
        private static String LastSearchDifficulty = "LastSearchDifficulty";
        private static String LastSearchDistance = "LastSearchDifficulty";

        /**
         * mCoordinate starts as the map's current location and may be null. The form starts in
         * basic mode (setItems(false)).
         */
        public TrackSearchDialog(int onlineMode)
        {
            super("Tourensuche");


            setTicker(null);

            mOnlineMode = onlineMode;
            mCoordinate = mApp.getMap().getLocation();

            addCommand(CMD_SEARCH);
            addCommand(CMD_BACK);

            setCommandListener(this);
            setItemStateListener(this);

            setItems(false);
        }

        /**
         * Runs inside the search task after a search. It adds the results entry when a non-empty
         * result exists and the entry was never added or is no longer in the menu.
         */
        private void updateLastSearchItems()
        {
            IMenu menu = mApp.getSearchMenu();
            if (TrackSearchDialog.hasLastSearchResult() && (mResItem == null || !menu.contains(mResItem)))
            {
                mResItem = menu.addMenuItem("Suchergebnis", "search_res.png", mThis, new Integer(MENU_ID_RES));
                menu.updateItems();
            }
        }

        /**
         * Rebuilds the whole form. Every item except mTypeChoice is created once and then reused,
         * so its selection survives a switch between basic and extended mode.
         */
        private void setItems(boolean extended)
        {
            this.deleteAll();

            if (mOnlineMode == NET_MODE_ONLINE)
            {
                if (mSearchModeChoice == null)
                {
                    // Which mode list is used is fixed when the group is first created. Only
                    // ONLINE gets the online list.
                    mSearchModeChoice = ItemFactory.createChoiceGroupWithLineBreak("Suchbegriff", Choice.POPUP, TrackDB.SEARCH_MODE_STRINGS, null);
                }
            }
            else
            {
                if (mSearchModeChoice == null)
                {
                    mSearchModeChoice = ItemFactory.createChoiceGroupWithLineBreak("Suchbegriff", Choice.POPUP, TrackDB.SEARCH_MODE_STRINGS_OFFLINE, null);
                }
            }
            this.append(mSearchModeChoice);

            if (mCoordinate == null)
            {
                if (mLocationSearchField == null)
                {
                    mLocationSearchField = ItemFactory.createTextFieldWithLineBreak(null, "", 32, TextField.ANY);
                }

                // Without a coordinate, the modes that need one (0 and 1) cannot work, so a text
                // mode is preselected: index 3 (place lookup) online, index 2 otherwise.
                if (mOnlineMode == NET_MODE_ONLINE)
                {
                    mSearchModeChoice.setSelectedIndex(3, true);
                }
                else
                {
                    mSearchModeChoice.setSelectedIndex(2, true);
                }
            }
            else
            {
                // With a known coordinate, the text field is created with the coordinate text on
                // the first build only, so later rebuilds keep the mode and typed text.
                if (mLocationSearchField == null)
                {
                    // Mode 0 is chosen together with the field, so it is set only on the first
                    // build, like the text.
                    mLocationSearchField = ItemFactory.createTextFieldWithLineBreak(null, mCoordinate.toString(), 32, TextField.ANY);

                    mSearchModeChoice.setSelectedIndex(0, true);
                }
            }
            this.append(mLocationSearchField);


            this.append(new Spacer(10, 10));

            if (mDifficultyChoice == null)
            {
                mDifficultyChoice = ItemFactory.createChoiceGroupWithLineBreak("Schwierigkeit", Choice.POPUP, TrackDB.DIFFICULTY, null);
            }

            if (mDistanceChoice == null)
            {
                mDistanceChoice = ItemFactory.createChoiceGroupWithLineBreak("Umkreis", Choice.POPUP, TrackDB.DISTANCE, null);
            }
            // Runs on every rebuild, so switching modes resets any radius chosen earlier back to
            // index 3.
            mDistanceChoice.setSelectedIndex(3, true);

            if (mDurationChoice == null)
            {
                mDurationChoice = ItemFactory.createChoiceGroupWithLineBreak("Dauer", Choice.POPUP, TrackDB.DURATION, null);
            }

            if (mSortChoice == null)
            {
                mSortChoice = ItemFactory.createChoiceGroupWithLineBreak("Sortieren nach", Choice.POPUP, TrackDB.SORT, null);
            }

            if (mExModeChoice == null)
            {
                mExModeChoice = ItemFactory.createChoiceGroupWithLineBreak("Optionen", Choice.MULTIPLE, new String[] { "Erweiterte Suche" }, null);
            }

            // Extended mode adds difficulty, radius, duration and sort, and takes its sport list
            // from TYPE_EX instead of TYPE. The type group is rebuilt in both branches, so its
            // ticks are lost. The options group stays last so the user can switch back.
            if (extended)
            {
                mTypeChoice = ItemFactory.createChoiceGroupWithLineBreak("Sportart", Choice.MULTIPLE, TrackDB.TYPE_EX[0], null);
                ItemFactory.append(this, mDifficultyChoice);
                ItemFactory.append(this, mDistanceChoice);
                ItemFactory.append(this, mDurationChoice);
                ItemFactory.append(this, mSortChoice);
                ItemFactory.append(this, mTypeChoice);
                ItemFactory.append(this, mExModeChoice);
            }
            else
            {
                mTypeChoice = ItemFactory.createChoiceGroupWithLineBreak("Sportart", Choice.MULTIPLE, TrackDB.TYPE[0], null);
                ItemFactory.append(this, mTypeChoice);
                ItemFactory.append(this, mExModeChoice);
            }
        }

        /**
         * True only when a request exists and is not empty. It is static so it can be checked
         * without building a dialog.
         */
        public static boolean hasLastSearchResult()
        {
            if ((TrackSearchRequest.mLastSearch != null) && !TrackSearchRequest.mLastSearch.isEmpty())
            {
                return true;
            }

            return false;

        }

        /**
         * mIsShown must be cleared before append, because initResultsList reads it to decide on
         * "Neu Suche". CUR keeps the stored start index, so the page last viewed reappears.
         */
        public boolean fillLastSearchResult()
        {
            if (hasLastSearchResult())
            {

                mIsShown = false;
                this.append(CUR);

                return true;
            }

            return false;
        }

        /**
         * Any change of search mode first detaches the location listener, so a GPS fix requested
         * for an earlier mode cannot overwrite the field. Index 0 refills the field from the
         * coordinate, 1 starts GPS, and 2 and 3 clear the field for typing.
         */
        public void itemStateChanged(Item item)
        {
            if (item == mSearchModeChoice)
            {
                ChoiceGroup listItem = (ChoiceGroup) item;

                IProvider prov = mApp.getProvider();

                if (prov != null)
                {
                    prov.removeLocationListener(this);
                }

                setTicker(null);
                switch (listItem.getSelectedIndex())
                {
                    case 0:
                        // Called directly because itemStateChanged already runs on the UI thread.
                        run();
                        break;
                    case 1:
                        try
                        {
                            if (prov != null)
                            {
                                // Without a provider, choosing GPS does nothing. If opening GPS
                                // throws, the listener and ticker are removed again and the error
                                // is logged without a dialog.
                                mApp.openGPS();
                                prov.addLocationListener(this);
                                setTicker(new Ticker("Suche Satelliten..."));
                            }
                        }
                        catch (Exception e)
                        {
                            if (prov != null)
                            {
                                prov.removeLocationListener(this);
                                setTicker(null);
                            }

                            Log.logErrorNoUi("GPS Connect", e);

                        }
                        break;

                    case 2:
                        mLocationSearchField.setConstraints(TextField.ANY);
                        mLocationSearchField.setString("");
                        break;
                    case 3:
                        mLocationSearchField.setConstraints(TextField.ANY);
                        mLocationSearchField.setString("");
                        break;
                }

            }
            else if (item == mExModeChoice)
            {
                // The form is rebuilt with the checkbox state and shown again, which refreshes the
                // display.
                this.setItems(mExModeChoice.isSelected(0));
                GuiMaster.getDefaultDisplay().setCurrent(this);
            }

        }

        public int getPriority()
        {
            return 1;
        }

        /**
         * Syncs the text field with mCoordinate. With no coordinate it falls back to the text
         * mode, as setItems does. MIDP does not call itemStateChanged for the programmatic
         * setSelectedIndex, so no recursion occurs.
         */
        public void run()
        {
            if (mCoordinate == null)
            {
                if (mOnlineMode == NET_MODE_ONLINE)
                {
                    mSearchModeChoice.setSelectedIndex(3, true);
                }
                else
                {
                    mSearchModeChoice.setSelectedIndex(2, true);
                }
                mLocationSearchField.setConstraints(TextField.ANY);
                mLocationSearchField.setString("");

            }
            else
            {
                mLocationSearchField.setString(mCoordinate.toString());
                mLocationSearchField.setConstraints(TextField.ANY);
            }

            setTicker(null);
        }

        /**
         * Acts only when the provider reports state 1 and the fix has a coordinate. The listener
         * is then removed, so only the first usable fix is taken, and the field update is queued
         * for the UI thread.
         */
        public void locationUpdated(LocationProvider provider, ILocation loc)
        {

            if (provider != null)
            {
                switch (provider.getState())
                {
                    case 1:
                        mCoordinate = loc.getLocation();
                        if (mCoordinate != null)
                        {
                            GuiMaster.callSerially(this);
                            provider.removeLocationListener(this);
                        }

                        break;

                }

            }

        }

        /**
         * Stops GPS listening and the ticker before returning to the map canvas, so no later fix
         * writes into a hidden form.
         */
        public void hide()
        {
            IProvider prov = mApp.getProvider();

            if (prov != null)
            {
                prov.removeLocationListener(this);
            }
            setTicker(null);
            GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getInstance().mLayerCanvas);
        }

        private String getPluginDir() throws Exception
        {
            return StringHelper.ensureSlashAtTheEnd(mApp.getDirectory("app")) + TrackSearch.getPluginName();

        }


        /**
         * Requires mLastSearch to be non-null, because the title depends on whether that search
         * ran online. Back is always added, and "Neu Suche" only when the form was never shown.
         */
        private void initResultsList()
        {
            String resName = TrackSearchRequest.mLastSearch.wasLastSearchOnline() ? "Suchergebnis (mit Netz)" : "Suchergebnis (ohne Netz)";
            if (mResultsList != null)
            {
                mResultsList.deleteAll();
            }
            mResultsList = new List(resName, Choice.IMPLICIT);
            mResultsList.setCommandListener(this);
            mResultsList.setFitPolicy(Choice.TEXT_WRAP_ON);

            mResultsList.removeCommand(CMD_PREVIOUS);
            mResultsList.removeCommand(CMD_NEXT);

            mResultsList.addCommand(CMD_BACK);
            if (!mIsShown)
            {
                mResultsList.addCommand(CMD_NEW_SEARCH);
            }
        }

        /**
         * Shows the window [mStartIdx, mEndIdx) of the last result. Example with page size 10 and
         * 25 hits: from 0..10, NEXT gives 10..20 with a back row on top (mOffset 1), and NEXT
         * again gives 20..25 with no forward row. PREV from 20 gives 10..20, and PREV again gives
         * 0..10 with no back row.
         */
        private void append(int direkt)
        {


            initResultsList();


            int maxi = TrackSearchRequest.mLastSearch.size();

            Image imgFile = null;
            Image iconFrom = null;

            switch (direkt)
            {
                case PREV:
                    // The new end is the old start, so only the start has to be moved back and
                    // clamped.
                    TrackSearchRequest.mLastSearch.mEndIdx = TrackSearchRequest.mLastSearch.mStartIdx;
                    TrackSearchRequest.mLastSearch.mStartIdx -= DISP_LIST_SIZE;

                    if (TrackSearchRequest.mLastSearch.mStartIdx < 0)
                        TrackSearchRequest.mLastSearch.mStartIdx = 0;

                    if (TrackSearchRequest.mLastSearch.mStartIdx > 0)
                    {
                        mResultsList.addCommand(CMD_PREVIOUS);

                        imgFile = Icons.getDialogIcon("move.png");

                        // the "move" arrow turned around points backwards
                        iconFrom = Image.createImage(imgFile, 0, 0, imgFile.getWidth(), imgFile.getHeight(), Sprite.TRANS_ROT180);

                        mResultsList.append(CMD_PREVIOUS.getLabel(), iconFrom);

                        mOffset = 1;
                    }
                    else
                        mOffset = 0;

                    break;

                case NEXT:
                    // Falls through into CUR on purpose: NEXT only moves the start, then shares
                    // the end calculation and the back-row logic.
                    TrackSearchRequest.mLastSearch.mStartIdx = TrackSearchRequest.mLastSearch.mEndIdx;
                case CUR:
                    TrackSearchRequest.mLastSearch.mEndIdx = TrackSearchRequest.mLastSearch.mStartIdx + DISP_LIST_SIZE;

                    // The end is clamped to the hit count, so the last page can be shorter than
                    // DISP_LIST_SIZE.
                    if (TrackSearchRequest.mLastSearch.mEndIdx > maxi)
                        TrackSearchRequest.mLastSearch.mEndIdx = maxi;

                    if (TrackSearchRequest.mLastSearch.mStartIdx > 0)
                    {
                        mResultsList.addCommand(CMD_PREVIOUS);

                        imgFile = Icons.getDialogIcon("move.png");

                        iconFrom = Image.createImage(imgFile, 0, 0, imgFile.getWidth(), imgFile.getHeight(), Sprite.TRANS_ROT180);

                        mResultsList.append(CMD_PREVIOUS.getLabel(), iconFrom);

                        mOffset = 1;
                    }
                    else
                        mOffset = 0;

                    break;

            }

            // Read once per page. Each tour's icon gets the final flag set when the tour is not
            // free and this permission is missing.
            boolean mapLicVal = Permissions.getPERMISSION_MAP_LIC(0);


            for (int i = TrackSearchRequest.mLastSearch.mStartIdx; i < TrackSearchRequest.mLastSearch.mEndIdx; ++i)
            {
                TrackItem it = TrackSearchRequest.mLastSearch.getItem(i);
                if (it != null)
                {
                    // The icon is picked by tour type from the TYPE_EX name table, with wp.png as
                    // fallback when none is found.
                    iconFrom = Icons.getIcon(TrackDB.TYPE_EX[1][it.mTypeIdx], true, true, !it.isFreeTour() && !mapLicVal);

                    if (iconFrom == null)
                        iconFrom = Icons.getDialogIcon("wp.png");

                    // The distance is divided by 1000 and truncated toward zero, so 12 750 becomes
                    // "12km". Without a coordinate or tour location, only the name is shown.
                    if (mCoordinate != null && it.mLocation != null)
                    {
                        int km = (int) (mCoordinate.distance(it.mLocation) / 1000.0);

                        mResultsList.append(it.mName + " [" + km + "km]", iconFrom);
                    }
                    else
                    {
                        mResultsList.append(it.mName, iconFrom);
                    }

                }
            }

            // A forward row appears only when hits remain after this page. Its label is what
            // commandAction matches.
            if (TrackSearchRequest.mLastSearch.mEndIdx < maxi)
            {
                mResultsList.addCommand(CMD_NEXT);

                imgFile = Icons.getDialogIcon("move.png");

                mResultsList.append(CMD_NEXT.getLabel(), imgFile);
            }



            if (mResultsList.size() > 1)
                mResultsList.setSelectedIndex(0, true);


            GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
        }

        /**
         * Detaching the command listener blocks a second search or Back while this one runs. It is
         * restored in the task's show or the place dialog's hide. Online mode 3 resolves the typed
         * place before searching.
         */
        private void search()
        {
            mTicker.setString("Suche gestartet...");
            This.setTicker(mTicker);
            This.setCommandListener(null);
            fillSearchRequest();

            if (mOnlineMode == NET_MODE_ONLINE && TrackSearchRequest.mLastSearch.mSearchMode == 3)
            {
                searchInternalViaOrtssuche();
            }
            else
            {
                searchInternal();
            }

        }

        // resolves the entered place to a coordinate first and then searches around it
        private void searchInternalViaOrtssuche()
        {
            // openMap serves as the "place chosen" callback: it switches the request to coordinate
            // mode 0, puts in the chosen coordinate's text, and searches. hide returns to the form
            // with its listener back and the ticker cleared.
            LocationSearchDialog dlg = new LocationSearchDialog(LocationSearchDialog.FLAG_NO_MAP_SELECTION | LocationSearchDialog.FLAG_AUTO_CHOOSE_IF_ONE_ENTRY, "Mehrere Orte gefunden, bitte einen auswählen")
            {
                public void hide()
                {
                    TrackSearchDialog.this.This.setCommandListener(TrackSearchDialog.this.This);
                    TrackSearchDialog.this.This.setTicker(null);
                    GuiMaster.getDefaultDisplay().setCurrent(TrackSearchDialog.this.This);
                }

                public MapDescriptorBase getOpenedMap()
                {
                    return null;
                }

                public boolean openMap(MapDescriptorBase desc, Coordinate coord)
                {
                    GuiMaster.getDefaultDisplay().setCurrent(TrackSearchDialog.this.This);
                    TrackSearchRequest.mLastSearch.mSearchMode = 0;
                    TrackSearchRequest.mLastSearch.mSearchLocation = coord.toString(3);
                    TrackSearchDialog.this.searchInternal();
                    return true;
                }
            };

            // The place lookup uses only the "/net" source and the text the user typed.
            Vector sources = new Vector();
            sources.addElement("/net");
            dlg.load(sources);
            dlg.searchDirect(TrackSearchRequest.mLastSearch.mSearchLocation);
        }

        /**
         * The ticker is set only if none is shown, because search() has usually set it already.
         * init runs the search and updates the menu, and show handles the outcome using mErr,
         * which is set when init failed.
         */
        final void searchInternal()
        {

            if (This.getTicker() == null)
            {
                mTicker.setString("Suche gestartet...");
                This.setTicker(mTicker);
            }

            Executor.exec(new UITask()
            {
                public void init() throws Exception
                {
                    if (mOnlineMode == NET_MODE_ONLINE)
                    {
                        TrackSearchRequest.mLastSearch.searchOnline();
                    }
                    else
                    {
                        TrackSearchRequest.mLastSearch.searchOffline();
                    }
                    updateLastSearchItems();
                }

                public void show()
                {
                    setCommandListener(This);
                    This.setTicker(null);

                    if (mErr == null)
                    {
                        // Zero hits give a one-row list with "Keine Treffer" instead of a page.
                        if (TrackSearchRequest.mLastSearch.size() == 0)
                        {
                            initResultsList();
                            mResultsList.append("Keine Treffer", null);
                            GuiMaster.getDefaultDisplay().setCurrent(mResultsList);
                        }
                        else
                        {
                            // NEXT builds the first page, starting at the new request's end index.
                            This.append(NEXT);
                        }
                    }
                    else
                    {
                        // On failure, the error text depends on the net mode, no list is shown,
                        // and the form stays with its listener restored.
                        if (mOnlineMode == NET_MODE_ONLINE)
                            Log.logError("0159 Online Suche nach Touren fehlgeschlagen. Bitte prüfe deine Netzverwbindung.", mErr);
                        else
                            Log.logError("0160 Lokale Suche nach Touren fehlgeschlagen. Eventuell ist deine Speicherkarte nicht verfügbar. (Handy darf nicht mit PC verbunden sein)", mErr);
                    }
                }
            });
        }

        /**
         * Builds a new request and replaces mLastSearch at once, so the previous result is gone
         * before the new search has run. Mode and sort are stored as indexes. Duration, difficulty
         * and radius are looked up in their value tables by the selected index.
         */
        private void fillSearchRequest()
        {
            TrackSearchRequest searchRequest = new TrackSearchRequest();
            searchRequest.mSearchMode = mSearchModeChoice.getSelectedIndex();
            searchRequest.mSearchSort = mSortChoice.getSelectedIndex();

            searchRequest.mSearchDuration = TrackDB.DURATION_VAL[mDurationChoice.getSelectedIndex()];
            searchRequest.mSearchDifficulty = TrackDB.DIFFICULTY_VAL[mDifficultyChoice.getSelectedIndex()];
            searchRequest.mSearchDistance = TrackDB.DISTANCE_VAL[mDistanceChoice.getSelectedIndex()];

            // Modes 0 and 1 need mCoordinate. commandAction only calls search for them when it is
            // set.
            searchRequest.mSearchLocation = (searchRequest.mSearchMode == 0 || searchRequest.mSearchMode == 1) ? mCoordinate
                    .toString(3)
                    : mLocationSearchField.getString();

            // Records whether the license for this fixed content id is present.
            searchRequest.mHasLicense = LicenseManager.me().hasLicenseForContent(StringHelper.hex2bytes("030000002CA04B70EA670FCE95E9339A0AA47408"));

            // The sport types are combined as bit flags. With boxes 0 and 2 ticked, mSearchType
            // becomes TYPE_VAL[0] | TYPE_VAL[2].
            boolean[] typeSel = new boolean[mTypeChoice.size()];
            mTypeChoice.getSelectedFlags(typeSel);

            for (int i = 0; i < typeSel.length; ++i)
            {
                if (typeSel[i])
                    searchRequest.mSearchType |= TrackDB.TYPE_VAL[i];
            }

            TrackSearchRequest.mLastSearch = searchRequest;
        }

        /**
         * One handler for the form and the results list. Any exception is printed and swallowed,
         * so the current screen stays as it is.
         */
        public void commandAction(Command c, Displayable d)
        {
            try
            {

                if (c == CMD_BACK)
                {

                    // Back from the list returns to the form only if the form was shown before.
                    // Otherwise the map is shown and the list is dropped.
                    if (d == mResultsList && mIsShown)
                    {
                        GuiMaster.getDefaultDisplay().setCurrent(This);
                    }
                    else
                    {
                        hide();
                        mResultsList = null;

                    }

                    // GPS listening ends on every Back, whichever screen is left.
                    IProvider prov = mApp.getProvider();

                    if (prov != null)
                    {
                        prov.removeLocationListener(this);
                    }

                    setTicker(null);
                }
                else if (c == CMD_SEARCH)
                {
                    int mode = mSearchModeChoice.getSelectedIndex();

                    // In the coordinate modes, Search is ignored until a coordinate is known, for
                    // example while waiting for the first GPS fix.
                    if (mode == 0 || mode == 1)
                    {
                        if (mCoordinate != null)
                        {
                            IProvider prov = mApp.getProvider();

                            if (prov != null)
                            {
                                prov.removeLocationListener(this);
                            }

                            setTicker(null);
                            search();
                        }
                    }
                    else
                    {
                        search();
                    }

                }
                else if (c == CMD_NEW_SEARCH)
                {
                    askOnOffline();
                }
                else if (c == CMD_NEXT)
                {
                    this.append(NEXT);

                }
                else if (c == CMD_PREVIOUS)
                {
                    this.append(PREV);
                }
                else if (d == mResultsList)
                {
                    int gotoNext = mResultsList.getSelectedIndex();

                    if (mResultsList.getString(gotoNext).equals(CMD_NEXT.getLabel()))
                    {
                        this.append(NEXT);
                    }
                    else if (mResultsList.getString(gotoNext).equals(CMD_PREVIOUS.getLabel()))
                    {
                        this.append(PREV);
                    }
                    else
                    {
                        // Turns a row into a result index. With start 10, one back row and row 3
                        // picked, idx is 3 - 1 + 10 = 12.
                        int idx = mResultsList.getSelectedIndex() - mOffset + TrackSearchRequest.mLastSearch.mStartIdx;
                        final TrackItem it = TrackSearchRequest.mLastSearch.getItem(idx);

                        if (it != null)
                        {
                            // create blocks the list and shows progress. init loads the track,
                            // opens a map covering it and then the track. show clears progress,
                            // re-enables the list and reports errors.
                            UITask selectContent = new UITask()
                            {
                                private void setProgress(Displayable d, String text)
                                {
                                    // Phones with this flag show progress as a ticker on the list.
                                    // Others use the global progress animation.
                                    if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_TRACK_SEARCH_DONT_SWITCH_TO_CANVAS))
                                    {
                                        if (text != null)
                                            d.setTicker(new Ticker(text));
                                        else
                                            d.setTicker(null);
                                    }
                                    else
                                    {
                                        if (text != null)
                                        {
                                            GuiMaster.startProgressAnimation(true);
                                            GuiMaster.setProgressAnimationText(text);
                                        }
                                        else
                                            GuiMaster.startProgressAnimation(false);
                                    }
                                }

                                public void create()
                                {
                                    mResultsList.setCommandListener(null);
                                    setProgress(mResultsList, "Lade Tour...");
                                }

                                public void init() throws Exception
                                {
                                    // the local map lookup branch below is switched off
                                    boolean isRd42 = false;

                                    TrackSearchContent cnt = new TrackSearchContent(it);

                                    if (cnt.loadTrack())
                                    {
                                        // The map opens at the first track point.
                                        TrackPoint initMapPos = cnt.mTrack.getTrackPoint(0);

                                        boolean hasMap = false;

                                        cnt.mTrack.mTypeIdx = it.mTypeIdx;

                                        // If the user cancelled the progress animation, the loaded
                                        // track is neither opened nor shown on a map.
                                        if (!GuiMaster.isProgressAnimationCanceled())
                                        {
                                            if (isRd42)
                                            {
                                                MapDescriptor activeMap = mApp.getMap().getOpenedMapZoom();

                                                if (activeMap != null && activeMap.containsLocation(initMapPos))
                                                    hasMap = true;

                                                if (!hasMap)
                                                {
                                                    MapDescriptorBase[] descs;
                                                    descs = MapAtlas.getMaps(3);
                                                    descs = MapAtlas.filterMaps(descs, initMapPos);

                                                    if (descs != null && descs.length > 0)
                                                    {
                                                        hasMap = true;
                                                        mApp.openMap(descs[0], initMapPos);
                                                    }
                                                }

                                                if (!hasMap)
                                                {
                                                    throw new Exception("0163 Keine Passende Karte gefunden. Du arbeitest mit einer Vorabversion des Tourenservice. In dieser sind nur Karten von Österreich und der Bodenseeregion integriert.\nAb 09/2010 wird die finale Version verfügbar sein.");
                                                }
                                            }
                                            else
                                            {
                                                // The map is found from the track's bounding box. A
                                                // missing map or atlas throws, and show reports it.
                                                MapLoader.MapEntry loc3 = MapLoader.findMap(cnt.mTrack.getTopLeft(), cnt.mTrack.getBottomRight());

                                                if (loc3 == null)
                                                    throw new Exception("Keine passende Karte gefunden!");

                                                MapAtlas map = MapLoader.getAtlasNet(loc3);
                                                if (map == null)
                                                {
                                                    throw new Exception("Keine Karte gefunden für Name:" + loc3.mName);
                                                }

                                                map.setCurrentMapIdx(2);

                                                // Any open track is closed before the map is
                                                // switched and the new track is opened.
                                                Application.getInstance().getTrack().closeTrackApp();

                                                GuiMaster.This.mLayerCanvas.repaint();

                                                Application.getInstance().openMap(map, initMapPos);
                                            }


                                            mApp.getTrack().openTrackApp(cnt.mTrack);

                                        }
                                    }
                                }

                                public void show()
                                {
                                    setProgress(mResultsList, null);
                                    mResultsList.setCommandListener(This);

                                    if (mErr != null)
                                    {
                                        Log.logErrorNoUi("0162 Entweder ein Fehler mit deiner Netzwerkverbindung, oder nicht genügend Speicherplatz auf der Speicherkarte verfügbar.", mErr);
                                        mErr.printStackTrace();

                                        // Only I/O errors offer a retry. Either answer returns to
                                        // the map, and Yes sends the same task object to Executor
                                        // again.
                                        if (mErr instanceof IOException)
                                        {

                                            final UITask ui = this;
                                            AlertBox.showYesNo("Verbindundsfehler", "Neuen Versuch starten?", new CommandListener()
                                            {
                                                public void commandAction(Command c, Displayable d)
                                                {
                                                    TrackSearchDialog.this.hide();
                                                    if (c == AlertBox.YES)
                                                        Executor.exec(ui);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            // Free tours, or a present map permission, load at once. Other tours
                            // go through the license choice first.
                            if (it.isFreeTour() || Permissions.getPERMISSION_MAP_LIC(0))
                            {
                                Executor.exec(selectContent);
                            }
                            else
                            {
                                showTourLicenseDialog(selectContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The user picks whether to load the tour without activation or to start activation.
     * contentTask runs only for the first option.
     */
    public static void showTourLicenseDialog(final UITask contentTask)
    {




        CommandListener licenseListener = new CommandListener()
        {
            // The field initializer runs when the listener is created, before showChoice changes
            // the screen, so prev is the screen the dialog was opened from.
            Displayable prev = GuiMaster.getDefaultDisplay().getCurrent();

            public void commandAction(Command c, Displayable d)
            {
                if (c == AlertBox.CONTINUING)
                {
                    Form inputForm = ((Form) d);

                    int selIdx = 0;

                    // Reads the selection of the last ChoiceGroup on the form. If there is none, 0
                    // is used and the tour is loaded.
                    int fmax = inputForm.size();
                    for (int i = 0; i < fmax; ++i)
                    {
                        Item item = inputForm.get(i);
                        if (item instanceof ChoiceGroup)
                            selIdx = ((ChoiceGroup) item).getSelectedIndex();
                    }

                    // Index 1 starts the license request. Continue is removed first, so it cannot
                    // be pressed a second time on this form.
                    if (selIdx == 1)
                    {
                        d.removeCommand(AlertBox.CONTINUING);
                        LicenseManager.me().requestLicenseForContentUi("030000002CA04B70EA670FCE95E9339A0AA47408");
                    }
                    else
                    {
                        GuiMaster.getDefaultDisplay().setCurrent(prev);
                        Executor.exec(contentTask);
                    }
                }
                else
                {
                    // Any command other than Continue returns to the earlier screen without
                    // loading.
                    GuiMaster.getDefaultDisplay().setCurrent(prev);
                }
            }
        };

        ChoiceGroup choice = new ChoiceGroup("Tourenbeschreibung laden", ChoiceGroup.EXCLUSIVE);
        choice.append("ohne Aktivierung(und ohne Track)", Icons.getIcon("reload.png"));
        choice.append("mit Aktivierung", Icons.getIcon("reload.png"));
        // Activation is preselected, so pressing Continue at once leads to the license request.
        choice.setSelectedIndex(1, true);

        AlertBox.showChoice("Tourenservice-Aktivierung", new Item[] {
                choice,
                new ImageItem("Hinweis: Für die Lizenz-Aktivierung wird eine sichere und verschlüsselte Verbindung aufgebaut.", Icons.getIcon("trust.png"), ImageItem.LAYOUT_LEFT, null) }, licenseListener);
    }
}
