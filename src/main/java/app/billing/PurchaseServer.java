/*
 * Holds the purchase server's base URL, app id, token and uuid, and sends its JSON requests over
 * HTTP. create picks a concrete subclass from a type constant. Subclasses supply signature
 * checking and the SKU list and call sendWithRetry, which repeats send while the failure carries
 * the retryable code -2005. send builds the request URL, writes an optional JSON body, reads the
 * whole response and turns each kind of failure into an IabException with its own code.
 */
package app.billing;

import android.annotation.SuppressLint;

import com.fsecure.billing.v3.IabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for different purchase server implementations. Defines server communication common stuff.
 */
public abstract class PurchaseServer {

    protected PurchaseServer(String baseUrl, String appId, String oneIdToken, String uuid) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.oneIdToken = oneIdToken;
        this.uuid = uuid;
    }

    /** Factory method for creating a purchase server of the given type. */
    public static PurchaseServer create(String url, int type, String appId, String oneIdToken, String uuid) {
        // Any type other than the two constants throws, so a bad value in the fragment arguments
        // fails during setup.
        switch (type) {
            case PURCHASESERVER_TYPE_SIMPLE:
                return new SimplePurchaseServer(url);

            case PURCHASESERVER_TYPE_APP:
                return new AppPurchaseServer(url, appId, oneIdToken, uuid);
        }
        throw new RuntimeException("Purchase server type is not known: " + type);
    }

    protected abstract boolean verifySignature(String signature, String developerPayload, String signatureData);

    protected abstract List<String> getSkuList() throws IabException;

    protected final JSONObject sendWithRetry(String command, JSONObject data, String query) throws IabException {

        // Up to 10 attempts with a 5 s pause between them and none after the last: nine pauses, so
        // at most 45 s of sleeping on top of each attempt's own timeouts.
        int sleepSeconds = 5;
        int retries = 10;

        IabException lastEx = null;
        for (int currentTry = 0; currentTry < retries; ++currentTry) {
            try {
                return send(command, data, query);
            } catch (IabException ex) {

                // The last exception is kept so the caller sees the final failure's code.
                lastEx = ex;

                // only retryable errors are tried again
                if (ex.result.code != -2005)
                    break;

                if (currentTry != retries - 1)
                    try {
                        Thread.sleep(sleepSeconds * 1000);
                    } catch (InterruptedException ignore) {
                    }
            }
        }

        // lastEx is never null here: the loop returns on success, and every other exit follows a
        // caught exception.
        throw lastEx;
    }

    @SuppressLint("TrulyRandom")
    private JSONObject send(String command, JSONObject data, String query) throws IabException {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;

        // A non-null query counts as signed unless the command is product, so the assertion only
        // lets a non-null query through with the product command.
        boolean useSig = query != null;

        try {
            if (useSig && command.equals("product"))
                useSig = false; // Dont use signature with product!
            // signed requests are not expected here
            Assert.assertFalse(useSig);
            // The query becomes a uuid parameter: base B, app A, command product and query U give
            // B/A/product/?uuid=U, and a null query gives B/A/product/.
            if (query == null)
                query = "";
            else
                query = "?uuid=" + query;
            URL url = new URL(String.format("%s/%s/%s/%s", baseUrl, appId, command, query));

            conn = (HttpURLConnection) url.openConnection();

            // Output is enabled only when there is a body; HttpURLConnection then sends a POST,
            // and otherwise a GET.
            if (data != null)
                conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/json");
            // A timeout surfaces as an IOException, which is mapped to the retryable code below.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            if (data != null) {
                os = conn.getOutputStream();
                os.write(data.toString().getBytes("UTF-8"));
            }

            int responseCode = conn.getResponseCode();

            if (responseCode == -1) {
                // code -1 means no valid response code, connection break or froyo keepalive bug
                // convert to retryable error
                throw new IabException(-2005, "no valid response code, " +
                        "connection break or froyo keepalive bug");
            }

            // Error responses are read from the error stream so that their body can become the
            // exception message.
            if (responseCode == 200)
                is = conn.getInputStream();
            else
                is = conn.getErrorStream();

            // Read raw json
            StringBuilder inputStreamBuilder = new StringBuilder();
            // Read to the end of the body; line breaks are dropped when the lines are joined.
            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(is));
            do {
                final String newLine = inputStreamReader.readLine();
                if (newLine == null)
                    break;
                inputStreamBuilder.append(newLine);
            } while (true);
            final String raw = inputStreamBuilder.toString();

            // Any status other than 200 throws -2001 with the raw body, and that code is not
            // retried.
            if (responseCode != 200)
                throw new IabException(-2001, raw);

            return new JSONObject(raw);
        } catch (MalformedURLException e) {
            throw new IabException(-2006, e.toString());
        } catch (IOException e) {
            throw new IabException(-2005, e.toString());
        } catch (JSONException e) {
            throw new IabException(-2002, e.toString());
        } finally {
            // Clean up everything
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * newInstance in the fragment stores the app type.
     */
    final static int PURCHASESERVER_TYPE_SIMPLE = 0x1;
    final static int PURCHASESERVER_TYPE_APP = 0x2;

    /**
     * Overwritten by the fragment from its arguments right after create.
     */
    boolean logEnabled = true;

    private String baseUrl;

    private String appId;

    protected Map<String, Map<String, String>> cache = null;

    /**
     * Protected, unlike baseUrl and appId, so subclasses can read them.
     */
    protected String oneIdToken;

    protected String uuid;

}
