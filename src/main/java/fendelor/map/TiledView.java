/*
 * Represents one piece of an image that has been split into up to four tiles. Each piece is
 * identified by its grid column and row and by an anchor naming its corner. The static transform
 * method takes the pieces of one image and picks each out by anchor. It then writes their draw
 * offsets into mXPosition and mYPosition for a sprite transform, reading each piece's mWidth and
 * mHeight, so those and mAnchor need to be set before the call.
 */
package fendelor.map;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TiledView
{
	
	
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;
	
	public int mX;
	public int mY;
	public int mWidth;
	public int mHeight;
	/**
	 * Holds one of the four corner constants above; transform ignores a piece whose anchor is any
	 * other value.
	 */
	public int mAnchor;
	/**
	 * Offset of this piece within the whole transformed image, set by transform together with
	 * mYPosition.
	 */
	public int mXPosition;
	public int mYPosition;
	public Image mImage;
	public int mCol;
	public int mRow;
	
	
	public TiledView()
	{
		super();
	}
	
	
	public TiledView(Image image, int col, int row)
	{
		mImage = image;
		
		mCol = col;
		mRow = row;
	}
	
	
	/**
	 * True only when both the column and the row match this piece's grid cell.
	 */
	public boolean hasCR(int col, int row)
	{
		return mCol == col && mRow == row;
	}
	
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Image:");
		buffer.append(mImage);
		buffer.append(" X:");
		buffer.append(mX);
		buffer.append(" Y:");
		buffer.append(mY);
		buffer.append(" Width:");
		buffer.append(mWidth);
		buffer.append(" Height:");
		buffer.append(mHeight);
		buffer.append(" XPosition:");
		buffer.append(mXPosition);
		buffer.append(" YPosition:");
		buffer.append(mYPosition);
		buffer.append(" Col:");
		buffer.append(mCol);
		buffer.append(" Row:");
		buffer.append(mRow);
		
		return buffer.toString();
	}
	
	
	/**
	 * Places the tiles of a split image, identified by their anchor,
	 * according to the given sprite transform.
	 */
	public static void transform(TiledView[] views, int width, int height, int tile, int transform, boolean subtract)
	{
		// Each corner slot keeps the last non-null piece with that anchor. A missing top-left
		// piece makes any handled transform throw NullPointerException, while the other corners
		// are skipped when absent.
		TiledView tl = null;
		TiledView tr = null;
		TiledView bl = null;
		TiledView br = null;
		// Images wider than tall apply the tile shift on the Y axis for TRANS_NONE and
		// TRANS_ROT180, others on the X axis; square images count as not horizontal.
		boolean horizontal = width > height;
		
		for (int i = 0; i < views.length; i++)
		{
			TiledView view = views[i];
			
			if (view != null)
			{
				switch (view.mAnchor)
				{
					case TOP_LEFT:
						tl = view;
						break;
					case TOP_RIGHT:
						tr = view;
						break;
					case BOTTOM_LEFT:
						bl = view;
						break;
					case BOTTOM_RIGHT:
						br = view;
						break;
				}
			}
		}
		
		// Only these four transforms are handled; any other value, including the mirrored ones,
		// leaves every position unchanged.
		switch (transform)
		{
			case Sprite.TRANS_NONE:
				// Example: horizontal, subtract true, tile 16, top-left piece 64 by 32 gives tl
				// (0,-16), tr (64,-16), bl (0,16), br (64,16).
				int x1 = subtract ? tile : 0;
				
				if (horizontal)
				{
					tl.mXPosition = 0;
					tl.mYPosition = -x1;
				}
				else
				{
					tl.mXPosition = -x1;
					tl.mYPosition = 0;
				}
				
				if (tr != null)
				{
					if (horizontal)
					{
						tr.mXPosition = tl.mWidth;
						tr.mYPosition = -x1;
					}
					else
					{
						tr.mXPosition = tl.mWidth-x1;
						tr.mYPosition = 0;
					}
				}
				
				if (bl != null)
				{
					if (horizontal)
					{
						bl.mXPosition = 0;
						bl.mYPosition = tl.mHeight-x1;
					}
					else
					{
						bl.mXPosition = -x1;
						bl.mYPosition = tl.mHeight;
					}
				}
				
				if (br != null)
				{
					if (horizontal)
					{
						br.mXPosition = tl.mWidth;
						br.mYPosition = tl.mHeight-x1;
					}
					else
					{
						br.mXPosition = tl.mWidth-x1;
						br.mYPosition = tl.mHeight;
					}
				}
				break;
				
			case Sprite.TRANS_ROT270:
				// A quarter turn swaps axes, so the pieces are stacked using a neighbour's width
				// as the Y step and its height as the X step. x7 is always the tile shift; x8 is 0
				// when subtracting, else the tile.
				int x7 = tile;
				int x8 = subtract ? 0 : tile;
				
				// With a top-right piece, it is placed first and top-left sits below it by
				// tr.mWidth; without one, top-left starts the layout and only bottom-left is
				// placed beside it.
				if (tr != null)
				{
					if (horizontal)
					{
						tl.mXPosition = x8;
						tl.mYPosition = tr.mWidth-x7;
						tr.mXPosition = x8;
						tr.mYPosition = -x7;
					}
					else
					{
						tl.mXPosition = -x7;
						tl.mYPosition = tr.mWidth+x8;
						tr.mXPosition = -x7;
						tr.mYPosition = x8;
					}
					
					if (br != null)
					{
						if (horizontal)
						{
							br.mXPosition = tr.mHeight+x8;
							br.mYPosition = -x7;
						}
						else
						{
							br.mXPosition = tr.mHeight-x7;
							br.mYPosition = x8;
						}
					}
					
					if (bl != null)
					{
						if (horizontal)
						{
							bl.mXPosition = tl.mHeight+x8;
							bl.mYPosition = tr.mWidth-x7;
						}
						else
						{
							bl.mXPosition = tl.mHeight-x7;
							bl.mYPosition = tr.mWidth+x8;
						}
					}
				}
				else
				{
					if (horizontal)
					{
						tl.mXPosition = x8;
						tl.mYPosition = -x7;
					}
					else
					{
						tl.mXPosition = -x7;
						tl.mYPosition = x8;
					}
					
					if (bl != null)
					{
						if (horizontal)
						{
							bl.mXPosition = tl.mHeight+x8;
							bl.mYPosition = -x7;
						}
						else
						{
							bl.mXPosition = tl.mHeight-x7;
							bl.mYPosition = x8;
						}
					}
				}
				break;
				
			case Sprite.TRANS_ROT180:
				// Example: image 100 by 40, top-left piece 64 by 32, subtract false gives tl
				// (36,8), tr (0,8), bl (36,0), br (0,0), the unrotated layout flipped on both
				// axes.
				int x3 = subtract ? tile : 0;
				
				if (horizontal)
				{
					tl.mXPosition = width-tl.mWidth;
					tl.mYPosition = height-(tl.mHeight-x3);
				}
				else
				{
					tl.mXPosition = width-(tl.mWidth-x3);
					tl.mYPosition = height-tl.mHeight;
				}
				
				if (tr != null)
				{
					if (horizontal)
					{
						tr.mXPosition = 0;
						tr.mYPosition = height-(tl.mHeight-x3);
					}
					else
					{
						tr.mXPosition = -x3;
						tr.mYPosition = height-tl.mHeight;
					}
				}
				
				if (bl != null)
				{
					if (horizontal)
					{
						bl.mXPosition = width-tl.mWidth;
						bl.mYPosition = -x3;
					}
					else
					{
						bl.mXPosition = width-(tl.mWidth-x3);
						bl.mYPosition = 0;
					}
				}
				
				if (br != null)
				{
					if (horizontal)
					{
						br.mXPosition = 0;
						br.mYPosition = -x3;
					}
					else
					{
						br.mXPosition = -x3;
						br.mYPosition = 0;
					}
				}
				break;
				
			case Sprite.TRANS_ROT90:
				int x5 = tile;
				// Works like TRANS_ROT270 but is anchored on the bottom-left piece, which takes
				// the first column with top-left beside it.
				int x6 = subtract ? 0 : tile;
				
				if (bl != null)
				{
					if (horizontal)
					{
						tl.mXPosition = bl.mHeight+x6;
						tl.mYPosition = -x5;
						bl.mXPosition = x6;
						bl.mYPosition = -x5;
					}
					else
					{
						tl.mXPosition = bl.mHeight-x5;
						tl.mYPosition = x6;
						bl.mXPosition = -x5;
						bl.mYPosition = x6;
					}
					
					if (tr != null)
					{
						if (horizontal)
						{
							// Copies the top-left X set just above, so tl has to be positioned
							// before tr here.
							tr.mXPosition = tl.mXPosition;
							tr.mYPosition = bl.mWidth-x5;
						}
						else
						{
							tr.mXPosition = tl.mXPosition;
							tr.mYPosition = bl.mWidth+x6;
						}
					}
					
					if (br != null)
					{
						if (horizontal)
						{
							br.mXPosition = x6;
							br.mYPosition = bl.mWidth-x5;
						}
						else
						{
							br.mXPosition = -x5;
							br.mYPosition = bl.mWidth+x6;
						}
					}
				}
				else
				{
					if (horizontal)
					{
						tl.mXPosition = x6;
						tl.mYPosition = -x5;
					}
					else
					{
						tl.mXPosition = -x5;
						tl.mYPosition = x6;
					}
					
					if (tr != null)
					{
						if (horizontal)
						{
							tr.mXPosition = x6;
							tr.mYPosition = tl.mWidth-x5;
						}
						else
						{
							tr.mXPosition = -x5;
							tr.mYPosition = tl.mWidth+x6;
						}
					}
				}
				break;
		}
	}
	
	
}
