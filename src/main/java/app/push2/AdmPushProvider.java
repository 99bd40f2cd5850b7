/*
 * Adapts Amazon Device Messaging to the BasePushProvider contract. Support is decided in two
 * stages. The first is an account check, which runs only when GET_ACCOUNTS is granted, and the
 * second is ADM's own isSupported query. register passes through checkSupported, which calls
 * supportStatus, before it touches ADM. One ADM client is created lazily and reused by register
 * and unregister, while refresh and clearRegistration do nothing.
 */
package app.push2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADM;

import io.boxcar.push.Boxcar;
import io.boxcar.push.gateway.PushException;

/**
 * Amazon ADM adapter.
 */
public class AdmPushProvider extends BasePushProvider {

    /**
     * Null until getAdm first runs; after that it keeps the client built with the first Context
     * passed in, and later contexts are ignored.
     */
    private ADM admClient;

    public AdmPushProvider(PushListener listener) {
        super(listener);
        admClient = null;
    }

    /**
     * Returns true only when the ADM class can be loaded by name and the app holds the ADM receive
     * permission; a missing library gives false instead of an error.
     */
    public static boolean isAdmAvailable(Context context) {
        boolean hasADMPermission;
        boolean admIsAvailable;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            admIsAvailable = true;
        } catch (ClassNotFoundException e) {
            admIsAvailable = false;
        }

        hasADMPermission = context.checkCallingOrSelfPermission("com.amazon.device.messaging.permission.RECEIVE")
                == PackageManager.PERMISSION_GRANTED;

        return admIsAvailable && hasADMPermission;
    }

    @Override
    public Boxcar.PushSupportStatus supportStatus(Context context) {
        // Without GET_ACCOUNTS the account check is skipped and the method goes straight to the
        // ADM query.
        boolean hasGetAccountsPermission = context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        if (hasGetAccountsPermission) {
            String accountType = getAccountType();
            boolean hasAccount = true;
            if (accountType != null) {
                final AccountManager accountManager = AccountManager.get(context);
                final Account[] accounts = accountManager.getAccountsByType(accountType);
                // For example, zero accounts of type com.amazon.account gives
                // missingNativePushAccount.
                hasAccount = accounts.length >= 1;
            }
            if (!hasAccount) {
                return Boxcar.PushSupportStatus.missingNativePushAccount;
            }
        }

        ADM adm = getAdm(context);
        try {
            if (!adm.isSupported()) {
                return Boxcar.PushSupportStatus.missingNativePushDependencies;
            }
        } catch (Throwable t) {
            return Boxcar.PushSupportStatus.missingNativePushDependencies;
        }

        return Boxcar.PushSupportStatus.supported;
    }

    @Override
    public void register(Context context, String senderId) throws PushException {
        try {
            checkSupported(context);
            ADM adm = getAdm(context);
            String registrationId = adm.getRegistrationId();
            // With no stored registration id, ADM registration is started asynchronously and
            // nothing is reported here; an existing id goes to the listener at once.
            if (registrationId == null) {
                adm.startRegister();
            } else {
                onRegistered(context, registrationId);
            }
        } catch (PushException exc) {
            throw exc;
        } catch (Throwable t) {
            throw new PushException(t);
        }
    }

    @Override
    public void refresh(Context context, String senderId) throws PushException {
        // NOP
    }

    @Override
    public void clearRegistration(Context context) throws PushException {
        // NOP
    }

    @Override
    public void unregister(Context context) throws PushException {
        try {
            ADM adm = getAdm(context);
            adm.startUnregister();
        } catch (Throwable t) {
            throw new PushException(t);
        }
    }

    // lazy creates a new adm
    private ADM getAdm(Context context) {
        if (admClient == null) {
            admClient = new ADM(context);
        }
        return admClient;
    }

    @Override
    public String getName() {
        return "Amazon ADM";
    }

    @Override
    public String getAccountType() {
        return "com.amazon.account";
    }

}
