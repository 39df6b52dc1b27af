package fendelor.track.tour;

import java.io.InputStream;

/**
 * Interface fuer Externe Resourcen Provider.
 * 
 * Wird fuer den pk->html Exporter gebraucht.
 */
interface IExternalResourceProvider {
	InputStream getExternalResourceAsStream(String url);
}
