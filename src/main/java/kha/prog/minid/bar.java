/*
 * A fragment whose option view forwards gestures to the hosting activity: a tap calls vpn(0) and a
 * long press calls reload. The activity must implement bar.Host, or the casts in both listeners
 * throw ClassCastException.
 */
package kha.prog.minid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kha.prog.mikrotik.R;

public class bar extends Fragment implements View.OnClickListener , View.OnLongClickListener{
	View rootView ;
	LinearLayout option ;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		((Host)getActivity()).vpn(0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag1, container, false) ;
		option = (LinearLayout)rootView.findViewById(R.id.option) ;
		option.setOnClickListener(this);
		option.setOnLongClickListener(this);
		
		
		return rootView;
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		((Host)getActivity()).reload();
		// Returning true consumes the long press, so the tap's vpn(0) does not follow reload().
		return true; 
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * These are the callbacks the hosting activity has to provide for this fragment.
	 */
	interface Host{
		void vpn(int b) ;
		void reload();
		void purchase();
	}
}
