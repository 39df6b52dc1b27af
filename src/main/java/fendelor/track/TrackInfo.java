package fendelor.track;

/**
 * displays track informations
 */
public interface TrackInfo {
	/**
	 * Marks position posF along the track; TrackGraph hides out-of-range values.
	 */
	public void setPos(float posF);
}
