/*
 * Shows Wi-Fi Direct group clients in a list. onActivityCreated installs a DevicesAdapter over the
 * peers list, and onGroupInfoAvailable and clearPeers then rewrite that list and notify the
 * adapter, so both need the adapter to be installed first. Taps are forwarded to the hosting
 * activity, which must implement DeviceActionListener.
 */
package kha.prog.minid;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kha.prog.mikrotik.R;

public class PeersFragment extends ListFragment {

    public interface DeviceActionListener {

        void showDetails(WifiP2pDevice device);

        void sp(DragEvent event, int view, String status);

        void edit(String address);

    }

    /**
     * Passed to the adapter at creation and only changed in place afterwards, with each change
     * followed by notifyDataSetChanged.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    ProgressDialog progressDialog = null;

    View mContentView = null;

    public void clearPeers() {
        peers.clear();
        ((DevicesAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the hosting activity implements
        // DeviceActionListener.
        this.setListAdapter(new DevicesAdapter((DeviceActionListener) getActivity(), getActivity(),
                R.layout.device, peers));

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.device_list, null);

        return mContentView;
    }

    public void onGroupInfoAvailable(WifiP2pGroup group) {
        peers.clear();
        ArrayList<WifiP2pDevice> deviceList = new ArrayList<WifiP2pDevice>();
        deviceList.addAll(group.getClientList());
        for (int i = 0; i < deviceList.size(); i++) {
            WifiP2pDevice old = deviceList.get(i);
            WifiP2pDevice neu = new WifiP2pDevice();
            try {
                // Each client MAC is looked up in the mainShared preferences; the stored value
                // becomes deviceAddress and the MAC becomes deviceName.
                SharedPreferences mainPrefs = getActivity().getSharedPreferences("mainShared", vpn.get);
                neu.deviceAddress = mainPrefs.getString(old.deviceAddress, "");
                neu.deviceName = old.deviceAddress;

                String[] addressSplit = neu.deviceAddress.split("\\.");
                if (addressSplit.length > 3) {
                    peers.add(neu);
                }

            } catch (Exception e) {
            }
        }
        ((DevicesAdapter) getListAdapter()).notifyDataSetChanged();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        WifiP2pDevice device = (WifiP2pDevice) getListAdapter().getItem(position);
        ((DeviceActionListener) getActivity()).showDetails(device);

    }

    public void updatePeers() {
        SharedPreferences macaddr = getActivity().getSharedPreferences("macaddr", vpn.get);

    }
}
