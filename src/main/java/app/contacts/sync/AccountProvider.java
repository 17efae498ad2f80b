package app.contacts.sync;

import android.accounts.Account;
import android.content.Context;

/**
 * Provides the account used for sync.
 */
public interface AccountProvider {

    /**
     * Get the account for this sync
     */
    Account getAccount(Context context);

    /**
     * Get the account with name for this sync
     */
    Account getAccountNamed(Context context, String accountName);
}
