/*
 * Mutable pair of validity state and expiry date; the no-argument constructor starts at Undefined
 * with no date.
 */
package app.billing;

import java.util.Date;

/**
 * The licence's validity and expiry date as LicenseManager computes them.
 */
public final class LicenseStatus {

    public enum ValidityState {
        Undefined,
        NotActivated,
        Free,
        Valid,
        Trial,
        ExpiresSoon,
        ExpiresVerySoon,
        Expired
    }

    public ValidityState validity;
    public Date expiryDate;

    public LicenseStatus() {
        this(ValidityState.Undefined, null);
    }

    public LicenseStatus(ValidityState validity, Date expiryDate) {
        this.validity = validity;
        this.expiryDate = expiryDate;
    }

    /** Whole days from now to the expiry date; negative once it has passed. */
    public long getRemainingDays() {
        // Needs an expiry date to be set. Integer division truncates toward zero, so 1.5 days left
        // gives 1 and 1.5 days past gives -1.
        return (expiryDate.getTime() - System.currentTimeMillis()) / 86400000L;
    }
}
