/*
 * Counts the product as activated once the LicenseManager singleton reports any service state
 * other than Undefined.
 */
package app.billing;

import com.fsecure.ms.settings.ServiceState;

/**
 * Facts about the product as configured and licensed.
 */
public final class ProductConfig {
    /** Whether the licence server has given the product a state. */
    public static boolean isActivated() {
        return LicenseManager.getInstance().getServiceState() != ServiceState.Undefined;
    }
}
