/*
 * Lists the external services that can be connected. MyConnectionsScreenController supplies the
 * list through setMyConnections and receives row taps through servicePressed. A checkbox starts
 * from a configuration flag, writes each toggle through the controller and reports it to
 * analytics. Results from the service settings and view-connection screens report enable or
 * disable analytics and ask the connection provider to show this screen again. When the launch
 * intent has extras, an analytics event records the visit, with an origin parameter for the two
 * known sources.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TooltipManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.analytics.EventExtras;
import app.display.ConnectionsScreen;
import app.dropped.ExternalService;
import app.dropped.ExternalServiceUtils;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import java.util.HashMap;
import java.util.Vector;

public class AndroidMyConnectionsScreen extends ScreenBasicFragmentActivity implements ConnectionsScreen {

    private static final String TAG_LOG = "AndroidMyConnectionsScreen";

    private Controller controller;
    private Configuration configuration;
    private ListView listView;
    private CheckBox alertCheckbox;
    private LayoutInflater inflater;
    private MyConnectionsScreenController connectionsManager;
    private ConnectionsAdapter adapter;
    private TextView headerTitle;

    // Icon resource of each service
    private final static HashMap<String, Integer> dropboxIconResources = new HashMap<String, Integer>() {{
        put("dropbox", 2131232545);
    }};

    /**
     * View id given to each row's "next" arrow, keyed the same way as the icon map.
     */
    private final static HashMap<String, Integer> dropboxNextIds = new HashMap<String, Integer>() {{
        put("dropbox", R.id.myconnections_dropbox_next);
    }};


    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are the ordinals of the screen ids, so the screens must be started with
        // the same ordinal as their request code.
        if (requestCode == Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID.ordinal()) {
            Logger.debugWith(TAG_LOG, AndroidMyConnectionsScreen::settingsResultMessage);
            // Only an OK result that carries the extra is handled; a missing extra or a false
            // value changes nothing.
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_IMPORT_ACTIVATED")) {
                Logger.debugWith(TAG_LOG, AndroidMyConnectionsScreen::getActivityResultErrorMessage);
                if (data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false)) {
                    String service = data.getStringExtra("RESULT_IMPORT_SERVICE");
                    // Report xcloud analytics
                    AnalyticsParams params = new AnalyticsParams();
                    // Analytics are reported only for a non-blank service name, but the screen is
                    // shown again either way.
                    if (StringUtil.isNotBlank(service)) {
                        params.putValue(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(service));
                        params.put(ExtraKey.ACTION, ExtraValue.ENABLE);
                        reportAnalytics(Event.XCLOUD, params);
                    }
                    controller.getConnectionProvider().showScreen(this);
                }
            }
        } else if (requestCode == Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            Logger.debugWith(TAG_LOG, AndroidMyConnectionsScreen::viewConnectionResultMessage);
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                Logger.debugWith(TAG_LOG, AndroidMyConnectionsScreen::serviceDisconnectedMessage);
                if (data.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false)) {
                    // The disconnected service comes from the controller's remembered selection,
                    // not from the result intent.
                    String service = connectionsManager.getSelectedServiceName();
                    // Report xcloud analytics
                    if (StringUtil.isNotBlank(service)) {
                        AnalyticsParams params = new AnalyticsParams();
                        params.putValue(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(service));
                        params.put(ExtraKey.ACTION, ExtraValue.DISABLE);
                        reportAnalytics(Event.XCLOUD, params);
                    }
                    controller.getConnectionProvider().showScreen(this);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Track notification click
        NotificationAnalytics.trackClickFromIntent(this.getIntent());

        // Load all data from Controller class.
        controller = AppInitializer.fromContext(getApplicationContext()).getController();
        configuration = controller.getConfiguration();

        // Get analytics extra info
        Bundle extras = getIntent().getExtras();
        // The visit is reported whenever extras exist, even without the MY_CONNECTIONS key; the
        // origin parameter is added only for the two known values.
        if (extras != null) {
            String origin = extras.getString("MY_CONNECTIONS");
            AnalyticsParams params = new AnalyticsParams();
            params.put(ExtraKey.ACTION, ExtraValue.MY_CONNECTIONS_GOTO);
            if (origin != null) {
                if (origin.equals("FROM_NOTIFICATION")) {
                    params.put(ExtraKey.ORIGIN, ExtraValue.MY_CONNECTIONS_GOTO_FROM_NOTIFICATION);
                } else if (origin.equals("FROM_SIDEMENU")) {
                    params.put(ExtraKey.ORIGIN, ExtraValue.MY_CONNECTIONS_GOTO_FROM_SIDE_MENU);
                }
            }
            // Report event to Analytics
            reportAnalytics(Event.MY_CONNECTIONS, params);
        }

        inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.actmyconnections);

        View headerView = inflater.inflate(R.layout.vwmyconnectionsheader, null);
        listView = (ListView) findViewById(R.id.my_connections_list);
        // The header is added as not selectable, and it shifts list positions by one.
        listView.addHeaderView(headerView, null, false);
        listView.setOnItemClickListener((p, v, pos, id) -> onConnectionItemClicked(p, v, pos, id));
        // Created after the list and header exist, and before its header and menu titles are read.
        connectionsManager = new MyConnectionsScreenController(this, controller);

        headerTitle = (TextView) findViewById(R.id.my_connections_header_title);
        headerTitle.setText(connectionsManager.getHeaderTitle());
        alertCheckbox = (CheckBox) findViewById(R.id.my_connections_alert_checkbox);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(connectionsManager.getMenuTitle());

        bindAlertCheckbox();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle Back click
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TooltipManager.dismissTooltips(this);
    }

    private void bindAlertCheckbox() {
        // The initial state comes from the configuration, while changes go through the controller
        // in onAlertToggled.
        alertCheckbox.setChecked(configuration.isMyConnectionsCheckbox());
        alertCheckbox.setOnClickListener(view -> onAlertToggled(view));
    }

    private void onAlertToggled(View view) {
        // A CheckBox has already toggled when its click listener runs, so this is the new state.
        boolean checked = ((CheckBox) view).isChecked();

        connectionsManager.setMyConnectionsOption(checked);

        // Report event to Analytics
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, checked ? ExtraValue.MY_CONNECTIONS_NOTIFICATION_TRUE : ExtraValue.MY_CONNECTIONS_NOTIFICATION_FALSE);
        reportAnalytics(Event.MY_CONNECTIONS, params);
    }

    private static String settingsResultMessage() {
        return "onActivityResult for Settings Service Screen";
    }

    private static String viewConnectionResultMessage() {
        return "onActivityResult for View Connection Service Screen";
    }

    private static String getActivityResultErrorMessage() {
        return "Service import activated";
    }

    private static String serviceDisconnectedMessage() {
        return "Service disconnected";
    }


    private void onConnectionItemClicked(AdapterView parent, View v, int position, long id) {
        // Rows of unavailable services are disabled in getView, and clicks on them are ignored
        // here.
        if (!v.isEnabled()) return;

        // getItemAtPosition accounts for the header row, so position 1 returns the first service.
        ExternalService service = (ExternalService) listView.getItemAtPosition(position);
        connectionsManager.servicePressed(service);
    }

    @Override
    public void setMyConnections(Vector<ExternalService> connections) {
        // The adapter is built on the first call and reused after that, but it is set on the list
        // on every call.
        if (adapter == null) {
            adapter = new ConnectionsAdapter(connections);
        } else {
            adapter.setConnections(connections);
        }
        listView.setAdapter(adapter);
    }


    private class ConnectionsAdapter extends BaseAdapter {

        private Vector<ExternalService> connections;

        public ConnectionsAdapter(Vector<ExternalService> connections) {
            this.connections = connections;
        }

        public void setConnections(Vector<ExternalService> connections) {
            this.connections = connections;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return connections.size();
        }

        @Override
        public Object getItem(int i) {
            return connections.elementAt(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int p, View v, ViewGroup viewGroup) {
            ExternalService service = connections.elementAt(p);

            // A recycled row is reused as-is, which is why every view property below is set on
            // each call instead of only after inflation.
            if (v == null) {
                v = inflater.inflate(R.layout.vwmyconnectionsrow, null);
            }

            ImageView img = (ImageView) v.findViewById(R.id.my_connections_row_img);
            TextView tag = (TextView) v.findViewById(R.id.my_connections_row_tag);
            TextView connectionUnavailableLbl = (TextView) v.findViewById(R.id.my_connections_service_not_available);
            ImageView checkMark = (ImageView) v.findViewById(R.id.my_connections_row_checkmark);

            tag.setText(service.getDisplayName());

            img.setBackgroundResource(dropboxIconResources.get(service.getServiceName()));

            if(connectionsManager.isServiceEnabled(service)) {
                checkMark.setVisibility(View.VISIBLE);
            } else {
                checkMark.setVisibility(View.GONE);
            }

            // The arrow is found by tag because its id is replaced on the next line with the
            // per-service id; the tag lookup still works on recycled rows.
            ImageView next = (ImageView) v.findViewWithTag("my_connections_row_more");
            next.setId(dropboxNextIds.get(service.getServiceName()));

            // Enabled state uses ExternalServiceUtils.isUnavailable while the unavailable label
            // uses service.isAvailable; the two are checked separately. A disabled row is drawn at
            // half opacity and its arrow is hidden.
            boolean enabled = !ExternalServiceUtils.isUnavailable(service);
            v.setEnabled(enabled);
            v.setAlpha(enabled ? 1.0f : 0.5f);
            next.setVisibility(enabled ? View.VISIBLE : View.GONE);
            connectionUnavailableLbl.setVisibility(service.isAvailable() ? View.GONE : View.VISIBLE);

            return v;
        }
    }

    /**
     * Every analytics report on this screen goes through this method to the shared monitor.
     */
    public void reportAnalytics(Event event, AnalyticsParams params) {
        AnalyticsManager.monitor.trackEventWithParams(event, params);
    }
}
