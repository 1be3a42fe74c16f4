package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /**
     * Tries to send a "create account" or "update account" request, depending on the current client state
     *
     * @param context A context needed for the helper methods
     */
    public static void handleCreateAccountRequest(Context context, AccountCreationListener listener) {
        // No current auth token means this device has no account yet, so an old token is tried
        // first; otherwise the existing account is only updated.
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            sendCreateOrUpdateAccountRequest(context, listener);
        } else {
            sendUpdateAccountRequest(listener);
        }
    }

    /**
     * Sends an "update old account" request if an old auth token is available, otherwise a "create account" request
     *
     * @param context A context needed for the helper methods
     */
    private static void sendCreateOrUpdateAccountRequest(Context context, AccountCreationListener listener) {
        try {
            // The old token is installed on ServerHelper before the request so that the update is
            // made against the old account rather than a new one.
            final String oldAuthToken = PreferencesHelper.getOldAuthTokenIfAvailable(context);
            ServerHelper.setAuthToken(oldAuthToken);
            sendUpdateOldAccountRequest(listener);
        } catch (OldAuthTokenNotAvailableException e) {
            // Only the missing old token leads to a fresh account; any other exception from the
            // lines above is not caught here.
            sendCreateAccountRequest(listener);
        }
    }

    /**
     * Sends an "update old account" request
     */
    private static void sendUpdateOldAccountRequest(AccountCreationListener listener) {
        final boolean isUpdate = true;
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(isUpdate, listener));
    }

    /**
     * Creates a {@link com.zaltafen.server.communication.tools.RequestListener} for the "create account" and "migrate account" requests
     *
     * @param isUpdate A flags that marks whether the request is an "account migration" request or a "create account" request
     * @return The created and configured request listener
     */
    private static RequestListener<Reader> createAccountRequestListener(final boolean isUpdate,
                                                                        final AccountCreationListener listener) {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader responseReader, int responseCode) {
                tryPersistAccountInformationIfNeeded(responseReader, responseCode, listener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                createAccountIfUpdateFailed();
            }

            private void createAccountIfUpdateFailed() {
                // Only a failed migration falls back to creating an account; a failed create is
                // not retried, which prevents an endless loop of requests, and is reported.
                if (isUpdate) {
                    sendCreateAccountRequest(listener);
                } else {
                    handleFail(R.string.toast_initial_fail, listener);
                }
            }
        };
    }

    /**
     * Starts the task that persists the user data sent by the server.
     * This is only done if the server response code is either 200 or 201
     *
     * @param responseReader The reader that has read-access to the user response
     * @param responseCode   The server response code
     */
    private static void tryPersistAccountInformationIfNeeded(Reader responseReader,
                                                             int responseCode,
                                                             AccountCreationListener listener) {
        // Any other code, including other 2xx codes, is dropped silently: neither success nor
        // failure reaches the listener.
        if (responseCode == 200 || responseCode == 201) {
            tryPersistUserAsync(responseReader, listener);
        }
    }

    /**
     * Tries to persist the user asynchronously and sends the final "user persisted" message if necessary
     *
     * @param responseReader The reader that connects to the user response
     */
    private static void tryPersistUserAsync(final Reader responseReader,
                                            final AccountCreationListener listener) {
        // Parsing and persisting run off the calling thread; the listener hears the outcome once
        // the task finishes.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(createPersistUserListener(listener)) {

            @Override
            protected Boolean doInBackground() throws Exception {
                return tryPersistUser(responseReader);
            }
        });
    }

    /**
     * Creates a new {@link com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener} for the "persist user" callable
     *
     * @return The created automatik invoker task listener for the persist user callable
     */
    private static AutomatikInvokerTaskListener<Boolean> createPersistUserListener(final AccountCreationListener listener) {
        return new AutomatikInvokerTaskListener<Boolean>() {

            @Override
            public void onTaskFinished(Boolean isUserPersisted) {
                if (isUserPersisted) {
                    invokeAccountCreatedOrUpdated(listener);
                } else {
                    handleFail(R.string.toast_initial_fail, listener);
                }
            }
        };
    }

    private static void invokeAccountCreatedOrUpdated(AccountCreationListener listener) {
        if (listener != null) {
            listener.onAccountCreatedOrUpdated();
        }
    }

    /**
     * Tries to parse the user sent by the server and subsequently persist its data
     *
     * @param responseReader The reader that connects to the user response
     * @return Whether the user was persisted
     */
    private static boolean tryPersistUser(Reader responseReader) {
        try {
            persistUser(GsonHelper.parseUserFromReader(responseReader));
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistUser ::", e);
            return false;
        }
    }

    /**
     * Persists the {@link com.zaltafen.pmx_client.models.user.User} data, then
     * In case of success, logs in the user
     *
     * @param user The user to persist
     * @throws Exception If any persistance error occurs with the PersistUserCallable
     */
    private static void persistUser(User user) throws Exception {
        // The user is stored before the login flags are set, so a failed store leaves the login
        // state unchanged.
        new PersistUserCallable(user).call();
        logInUserIfNeeded(user);
    }

    /**
     * Logs in the {@link com.zaltafen.pmx_client.models.user.User} if the user is not anonymous
     *
     * @param user The user to log in
     */
    private static void logInUserIfNeeded(User user) {
        // Anonymous users are stored but never marked as logged in and their email is not saved.
        if (!user.mIsAnonym) {
            PreferencesHelper.setUserIsLoggedIn(true);
            PreferencesHelper.setUserEmail(user.mEmail);
        }
    }

    private static void handleFail(int msgResId, AccountCreationListener listener) {
        Toaster.toastLong(msgResId);
        invokeAccountCreationFailed(listener);
    }

    private static void invokeAccountCreationFailed(AccountCreationListener listener) {
        if (listener != null) {
            listener.onAccountCreationFailed();
        }
    }

    /**
     * Sends the "create account" request to the server
     */
    private static void sendCreateAccountRequest(AccountCreationListener listener) {
        final boolean isUpdate = false;
        ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(), createAccountRequestListener(isUpdate, listener));
    }

    /**
     * Send an "update account" request to the server
     */
    public static void sendUpdateAccountRequest(AccountCreationListener listener) {
        // Unlike the migration path, a failed plain update gives no fallback to account creation.
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(), createUpdateAccountRequestListener(listener));
    }


    /**
     * Creates a {@link com.zaltafen.server.communication.tools.RequestListener} for the "update account" request
     *
     * @return The created and configured request listener
     */
    private static RequestListener<Reader> createUpdateAccountRequestListener(final AccountCreationListener listener) {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader responseReader, int responseCode) {
                tryPersistAccountInformationIfNeeded(responseReader, responseCode, listener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                handleFail(R.string.toast_initial_fail, listener);
            }
        };
    }

}
