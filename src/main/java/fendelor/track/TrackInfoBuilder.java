/*
 * Factory that hands callers a GraphCanvas for the track as a TrackInfo.
 */
package fendelor.track;

public class TrackInfoBuilder {
	public static TrackInfo createInstance(Track track) {
		return new GraphCanvas(track);
	}

}
