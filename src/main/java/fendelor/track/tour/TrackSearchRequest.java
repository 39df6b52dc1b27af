/*
 * Runs a tour search and holds the matches as an array of TrackItem, read through size and
 * getItem. searchOnline posts an XML request built by getXmlRequest and SAX-parses the reply, so
 * that startElement collects items into a temporary Vector. searchOffline instead lists ".pk"
 * files in the tour directory and filters the TrackItems decoded from their names. Both searches
 * fill the same temporary Vector, copy it into mResultList and clear it in finally. Offline
 * results are ordered by mergeSort, which uses TrackItem.compareTo with mSort set on each kept
 * item.
 */
package fendelor.track.tour;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.xml.XmlSax;

public class TrackSearchRequest extends DefaultHandler {
    public static final String URL="url";
    public static final String NAME="name";
    public static final String LIST="track_list";
    public static final String TRACK_ITEM="track_item";

    /**
     * Ranges shorter than this are sorted by insertion sort instead of being split further.
     */
    private static final int INSERTIONSORT_THRESHOLD = 7;

    public static TrackSearchRequest mLastSearch;

    public int mStartIdx;
    public int mEndIdx;
    /**
     * Shared collection buffer, filled by startElement or the offline loop and emptied after every
     * search.
     */
    private Vector mResultTempList =new Vector();
    /**
     * Starts as an empty array, so size and getItem work before any search has run.
     */
    private TrackItem[] mResultList =new TrackItem[0];

    public String mSearchLocation;
    public int mSearchMode;
    public int mSearchDuration;
    public int mSearchSort;
    public int mSearchType;
    public int mSearchDifficulty;
    public int mSearchDistance;
    public int mSearchExperience;
    public boolean mHasLicense;
    private boolean mLastSearchWasOnline;

    public boolean wasLastSearchOnline() {
        return mLastSearchWasOnline;
    }

    public boolean isEmpty() {
        return this.mResultList==null || size()==0;
    }

    /**
     * A ClassCastException from the connection cast becomes an IllegalArgumentException. Other
     * exceptions are logged and rethrown. The finally block clears the buffer and closes the input
     * stream, output stream and connection when they were opened.
     */
    public void searchOnline() throws Exception {
        Application.getInstance().getPois().enforceReloadPois();

        HttpConnection connection=null;
        InputStream is=null;
        OutputStream os=null;

        try {
            connection=(HttpConnection)Connector.open("http://lic.example/tracks/DemoTrackSearch.jsp",Connector.READ_WRITE,true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("TRACKS", "search");

            os=connection.openOutputStream();
            os.write(getXmlRequest().getBytes());
            os.flush();

            int code=connection.getResponseCode();
            // Only HTTP 200 is parsed. Any other code raises an IOException, which the catch below
            // logs and rethrows.
            if (code==HttpConnection.HTTP_OK) {
                is=connection.openInputStream();
                load(is);

                mResultList =new TrackItem[mResultTempList.size()];
                mResultTempList.copyInto(mResultList);
                mResultTempList.removeAllElements();

                mLastSearchWasOnline=true;
            } else {
                throw new IOException("HTTP response code: " + code);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } catch (Exception e) {
            Log.logErrorNoUi("ER ", e);
            throw e;
        } finally {
            // Clearing here as well means a failed parse leaves no partial items behind for the
            // next search.
            mResultTempList.removeAllElements();
            if (is!=null) {
                is.close();;
            }
            if (os!=null) {
                os.close();
            }
            if (connection!=null) {
                connection.close();
            }
        }
    }

    /**
     * Lists "*.pk" entries and decodes each name into a TrackItem. An item is kept only if it
     * passes every active criterion; a criterion value of 0 disables its check.
     */
    public void searchOffline() throws Exception {
        Application.getInstance().getPois().enforceReloadPois();

        FileConnection connection=null;
        boolean nameSearchable = true;
        boolean distanceSearchable = true;
        boolean typeSearchable = true;
        boolean difficultySearchable = true;
        boolean durationSearchable = true;
        mLastSearchWasOnline=false;

        try {
            connection=(FileConnection)Connector.open(StringHelper.ensureSlashAtTheEnd(Application.getInstance().getDirectory("touren")), Connector.READ);
            if (connection.exists() && connection.isDirectory()) {
                Enumeration list=connection.list("*.pk", true);
                TrackItem item;

                mSearchLocation.toLowerCase();

                while (list.hasMoreElements()) {
                    String name=list.nextElement().toString();
                    // the filter of list() is not honoured by every file system
                    if (!name.toLowerCase().endsWith(".pk")) continue;
                    item=new TrackItem(name);
                    // Reset for each file, so a distance result from the previous item does not
                    // carry over.
                    distanceSearchable = true;
                    // Modus 2 und 3 suchen nach dem Namen, alle anderen nach der Entfernung
                    if (mSearchMode==2 || mSearchMode==3) {
                        nameSearchable=item.mName.toLowerCase().indexOf(mSearchLocation.toLowerCase())!=-1;
                    } else if (mSearchDistance!=0 && item.mLocation!=null) {
                        // The distance result divided by 1000 is truncated to an int and must be
                        // below mSearchDistance; for example, 12 500 gives 12, which passes a
                        // limit of 15.
                        distanceSearchable=(int)(new Coordinate(mSearchLocation).distance(item.mLocation)/1000. )<mSearchDistance;
                    }
                    if (mSearchType!=0) {
                        // Bitmask match: a search type 5 (bits 1 and 4) accepts an item of type 4.
                        typeSearchable=(mSearchType&item.mType)!=0;
                    }
                    if (mSearchDifficulty!=0) {
                        // The item's difficulty must not exceed the requested one; the duration
                        // check below works the same way.
                        difficultySearchable=mSearchDifficulty>=item.mDifficulty;
                    }
                    if (mSearchDuration!=0) {
                        durationSearchable=mSearchDuration>=item.mDuration;
                    }

                    if (nameSearchable && distanceSearchable && typeSearchable && difficultySearchable && durationSearchable) {
                        mResultTempList.addElement(item);
                        // Makes compareTo on this item use the chosen sort criterion.
                        item.mSort=mSearchSort;
                    }
                }

                // Both arrays start with the same elements. items serves as scratch space, and
                // mergeSort leaves the ordered result in mResultList.
                if (mSearchSort!=0) {
                    TrackItem[] items=new TrackItem[mResultTempList.size()];
                    mResultList= new TrackItem[mResultTempList.size()];
                    mResultTempList.copyInto(items);
                    System.arraycopy(items, 0, mResultList, 0, items.length);
                    mergeSort(items, mResultList, 0, items.length, 0);
                } else {
                    mResultList=new TrackItem[mResultTempList.size()];
                    mResultTempList.copyInto(mResultList);
                }
                mResultTempList.removeAllElements();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            mResultTempList.removeAllElements();
            try {
                if (connection!=null) {
                    connection.close();
                }
            } catch (Exception e) {
                // error ignoriert
            }
        }
    }

    public TrackItem getItem(int idx) {
        // An index at or beyond the end returns null; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (mResultList.length>idx) {
            return mResultList[idx];
        }
        return null;
    }

    public int size() {
        return mResultList.length;
    }

    // Wird vom SAX-Parser ueber DefaultHandler aufgerufen
    public void startElement(String uri, String name, String raw, Attributes attrs) {
        // Only track_item elements that carry a url attribute produce an item; the name attribute
        // may be null.
        if (!name.equals(LIST) && name.equals(TRACK_ITEM) && attrs!=null) {
            String u=attrs.getValue(URL);
            String n=attrs.getValue(NAME);
            if (u!=null) {
                mResultTempList.addElement(new TrackItem(n,u));
            }
        }
    }

    private void load(InputStream is) throws Exception {
        XmlSax.parse(is,this);
    }

    /**
     * Builds one self-closing search element. Name modes 2 and 3 send the location text through
     * replaceSpecialCharacters, while the other modes send area and location unchanged. Screen
     * size is added only when the canvas exists, and hasnolicense is "true" or "false".
     */
    private String getXmlRequest() {
        StringBuffer r=new StringBuffer();
        r.append("<?xml version='1.0' encoding='utf-8' ?>");
        r.append("<search ");

        if (mSearchMode==2 || mSearchMode==3) {
            r.append(new StringBuffer().append("name='").append(StringHelper.replaceSpecialCharacters(mSearchLocation)).append("' ").toString());
        } else {
            r.append(new StringBuffer().append("area='").append(mSearchDistance).append("' ").toString());
            r.append(new StringBuffer().append("location='").append(mSearchLocation).append("' ").toString());
        }
        r.append(new StringBuffer().append("duration='").append(mSearchDuration).append("' ").toString());
        r.append(new StringBuffer().append("type='").append(mSearchType).append("' ").toString());
        r.append(new StringBuffer().append("experience='").append(mSearchDifficulty).append("' ").toString());
        r.append(new StringBuffer().append("sort='").append(mSearchSort).append("' ").toString());

        if (GuiMaster.This.mLayerCanvas!=null) {
            r.append(new StringBuffer().append("screenwidth='").append(GuiMaster.This.mLayerCanvas.getWidth()).append("' ").toString());
            r.append(new StringBuffer().append("screenheight='").append(GuiMaster.This.mLayerCanvas.getHeight()).append("' ").toString());
        }
        String l = new StringBuffer().append("").append(!mHasLicense).toString();
        r.append(new StringBuffer().append("hasnolicense='").append(l.toLowerCase()).append("' ").toString());
        PhoneInfo.getPhone().appendProperties(r);
        r.append("/>");
        return r.toString();
    }

    /**
     * On entry src and dest hold the same elements. The method sorts dest[low, high) and uses src
     * as scratch, swapping the roles at each level of recursion. off shifts dest indexes to src
     * indexes; it is 0 from searchOffline, so -off is also 0.
     */
    private static void mergeSort(TrackItem src[],
                                  TrackItem dest[],
                                  int low,
                                  int high,
                                  int off) {
        int length=high-low;

        // Insertion sort on smallest arrays
        if (length<INSERTIONSORT_THRESHOLD) {
            for (int i=low; i<high; i++) {
                // Insertion sort works in place in dest by swapping neighbours.
                for (int j=i; j>low && dest[j-1].compareTo(dest[j])>0; j--) {
                    swap(dest,j,j-1);
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        low  +=off;
        high +=off;
        int mid=(low+high)>>>1;
        mergeSort(dest,src,low,mid,-off);
        mergeSort(dest,src,mid,high,-off);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (src[mid-1].compareTo(src[mid])<=0) {
            System.arraycopy(src,low,dest,destLow,length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i=destLow, p=low, q=mid; i<destHigh; i++) {
            // Takes from the lower half when the upper half is exhausted or on ties, which keeps
            // equal items in their original order.
            if (q>=high || p<mid && src[p].compareTo(src[q])<=0) {
                dest[i]=src[p++];
            } else {
                dest[i]=src[q++];
            }
        }
    }

    private static void swap(TrackItem[] x, int a, int b) {
        TrackItem t=x[a];
        x[a]=x[b];
        x[b]=t;
    }
}
