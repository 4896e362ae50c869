package kha.prog.minid;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kha.prog.mikrotik.R;

/**
 * Rows of the connected devices: the MAC as name and the IP as address; the row's icon asks the
 * listener to edit that address.
 */
public class DevicesAdapter extends ArrayAdapter<WifiP2pDevice> {
	PeersFragment.DeviceActionListener listener;
	int layout;

	public DevicesAdapter(PeersFragment.DeviceActionListener listener, Context context, int layout, List<WifiP2pDevice> devices) {
		super(context, layout, devices);
		this.listener = listener;
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		final WifiP2pDevice device = getItem(position);
		((TextView) view.findViewById(R.id.name)).setText(device.deviceName);
		((TextView) view.findViewById(R.id.address)).setText(device.deviceAddress);
		view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.edit(device.deviceAddress);
			}
		});
		return view;
	}
}
