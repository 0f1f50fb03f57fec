/*
 * Keeps one process-wide view of the licence, built from stored update information and the current
 * time, and reports changes to registered listeners. getServiceState and computeStatus both read
 * the stored state and expiry date. Both take the current time from the override when it is set,
 * otherwise from the time source. refreshState compares both results with the cached state and
 * validity, copies any change into the cached status and notifies listeners. It runs once in the
 * constructor when a stored state exists, and again whenever message 101 reaches the main-looper
 * handler.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.engine.ProtectionService;
import com.fsecure.ms.settings.FsmsUpdateInformation;
import com.fsecure.ms.settings.ServiceState;

import app.billing.LicenseStatus.ValidityState;

import java.util.Date;
import java.util.LinkedList;

public final class LicenseManager implements Handler.Callback {
    /**
     * Created eagerly, so the constructor reads the application context and update information as
     * soon as the class is first loaded.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    public FsmsUpdateInformation updateInfo = null;
    private final Context appContext = MobileSecurityApplication.getAppContext();
    private ServiceState serviceState = ServiceState.Undefined;
    private final LicenseStatus cachedStatus = new LicenseStatus();
    /**
     * Holds each listener at most once, because addListener rejects null and duplicates.
     */
    private final LinkedList<LicenseListener> listeners;
    /**
     * Bound to the main looper, so refresh messages sent here are handled by handleMessage on the
     * main thread.
     */
    public final Handler handler;

    public interface LicenseListener {
        void onStateChanged(ServiceState serviceState, LicenseStatus licenseStatus);
    }

    private LicenseManager() {
        boolean hasState = true;
        this.updateInfo = FsmsUpdateInformation.getInstance(this.appContext);
        this.listeners = new LinkedList<>();
        this.handler = new Handler(Looper.getMainLooper(), this);
        // With no stored state, no refresh runs and the cached state stays Undefined until message
        // 101 arrives.
        if (this.updateInfo.getServiceState() == ServiceState.Undefined) {
            hasState = false;
        }
        if (hasState) {
            refreshState();
        }
    }

    public static final LicenseManager getInstance() {
        return INSTANCE;
    }

    public final ServiceState getServiceState() {
        FsmsUpdateInformation fsmsUpdateInformation = this.updateInfo;
        Date expiresDate = fsmsUpdateInformation.getExpiryDate();
        ServiceState serviceState = fsmsUpdateInformation.getServiceState();
        TimeSettings timeSettings = TimeSettings.getInstance();
        // -1000 marks an unset override time
        long curSystemTimestamp = (timeSettings.overrideTime != -1000L
                ? new Date(timeSettings.overrideTime)
                : TimeSource.getInstance(this.appContext).getCurrentDate()).getTime();
        // Expired is returned only for a state other than Undefined or Free, whose expiry has
        // strictly passed, with enforcement on. For example, Trial expiring at 1000 ms, checked at
        // 2000 ms, gives Expired; with enforcement off it gives Trial.
        if (serviceState == ServiceState.Undefined || serviceState == ServiceState.Free || curSystemTimestamp <= expiresDate.getTime() || !TimeSettings.isExpiryEnforced(this.appContext)) {
            return serviceState;
        }
        return ServiceState.Expired;
    }

    public final LicenseStatus computeStatus() {
        TimeSettings curTime = TimeSettings.getInstance();
        FsmsUpdateInformation information = this.updateInfo;
        ServiceState state = information.getServiceState();
        Date expiredDate = information.getExpiryDate();
        int suggestExpiry = information.getExpiresSoonDays();
        int warnExpiry = information.getExpiresVerySoonDays();
        LicenseStatus status = new LicenseStatus(ValidityState.Undefined,expiredDate);
        if (state == ServiceState.Undefined) {
            status.validity = ValidityState.NotActivated;
            return status;
        } else if (state == ServiceState.Free) {
            SessionTracker.update();
            status.validity = ValidityState.Free;
            return status;
        }
        Date preciseDate;
        if (curTime.overrideTime != -1000L) {
            preciseDate = new Date(curTime.overrideTime);
        } else {
            preciseDate = TimeSource.getInstance(appContext).getCurrentDate();
        }
        boolean expired = preciseDate.after(status.expiryDate);
        // Subscribed never takes this branch. Other states become Expired when stored as Expired,
        // or when the date has passed and enforcement is on. Every remaining case starts as Valid
        // and may be narrowed below.
        if (state != ServiceState.Subscribed && (state == ServiceState.Expired || expired && TimeSettings.isExpiryEnforced(appContext))) {
            if (expired || state == ServiceState.Expired) {
                status.validity = ValidityState.Expired;
            }
        } else {
            status.validity = ValidityState.Valid;
            SessionTracker.update();
            boolean hasPortalUrl = !"https://portal.example/iframe/-sso/partner".isEmpty();

            // The literal is non-empty, so hasPortalUrl is true and the day checks also run for
            // Subscribed.
            if ((hasPortalUrl) || (state != ServiceState.Subscribed)) {
                DurationMillis remainingTime =
                        new DurationMillis(status.expiryDate.getTime() - preciseDate.getTime());
                // Whole days are found by truncating division. For example, 2.5 days left gives 2,
                // which is within a warn threshold of 3, so the result is ExpiresVerySoon. A
                // passed but unenforced expiry gives zero or fewer days.
                if (remainingTime.millis / 86400000 <= warnExpiry) {
                    status.validity = ValidityState.ExpiresVerySoon;
                } else if (remainingTime.millis / 86400000 <= suggestExpiry) {
                    status.validity = ValidityState.ExpiresSoon;
                } else if ((hasPortalUrl) && (state == ServiceState.Trial)) {
                    status.validity = ValidityState.Trial;
                }
            }
        }
        return status;
    }

    /** The licence as it stands now. */
    public final LicenseStatus getLicense() {
        return computeStatus();
    }

    /**
     * Returns false for null or an already registered listener, and leaves the list unchanged.
     */
    public final synchronized boolean addListener(LicenseListener listener) {
        boolean addListener;
        if (listener == null || this.listeners.contains(listener)) {
            addListener = false;
        } else {
            addListener = this.listeners.add(listener);
        }
        return addListener;
    }

    public final synchronized boolean removeListener(LicenseListener listener) {
        return this.listeners.remove(listener);
    }

    private void refreshState() {
        boolean changed = false;
        ServiceState newState = getServiceState();
        LicenseStatus newStatus = computeStatus();
        if (newState != this.serviceState) {
            this.serviceState = newState;
            changed = true;
        }
        // Only validity is compared. A new expiry date with the same validity neither updates the
        // cached date nor notifies listeners.
        if (newStatus.validity != this.cachedStatus.validity) {
            this.cachedStatus.validity = newStatus.validity;
            LicenseStatus licenseStatus = this.cachedStatus;
            Date date = newStatus.expiryDate;
            if (date == null) {
                licenseStatus.expiryDate = date;
            } else {
                // Cloned so the cached status does not share its Date object with newStatus.
                licenseStatus.expiryDate = (Date) date.clone();
            }
            changed = true;
        }
        if (changed) {
            notifyListeners(this.serviceState, this.cachedStatus);
        } else if (newStatus.validity == ValidityState.ExpiresSoon || newStatus.validity == ValidityState.ExpiresVerySoon) {
            ProtectionService.refreshNotification(this.appContext);
        }
    }

    /**
     * Synchronized with add and remove so the list is not altered during iteration. Listeners run
     * while the lock is held.
     */
    private synchronized void notifyListeners(ServiceState newState, LicenseStatus newStatus) {
        for (LicenseListener licListener : this.listeners) {
            if (licListener != null) {
                licListener.onStateChanged(newState, newStatus);
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Only code 101 is handled. Returning false for other codes leaves them unhandled by this
        // callback.
        switch (msg.what) {
            case 101:
                refreshState();
                return true;
            default:
                return false;
        }
    }
}
