/*
 * Shows blocked entries as rows with a name and an icon, reusing inflated rows through a holder
 * kept in each view's tag. Tapping a row's icon hands that row's string to the EntryClickListener
 * as the second argument, with an empty first argument.
 */
package kha.prog.mikrotik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AdapterBlocked extends ArrayAdapter<String> {

	/**
	 * Caches the two child views so findViewById runs once per inflated row.
	 */
	class ItemViewHolder {
		public ImageView iconView;
		public TextView nameView;


		public ItemViewHolder(View base) {

			nameView = (TextView) base.findViewById(R.id.name);
			iconView = (ImageView) base.findViewById(R.id.icon);

		}
	}

	interface EntryClickListener {
		public void clicked(String entry,String name);

	}

	EntryClickListener listener;
	List<String> entries;
	Context context;

	/**
	 * Ends up pointing at the icon of the row bound last, which follows the ListView's binding
	 * order rather than position.
	 */
	public View lastIconView = null;

	public AdapterBlocked(Context context, EntryClickListener listener, int textViewResourceId, List<String> entries) {
		super(context, textViewResourceId, entries);

		this.entries = entries;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemViewHolder holder = null;
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.blocked_array, parent, false);
			holder = new ItemViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		final String  name = entries.get(position);

		// A new listener is set on every bind, because a recycled row would otherwise report the
		// name of an earlier position.
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.clicked("",name);
			}
		});
		lastIconView = holder.iconView;

			holder.nameView.setText(name);

		return view;

	}
}
