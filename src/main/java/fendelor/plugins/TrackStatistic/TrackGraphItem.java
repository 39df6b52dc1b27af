/*
 * Shows a track's graph as a list item: the constructor builds a TrackGraph 12 pixels narrower
 * than the item, setValue moves the graph's position marker, and draw fills a white background
 * before drawing the graph inset by 3 pixels.
 */
package fendelor.plugins.TrackStatistic;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.WmRenderObject;
import fendelor.track.Track;
import fendelor.track.TrackGraph;

class TrackGraphItem extends WmRenderObject
{
	TrackGraph mGraph;
	
	public TrackGraphItem(int width,  int rows, Track track)
	{
		mGraph = new TrackGraph(track, 0, 0, width - 12, rows, 0, "H\u00f6henverlauf");
		mWidth = width;
		// Three pixels of padding above and below the graph, matching the 3-pixel inset in draw.
		mHeight = mGraph.getHeight() + 6;
	}
	
	public void setValue(float pos)
	{
		mGraph.setPos(pos);
	}

	public void draw(int offsetX, int offsetY, Graphics g) throws Exception
	{
		int x = mX + offsetX;
		int y = mY + offsetY;
		
		g.setColor(0xe0ffffff);
		g.fillRect(x, y, mWidth, mHeight);
		
		mGraph.draw(x+3, y+3, g);
	}

	public int keyAction(int key)
	{
		// does nothing
		return -1;
	}
}
