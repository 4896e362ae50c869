package kha.prog.mikrotik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterBlocked extends ArrayAdapter<String> {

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

	EntryClickListener c;
	List<String> maul = new ArrayList<>();
	Context context;

	public View lastIconView = null;

	public AdapterBlocked(Context context, EntryClickListener c, int textViewResourceId, List<String> enties) {
		super(context, textViewResourceId, enties);

		this.maul = enties;
		this.context = context;
		this.c = c;
	}

	@Override
	public View getView(int p, View converView, ViewGroup parent) {
		View view = converView;
		ItemViewHolder holder = null;
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.blocked_array, parent, false);
			holder = new ItemViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) converView.getTag();
		}
		final String  name = maul.get(p);

		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				c.clicked("",name);
			}
		});
		lastIconView = holder.iconView;

			holder.nameView.setText(name);

		return view;

	}
}
