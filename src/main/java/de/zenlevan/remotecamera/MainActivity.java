/*
 * Entry screen that checks permissions, then uses the shared ConnectionsClientSingleton to
 * discover and advertise at the same time, lists matching endpoints and connects to the one the
 * user taps. The singleton reports back through the MainConnectionInterface callbacks, which
 * update cameraDevices, connectionId and the views. setVisibiltyMode switches the layout between
 * scanning, connecting and connected. Once connected, the camera button opens CameraActivity
 * directly. A switch-to-camera command from the peer opens CameraActivity, and a camera-ready
 * message opens RemoteControlActivity. Both get the connection id as an intent extra.
 */
package de.zenlevan.remotecamera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.Payload;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements MainConnectionInterface {
    private ConnectionsClientSingleton connectionsClientSingleton;
    private ArrayList<OtherDevice> cameraDevices;
    /**
     * Checked on every onStart; all permissions still missing are requested together in one
     * dialog.
     */
    private static final String[] REQUIRED_PERMISSIONS = {android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.VIBRATE};
    /**
     * Lets onRequestPermissionsResult tell this request apart from others, which go to super.
     */
    private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 123;
    private static final String TAG = "MainActivityx";
    private String connectionId; // whenever we connect to someone, we store the id of this channel here.
    private DeviceListAdapter deviceListAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView devicesListView;
    private TextView textViewStatus, textViewFoundDevices;
    private Button buttonRemoteControl, buttonCamera;
    private ProgressBar progressBar;
    /**
     * Layout states accepted by setVisibiltyMode; any other value leaves the views unchanged.
     */
    private final static int SCANNING = 0, CONNECTING = 1, CONNECTED = 2;


    /*
    Return a list of the required permissions that are not yet granted.
     */
    private List<String> missingPermissions(Context c, String a[]) {
        // Keeps the order of the input array; an empty result means everything is granted.
        List<String> p = new ArrayList<String>();
        for (String s : a) {
            if (ContextCompat.checkSelfPermission(c, s) != PackageManager.PERMISSION_GRANTED)
                p.add(s);
        }
        return p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_main);

        devicesListView = findViewById(R.id.devicesList);
        devicesListView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        devicesListView.setLayoutManager(layoutManager);

        cameraDevices = new ArrayList<OtherDevice>();

        deviceListAdapter = new DeviceListAdapter(cameraDevices);


        // Position indexes cameraDevices, the same list the adapter shows, so the tapped row maps
        // to its endpoint id. Whether the connection succeeds is reported later through
        // onConnected or onCannotConnect.
        deviceListAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int Position) {
                connectionsClientSingleton.requestConnection(cameraDevices.get(Position).getEndPointId());

                setVisibiltyMode(CONNECTING, cameraDevices.get(Position).getName());
            }
        });

        devicesListView.setAdapter(deviceListAdapter);

        textViewStatus = findViewById(R.id.textViewConnectedTo);
        textViewFoundDevices = findViewById(R.id.textViewFoundDevices);
        buttonCamera = findViewById(R.id.buttonCamera);

        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the id stored by onConnected; before any connection it is still null.
                switchToCameraActivity(connectionId);
            }
        });

        buttonRemoteControl = findViewById(R.id.buttonRemoteControl);
        buttonRemoteControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the command; the remote control screen is opened later from
                // onCameraReadyReceived, not from this click.
                connectionsClientSingleton.sendPayload(connectionId, Payload.fromBytes(ConnectionsClientSingleton.CAMERA_COMMANDS_SWITCH_TO_CAM_MODE.getBytes()));
            }
        });


        progressBar = findViewById(R.id.progressBar);

        InitsFlavorDepend.initAds(this);
        InitsFlavorDepend.showBanner(this);

    }

    /*
    initializes the connection client and starts scanning for others, unless already connected.
     */
    private void initConnectionClient() {
        // Runs on every start once permissions are granted, so this activity registers itself
        // again as the callback target after returning from the other screens.
        connectionsClientSingleton = ConnectionsClientSingleton.getInstance();
        connectionsClientSingleton.setConnectionsClient(Nearby.getConnectionsClient(this));
        connectionsClientSingleton.setMainConnectionInterface(this);

        // When a connection already exists, scanning is not restarted; the name comes from
        // cameraDevices, which is not cleared in that case.
        if (connectionsClientSingleton.isConnected() == false) {
            setScanningMode();
        } else {
            setVisibiltyMode(CONNECTED, getName(connectionId));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // If anything is missing, initialization waits for onRequestPermissionsResult instead of
        // running here.
        List<String> permissionsMissing = missingPermissions(this, REQUIRED_PERMISSIONS);
        if (permissionsMissing.size() > 0)
            ActivityCompat.requestPermissions(this, permissionsMissing.toArray(new String[permissionsMissing.size()]), REQUEST_CODE_REQUIRED_PERMISSIONS);
        else
            initConnectionClient();
    }

    @Override
    protected void onDestroy() {
        // Connections live in the singleton, so they are closed only when this screen is
        // destroyed, not when the other activities finish.
        // Unset if the screen is closed before the permissions are answered.
        if (connectionsClientSingleton != null)
            connectionsClientSingleton.closeConnections();
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    private void switchToCameraActivity(String connectionId) {
        Intent intent = new Intent(this, CameraActivity.class);
        // RemoteControlActivity reads this same "connectionId" key in its onCreate.
        intent.putExtra("connectionId", connectionId);
        startActivity(intent);
    }

    private void switchToRemoteControlActivity(String connectionId) {
        Intent intent = new Intent(this, RemoteControlActivity.class);
        intent.putExtra("connectionId", connectionId);
        startActivity(intent);
    }

    @Override
    public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
        // Endpoints advertising another service id are ignored. There is no duplicate check, so an
        // endpoint reported twice gets two rows.
        if (info.getServiceId().equals(ConnectionsClientSingleton.SERVICE_ID)) {
            cameraDevices.add(new OtherDevice(info, endpointId));
            deviceListAdapter.notifyDataSetChanged();

            textViewFoundDevices.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEndpointLost(String endpointId) {
        // ArrayList.remove relies on OtherDevice.equals, which compares endpoint ids only, so a
        // placeholder with null info matches. Only the first match is removed, and an unknown id
        // leaves the list unchanged.
        cameraDevices.remove(new OtherDevice(null, endpointId));
        deviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(String endpointId) {
        // Stored for the two buttons, which send to or pass on this id.
        connectionId = endpointId;
        setVisibiltyMode(CONNECTED, getName(endpointId));
    }

    /*
    Sets different views dedicated to a mode, depending on the connection status.
     */
    private void setVisibiltyMode(int mode, String deviceName) {
        // The three checks are independent and each sets every view, so the last mode applied
        // fully defines the layout. deviceName is only read in the CONNECTING and CONNECTED cases,
        // so null is fine for SCANNING.
        if (mode == SCANNING) {
            textViewFoundDevices.setVisibility(View.GONE);
            devicesListView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textViewStatus.setVisibility(View.VISIBLE);
            textViewStatus.setText(getString(R.string.scanning_message) + " " + getString(R.string.app_name) + "...");
            buttonRemoteControl.setVisibility(View.GONE);
            buttonCamera.setVisibility(View.GONE);
        }

        if (mode == CONNECTING) {
            textViewFoundDevices.setVisibility(View.GONE);
            devicesListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            textViewStatus.setVisibility(View.VISIBLE);
            textViewStatus.setText(getString(R.string.connecting_message) + " " + deviceName + "...");
            buttonRemoteControl.setVisibility(View.GONE);
            buttonCamera.setVisibility(View.GONE);
        }

        if (mode == CONNECTED) {
            textViewFoundDevices.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            devicesListView.setVisibility(View.GONE);
            textViewStatus.setVisibility(View.VISIBLE);
            textViewStatus.setText(getString(R.string.connected_message) + " " + deviceName + ".");
            buttonRemoteControl.setVisibility(View.VISIBLE);
            buttonCamera.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSwitchToCameraCommandReceived(String endpointId) {
        switchToCameraActivity(endpointId);
    }

    @Override
    public void onCameraReadyReceived(String endpointId) {
        switchToRemoteControlActivity(endpointId);
    }

    @Override
    public void onDisconnected(String endpointId) {
        // Starts a fresh scan: clears the list and restarts discovery and advertising.
        setScanningMode();
    }

    @Override
    public void onCannotConnect(String endpointId) {
        // The device list stays hidden as CONNECTING left it; only the spinner goes and the status
        // shows the failure text.
        progressBar.setVisibility(View.INVISIBLE);
        textViewStatus.setText(R.string.could_not_connect);
    }

    /*
    Returns the name of the device, if it exists with this endPointId, else "".
     */
    private String getName(String endPointId) {
        // Matches by endpoint id through OtherDevice.equals. After setScanningMode has cleared the
        // list, any id gives "", so the status reads "connected to ."
        for (OtherDevice device : cameraDevices)
            if (device.equals(new OtherDevice(null, endPointId)))
                return device.getName();

        return "";
    }

    /*
    Switches to scanning for remotes/cameras.
     */
    private void setScanningMode() {
        // The list is emptied first so entries from an earlier scan do not stay visible. Discovery
        // and advertising both run, so this device finds others and can be found by them.
        cameraDevices.clear();
        deviceListAdapter.notifyDataSetChanged();
        connectionsClientSingleton.startDiscovery();
        connectionsClientSingleton.startAdvertising();
        setVisibiltyMode(SCANNING, null);
    }

    /**
     * Called when our Activity could not obtain all required permissions.
     */
    private void onPermissionDenied() {
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
        // Closes the screen after the toast.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_REQUIRED_PERMISSIONS) {
            // The break makes a single denial show the toast and finish only once. An empty
            // grantResults array, as from a cancelled request, counts as no denial.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    onPermissionDenied();
                    break;
                }
            }
            // the client is initialized even if some permission was denied.
            initConnectionClient();
            return;
        }
        // Results for other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
