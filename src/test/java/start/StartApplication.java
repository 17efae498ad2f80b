package start;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.gallavio.android.CustomApplication;

import org.robolectric.Robolectric;

/**
 * The manifest's application as a phone starts it: a phone creates the manifest's content
 * providers (Firebase's init provider among them) before Application.onCreate, Robolectric does
 * not (robolectric#8461), so this creates them first.
 */
public class StartApplication extends CustomApplication {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onCreate() {
        try {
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
