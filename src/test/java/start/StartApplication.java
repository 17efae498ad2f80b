package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.gallavio.android.CustomApplication;

import org.robolectric.Robolectric;

/**
 * The manifest's application as a phone starts it: a phone creates the manifest's content
 * providers (Firebase's init provider among them) before Application.onCreate, Robolectric does
 * not (robolectric#8461), so this creates them first. A phone connects a bound service to the
 * binder that the running service returns; Robolectric hands a null binder unless told, so
 * Firebase's session service runs here and its binder is handed on.
 */
public class StartApplication extends CustomApplication {

    private static final String SESSION_SERVICE = "com.google.firebase.sessions.SessionLifecycleService";

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onCreate() {
        try {
            ComponentName session = new ComponentName(this, SESSION_SERVICE);
            Service service = (Service) Robolectric.buildService((Class) Class.forName(SESSION_SERVICE)).create().get();
            shadowOf(this).setComponentNameAndServiceForBindService(session,
                    service.onBind(new Intent().setComponent(session)));
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
