/*
 * Posts a string to a fixed license server over HTTP and returns the response body as a string,
 * throwing on any non-200 code or missing length.
 */
package fendelor.license.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TransportLayer {

    private static String mServerUrl = "https://license.server.example/app/GetLicense";

    public String sendData(String data) throws Exception {
        HttpConnection c = null;
        OutputStream os = null;
        DataInputStream is = null;
        try {
            // The third argument asks the connection to raise timeout exceptions.
            c = (HttpConnection)Connector.open(mServerUrl, Connector.READ_WRITE, true);
            c.setRequestMethod(HttpConnection.POST);
            os = c.openOutputStream();
            // Request and response both use the platform default encoding.
            os.write(data.getBytes());
            int rc = c.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }
            // The body is read only when the server states its length; a length of zero or an
            // unknown length of -1 throws.
            int len = (int)c.getLength();
            if (len <= 0) {
                throw new IOException("Length not specified! " + len);
            }
            is = c.openDataInputStream();
            byte[] buf = new byte[len];
            is.readFully(buf);
            return new String(buf);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
            // Each close has its own try, so a failing one does not skip the rest; close errors
            // are dropped and any earlier exception still propagates.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ex) {
            }
        }
    }

}
