package fendelor.gui;

import javax.microedition.lcdui.Graphics;

/**
@brief A stub for a path which may be drawn on the screen.
All methods do nothing.
*/
public class Path
{
	/**
	 * Every method is empty, so drawing a Path never changes the screen.
	 */
	public Path()
	{
	}

	/**
	@brief Clears the path.
	*/
	public void clean()
	{
	}

	/**
	@brief Whether the path was cleaned or not.
	@return Always false in this stub.
	*/
	public boolean isClean()
	{
		// Stays false even right after clean().
		return false;
	}

	/**
	@brief Initialize path at the specified position.
	*/
	public void initTo(int x, int y)
	{
	}

	/**
	@brief Go to the specified position.
	*/
	public void moveTo(int x, int y)
	{
	}

	/**
	@brief Draw line to the specified position.
	*/
	public void lineTo(int x, int y)
	{
	}

	/**
	@brief Draws the path to the specified graphics context.
	*/
	public void draw(Graphics g)
	{
	}

	/**
	@brief Draws the path to the specified graphics context.
	*/
	public void draw(Graphics g, int color, int width)
	{
	}
}
