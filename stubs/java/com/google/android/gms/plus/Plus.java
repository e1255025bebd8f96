// Stand-in for Google Play services Plus (play-services-plus, a sign-in service that is not rebuilt): the account name comes from Android's AccountManager.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {

        private Account() {
        }

        /**
         * The first Google account on the device (a run adds one through the AccountManager), or
         * null when there is none.
         */
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account[] accounts =
                    AccountManager.get(client.getContext()).getAccountsByType("com.google");
            // Takes the first account on the device, whereas the real call names the account the
            // client signed in with.
            return accounts.length > 0 ? accounts[0].name : null;
        }
    }
}
