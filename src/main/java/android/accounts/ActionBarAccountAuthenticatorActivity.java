package android.accounts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * AccountAuthenticatorActivity on AppCompat, so the account screens have an action bar. When the
 * screen was opened by the account manager, finishing it tells the waiting request that it was
 * cancelled; the screens add the account through the account manager themselves.
 */
public class ActionBarAccountAuthenticatorActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The screen's subscriptions; they are disposed when the screen is destroyed.
     */
    protected CompositeDisposable disposables() {
        return disposables;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
