/*
 * Shows a track's height profile as a graph in the upper half of the screen, scrolled horizontally
 * through the TrackGraph's mOffset. A static field holds the current instance, so opening a new
 * one removes the previous layer. Taps, drags and game keys all go through evalKeyPressed, which
 * shifts mOffset or closes the layer and then repaints.
 */
package fendelor.track;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.util.Icons;

/**
 * Paints the heights graph 
 */
public class GraphCanvas extends CanvasLayer implements TrackInfo
{
	private static CanvasLayer mThis;
	
	private TrackGraph mGraph;
	
	private int mPointerX;
	
	private int mPointerY;
	
	private int mIH;

	/**
	 * Creates a new GraphCanvas.<br>
	 * @param _track The Track-object to draw
	 */
	public GraphCanvas(Track _track) {
		// Removes any earlier graph layer so only one is shown at a time.
		if(null != mThis) mThis.remove();
		mThis = this;
		
		mGraph = new TrackGraph(_track, 0,0, -1,
				getHeight()/2 - GuiMaster.FONT_SMALL.getHeight()*2 - 3,
				getWidth() - 8, null);
	}
	
	public static void initStatic() {
		mThis = null;
	}
	
    /**
     * Sets the current position pointer of the graph.
     * @param _distance The position
     */
    public void setPos(final float _distance) {
    	mGraph.setPos(_distance);
    }
	
	/**
	 * Taps below this line, half the screen plus the title-bar height, close the layer.
	 */
	private int getDrawHeight() {
		Image ci = Icons.getIcon("move.png");
		return getHeight()/2 + ci.getHeight();
	}
	
	protected void paint(Graphics g) {
		final Image ci = Icons.getIcon("move.png");
		mIH = ci.getHeight();
		int w = getWidth();
		int gw = mGraph.mW;
		// oW is the largest scroll offset; the arrows drawn below depend on whether mOffset is 0,
		// oW or in between.
		int oW = gw-w;
		int ah = getHeight()/2 + mIH;
		int sx = 4, sy = 4;
		w -= 8;
		
		// graph
		
		g.setColor(0xffffff);
		g.fillRect(sx,sy,w,ah);
		
		g.setColor(0xd0d0d0);
		g.drawRect(sx,sy,w,ah);
		
		// title 
		
		g.fillRect(sx,sy,w,mIH);
		
		g.setColor(0x90ff);
		g.setFont(GuiMaster.FONT_LARGE);
		g.drawString("Höhenverlauf",sx+4,sy+(mIH-GuiMaster.FONT_LARGE.getHeight())/2,
				Graphics.LEFT | Graphics.TOP);
		
		
		// buttons
		if(mGraph.mOffset == 0) {
			g.drawRegion(ci, 0, 0,mIH,mIH,Sprite.TRANS_ROT270,w-mIH,sy,Graphics.LEFT | Graphics.TOP);
		}	
		else
		if(mGraph.mOffset == oW) {
			g.drawRegion(ci, 0, 0,mIH,mIH,Sprite.TRANS_ROT90,w-mIH,sy,Graphics.LEFT | Graphics.TOP);
		}
		else {
			g.drawRegion(ci, 0, 0,mIH,mIH,Sprite.TRANS_ROT270,w-mIH,sy,Graphics.LEFT | Graphics.TOP);
			g.drawRegion(ci, 0, 0,mIH,mIH,Sprite.TRANS_ROT90,w-mIH*2,sy,Graphics.LEFT | Graphics.TOP);
		}
		
		// actual graph
		
		mGraph.draw(12,12+mIH, g);
	}
	
	private void close() {
		remove();
		mGraph = null;
		mThis = null;
	}

	public boolean pointerPressed(int _x, int _y) {
		mPointerX = _x;
		mPointerY = _y;
		
		int dh = getDrawHeight(); 
		if(_y > dh) {
			close();
		}
		return true;
	}
	
	public boolean pointerDragged(int _x, int _y) {
		// mPointerX of -1 marks a drag already handled, so each press scrolls at most once.
		if(mPointerX != -1) {
			int dx = mPointerX - _x;
			int dy = mPointerY - _y;
			if(dx > 32 || dy > 32) {
				mPointerX = -1;
				evalKeyPressed(Canvas.RIGHT);
			}
			else
			if(dx < -32 || dy < -32) {
				mPointerX = -1;
				evalKeyPressed(Canvas.LEFT);
			}
		}	
		return true;
	}
	
	public boolean pointerReleased(int _x, int _y) {
		int w = getWidth();
		int gw = mGraph.mW;
		int oW = gw-w;
		w -= 8;
		
		// Taps in the top strip act as scroll buttons; at the right end any tap there scrolls
		// left.
		if(_y < mIH*2) {
			if(mGraph.mOffset == oW) {
				evalKeyPressed(Canvas.LEFT);
			}
			else {
				if(_x > w-mIH)
					evalKeyPressed(Canvas.RIGHT);
				else
					evalKeyPressed(Canvas.LEFT);
			}
		}
		return true;
	}
	
	protected void keyPressed(int _key) {
		evalKeyPressed(getGameAction(_key));
	}

	protected void evalKeyPressed(int _ga) {
		final int w = getWidth();
		// Each step moves half the screen width, clamped to 0..oW; width 240 and graph width 600
		// give oW 360, so offset 300 plus 120 becomes 360.
		final int deltaW = w/2;
		int oW = mGraph.mW-w;
		switch(_ga) {
		case Canvas.LEFT:
			if(oW > 0 && mGraph.mOffset > 0){
				mGraph.mOffset -= deltaW;
				if(mGraph.mOffset < 0) mGraph.mOffset = 0;
			}
			break;
		case Canvas.RIGHT:
			if(oW > 0 && mGraph.mOffset <= oW){
				mGraph.mOffset += deltaW;
				if(mGraph.mOffset >= oW) mGraph.mOffset = oW;
			}
			break;
		// Any other game action closes the graph.
		default:
			close();
		}	
		repaint();
	}
}
