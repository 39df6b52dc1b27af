/*
 * Shows the POIs cached by the application's POI provider as a list, labelling each entry with its
 * meta info text and a rounded distance. It keeps the matching TrackPoint objects in a parallel
 * vector, so a list index also picks the point. The constructor registers the commands and fills
 * the list once, and run() refills it. Because of that, the list is handed over as the Runnable to
 * the add-POI dialog. Show centres the map on the selected point, and a second Show on the same
 * entry asks for its popup.
 */
package fendelor.plugins.Waypoints;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.gui.GuiMaster;
import fendelor.gui.ImageCommand;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmList;
import fendelor.location.Compass;
import fendelor.map.MapComponentAdapter;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.track.TrackPointWithDistance;
import fendelor.util.Icons;
import fendelor.util.Log;

/**
 * List of the currently known way points with their distances.
 */
public class WaypointList extends WmList implements CommandListener, Runnable
{
	// ==========================================================
	// Commands
	// ==========================================================
	/** Command to go back */
	private Command mBackCommand = GuiMaster.BACK_CMD;
	
	/** Command to show the selected way point on the map */
	private ImageCommand mShowCommand = new ImageCommand("Anzeigen", Command.ITEM, 1, 
			WmImageItem.imageOnlyIfLargeIcons("edit_track.png"));
	
	/**
	 * Opens the provider's add-POI dialog, passing this list as the Runnable so its run() can
	 * refill the entries.
	 */
	private ImageCommand mAddCommand = new ImageCommand("Wegpunkt hinzuf\u00FCgen", Command.ITEM, 2, 
			WmImageItem.imageOnlyIfLargeIcons("add.png"));
	
	/**
	 * Removes the selected point through the POI provider and takes it out of the vector and the
	 * list.
	 */
	private ImageCommand mDeleteCommand = new ImageCommand("L\u00F6schen", Command.ITEM, 3, 
			WmImageItem.imageOnlyIfLargeIcons("close_wp.png"));
	
	// ==========================================================
	// Members
	// ==========================================================
	/** Way points in the order of the list entries */
	private Vector mWaypoints = new Vector();
	
	/** Index of the way point the map was last positioned to */
	private int mItemPositioned = -1;
	
	// ==========================================================
	// Methods
	// ==========================================================
	public void hide()
	{
		super.hide();
		
		// Undoes the vertical offset that the Show command sets, but only when perspective view is
		// off, which is the same condition under which Show sets it.
		if(!GuiMaster.PERSPECTIVE_VIEW)
		{
			MapComponentAdapter.mNavYOffset = 0;
		}
	}

    /* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command == mBackCommand)
    	{
    		hide();
    	}
    	else if(command == mShowCommand)
    	{
    		int idx = getSelectedIndex();
    		if(idx >= 0 && idx < mWaypoints.size())
    		{
    			TrackPoint tp = (TrackPoint)mWaypoints.elementAt(idx);
    			if(Application.getInstance().getMap() != null)
    			{
    				if(Application.getInstance().getMap().isReticleEnabled())
    				{
    					Application.getInstance().getMap().enableReticle(false);
    				}
    				release();
    				
    				// Shifts the map up when the compass orientation is 0 and perspective view is
    				// off. For example, h = 300 gives -(100 - 30) = -70.
    				if(Compass.getOrientation() == 0 && !GuiMaster.PERSPECTIVE_VIEW)
    				{
    				    int h = getHeight();
    				    MapComponentAdapter.mNavYOffset = - (h / 3 - h / 10);
    				}
    				
    				Application.getInstance().getMap().setLocation(tp);
    			}
    			// Choosing Show on the entry that was already centred requests the popup. The
    			// index is stored afterwards, so the first Show only moves the map.
    			if(idx == mItemPositioned)
    			{
    				// selected a second time: show the popup
    				Application.getInstance().getPois().requestShowWaypoint(tp);
    			}
    			mItemPositioned = idx;
    		}
    	}
    	else if(command == mDeleteCommand)
    	{
    		int idx = getSelectedIndex();
    		if(idx >= 0 && idx < mWaypoints.size())
    		{
    			try
    			{
    				TrackPoint tp = (TrackPoint)mWaypoints.elementAt(idx);
        			// The provider removes the point asynchronously with no callback, while the
        			// list and vector entries are dropped at once to keep their indices aligned.
        			Application.getInstance().getPois().removePoi(tp, null);
        			mWaypoints.removeElementAt(idx);
        			remove(idx);
    			}
    			catch (Exception e)
				{
    				Log.logErrorNoUi("ERROR: removePoi failed! " + e);
				}
    		}
    	}
    	else if(command == mAddCommand)
    	{
    		Application.getInstance().getPois().addPoiGui(this);
    	}
	}

	/**
	 * Constructor
	 * @param app The application interface.
	 */
	public WaypointList(IApplication app)
	{
		addCommand(mBackCommand);
		addCommand(mDeleteCommand);
		addCommand(mShowCommand);
		addCommand(mAddCommand);
		
		setSelectCommand(mShowCommand);
    	setCommandListener(this);
    	
        mMaxVisibleItemCount = 5;
        // Limits the item area to half the list height.
        setMaxItemsHeight(getHeight() / 2);
          
        setShowTextInInfopane(true);
        
		fill();
	}
	
	/** Fills the list with the last known way points. */
	private void fill()
	{
		try
		{
			// Both containers are cleared together so that list index i and vector element i
			// always name the same point.
			removeAll();
			mWaypoints.removeAllElements();
			
			Track pois = Application.getInstance().getPois().getLastPois();
			if(pois != null)
			{
				TrackPointWithDistance tpsDist[] = TrackPointWithDistance.getTrackPointsWithDistance(pois.getWayPoints(), true);
				for(int i=0, to=tpsDist.length; i < to; ++i)
				{
					TrackPoint tp = tpsDist[i].mTrackPoint;
					double dist = tpsDist[i].mDistance;
					
					// create distance text
					String distText = "";
					// A distance of 0 or less gets no text. 1234.5 is truncated to 1230 and shown
					// as "1.23km", while 999 becomes "990m". 1005 becomes 1000, which is not above
					// 1000, so it is shown as "1000m".
					if(dist > 0)
					{
						int distRounded = (int)(dist / 10) * 10;
						if(distRounded > 1000)
						{
							distText = " (" + (distRounded/1000.0) + "km)";
						}
						else
						{
							distText = " (" + distRounded + "m)";
						}
					}
					
					// add way point to list
					mWaypoints.addElement(tp);
					append(tp.getMetaInfoText() + distText , Icons.getIcon("poi.png"));
				}
				// The placeholder has no vector element, so the index checks in Show and Delete
				// reject it.
				if(size() == 0)
				{
					append("Keine Wegpunkte", Icons.getIcon("poi.png"));
				}
			}
			
			if(Application.getInstance().getMap() != null)
			{
				Application.getInstance().getMap().repaintApp();
			}
		}
		catch (Exception e)
		{
			Log.logErrorNoUi("Error fill:", e);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Refills from the provider's current cache, so entries reflect whatever the last rebuild
		// produced.
		fill();
	}
}
