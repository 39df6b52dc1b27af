package fendelor.gui;

/**
 * Basis-Klasse für alle darstellbaren Objekte, ähnlich wie Displayable, Item, etc.
 */
public abstract class Viewable
{
	/**
	 * Übergebe oder erzeuge Bildschirm-Anzeige
	 */
	public void showDisplayable () {}
	/**
	 * Versteckt dieses Objekt.
	 */
	public void hide() {}
	/**
	 * Any object can be the owner; it stays null until setOwner is called.
	 */
	public Object getOwner () { return mOwner; }
	public void setOwner (Object pOwner) { mOwner = pOwner; }
	
	private Object mOwner;
	
}
