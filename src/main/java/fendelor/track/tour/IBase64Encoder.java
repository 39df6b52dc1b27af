/*
 * Turns raw bytes into Base64 text, which TourUnpacker puts into image data URLs.
 */
package fendelor.track.tour;

public interface IBase64Encoder{
	public String convertToBase64String(byte[] data);
}
