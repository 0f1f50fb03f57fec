/*
 * Each feature holds two bool resource ids; the enum only stores the ids and reads no resources
 * itself.
 */
package app.billing;

import com.fsecure.ms.a1croatia.R;

/**
 * Optional features, each switched on by either of two bool resources.
 */
public enum Feature {
    FINDER(R.bool.feature_finder, R.bool.feature_finder_alternate);

    public final int flagResId;
    public final int alternateFlagResId;

    Feature(int flagResId, int alternateFlagResId) {
        this.flagResId = flagResId;
        this.alternateFlagResId = alternateFlagResId;
    }
}
