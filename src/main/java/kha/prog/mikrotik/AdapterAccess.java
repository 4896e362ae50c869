package kha.prog.mikrotik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the connection log; each entry reads "source:port,destination,time,sent,received,", the
 * source being the client's address (proxy) or the app's package (vpn). Tapping a row hands its
 * destination to the listener.
 */
public class AdapterAccess extends ArrayAdapter<String> {

	interface cl {
		void clicked(String payload);
	}

	cl listener;
	int layout;

	public AdapterAccess(Context context, cl listener, int layout, List<String> entries) {
		super(context, layout, entries);
		this.listener = listener;
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		final String[] entry = getItem(position).split(",");
		((TextView) view.findViewById(R.id.tvDest)).setText(entry[1]);
		((TextView) view.findViewById(R.id.tvTime)).setText(DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(entry[2]))));
		((TextView) view.findViewById(R.id.tvTraffic)).setText(getContext().getString(R.string.msg_kb,
				Long.parseLong(entry[3]) / 1024f, Long.parseLong(entry[4]) / 1024f));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.clicked(entry[1]);
			}
		});
		return view;
	}
}
