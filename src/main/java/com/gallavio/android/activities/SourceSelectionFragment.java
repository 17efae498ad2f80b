/*
 * Fragment that lists the external import services for one source as action items in a
 * RecyclerView. A tap either opens that service's filtered view or opens its settings screen. The
 * source comes from the plugin ID argument. A ServicesScreenController supplies the service list
 * and receives selections, with this fragment as its listener. Adapters are built on an I/O thread
 * from the current list and installed on the main thread. The list is reloaded on resume and after
 * a result reports an activated import.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.TypesAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServicesScreenController;
import com.gallavio.client.controller.ActionItem;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import views.ServiceSelectionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.plugins.SourceManager;

import app.dropped.ExternalService;

/**
 * The fragment to handle the import of a new source
 */
public class SourceSelectionFragment extends BasicFragment implements ServiceSelectionListener {

    /**
     * Icon resource for each service name; a name missing from the map gives its ActionItem a null
     * icon.
     */
    private static final HashMap<String, Integer> iconResources = new HashMap<String, Integer>();
    static {
        iconResources.put("dropbox", 2131232637);
    }

    /**
     * Current service list; updateServices replaces it and createAdapter reads it on the I/O
     * thread.
     */
    protected List<ExternalService> services;

    private ServicesScreenController presenter;
    private BaseSource source;
    private Controller controller;
    private RecyclerView recyclerView;

    private void selectService(ExternalService service) {
        presenter.notifyServiceSelected(service);
    }

    private static String getMissingPluginIdMessage() {
        return "Source plugin id param not found";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the plugin ID argument an error is only logged, and controller, source and
        // presenter stay null.
        if (getArguments().containsKey("REFRESHABLE_PLUGIN_ID_PARAM") == false) {
            Logger.errorWith("SourceSelectionFragment", SourceSelectionFragment::getMissingPluginIdMessage);
        } else {
            controller = AppInitializer.getInstance().getController();
            source = getSourceFromArguments();
            // This fragment is passed to the presenter as its listener; setServices and
            // notifyCallerOfSelectedService are the listener callbacks it implements.
            presenter = new ServicesScreenController(this, source, controller);

            setHasOptionsMenu(false);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layunscrollablelist, container, false);

        recyclerView = v.findViewById(R.id.unscrollablelist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The initial list is loaded here, and onResume loads it again from the presenter.
        services = presenter.getServices();
        loadServices();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadServices();
    }

    @Override
    public void setServices(List<ExternalService> services) {
        // A detached fragment has no activity, so updates that arrive then are dropped; otherwise
        // the list swap and reload run on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateServices(services));
        }
    }

    private void updateServices(List<ExternalService> services) {
        this.services = services;
        loadServices();
    }

    protected void loadServices() {
        // createAdapter runs on the I/O scheduler and the finished adapter is set on the main
        // thread; errors are only logged through RxUtils.logError.
        Observable.fromCallable(this::createAdapter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setAdapterOnUi, RxUtils.logError);
    }

    @NonNull
    private TypesAdapter createAdapter() throws Exception {
        // Copies the built items into a fresh Vector for the adapter.
        Vector<ActionItem> actionItems = new Vector<>(createServiceItems(services));
        return new TypesAdapter(getContext(), actionItems);
    }

    private void setAdapterOnUi(TypesAdapter adapter) throws Throwable {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void notifyCallerOfSelectedService(ExternalService service) {
        // An active service opens its filtered view directly; an inactive one opens the service
        // settings screen instead.
        if (isServiceActive(service)) {
            openFilteredView(service);
        } else {
            openServiceSettings(service);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on RESULT_OK with RESULT_IMPORT_ACTIVATED true. The list is then reloaded, and
        // if RESULT_IMPORT_SERVICE names a service the presenter can find, its filtered view opens
        // at once. Any other result, including a false flag, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_IMPORT_ACTIVATED")) {
                if (data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false)) {
                    reloadServices();

                    if (data.hasExtra("RESULT_IMPORT_SERVICE")) {
                        String serviceName = data.getStringExtra("RESULT_IMPORT_SERVICE");
                        if (serviceName != null) {
                            ExternalService activeService = presenter.findService(serviceName);
                            if (activeService != null) {
                                openFilteredView(activeService);
                            }
                        }
                    }
                }
            }
        }
    }

    private void openServiceSettings(ExternalService service) {
        Map<String, Object> params = new HashMap<>();
        // The settings screen receives the service name under SERVICE_NAME_PARAM and is started
        // with this fragment as the caller.
        params.put("SERVICE_NAME_PARAM", service.getServiceName());

        new AndroidDisplayManager(getContext(), controller.getStorage()).startFragmentScreen(
                Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, this, params);
    }

    private void openFilteredView(ExternalService service) {
        Intent filteredViewIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        // The filtered view receives the source ID and the service name as extras.
        filteredViewIntent.putExtra("_sourceId", source.getId());
        filteredViewIntent.putExtra("_service", service.getServiceName());
        startActivity(filteredViewIntent);
    }

    private void reloadServices() {
        setServices(presenter.getServices());
    }

    private boolean isServiceActive(ExternalService service) {
        // A service counts as active when it has an import source for any of the types this source
        // supports.
        return service.hasAnyImportSource(source.getSupportedTypes());
    }

    private ActionItem createServiceItem(final ExternalService service) {
        String displayName = service.getDisplayName();
        ActionItem item = new ActionItem(displayName,
                iconResources.get(service.getServiceName()));
        // The action captures this service, so a tap forwards exactly this service to the
        // presenter.
        item.setAction(() -> selectService(service));

        return item;
    }

    private Vector<ActionItem> createServiceItems(List<ExternalService> services) {
        Vector<ActionItem> itemList = new Vector<>();
        for (ExternalService service : services) {
            ActionItem currentItem = createServiceItem(service);
            itemList.add(currentItem);
        }

        return itemList;
    }

    protected BaseSource getSourceFromArguments() {
        // getInt returns 0 for a missing key, but onCreate calls this only after checking that the
        // key exists.
        int sourceId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        Controller controller = Controller.getInstance();
        SourceManager sourceManager = controller.getTaskQueue();
        return sourceManager.getSyncSourceById(sourceId);
    }
}
