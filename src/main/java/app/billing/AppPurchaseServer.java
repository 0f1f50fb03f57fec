/*
 * Adds nothing to SimplePurchaseServer; it passes the url, app id, token and uuid straight to it.
 */
package app.billing;

/**
 * Purchase server of one app: requests name the app id, and product queries carry the device's
 * uuid.
 */
public final class AppPurchaseServer extends SimplePurchaseServer {

    public AppPurchaseServer(String url, String appId, String oneIdToken, String uuid) {
        super(url, appId, oneIdToken, uuid);
    }
}
