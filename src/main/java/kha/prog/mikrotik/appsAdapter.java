/*
 * Draws one row per app in the shared list: name, package name with a ":System" tag, icon, an
 * allowed or blocked marker, and a traffic line. Rows are reused through a ViewHolder kept in the
 * view's tag. The allowed state is read from the "device.allowed" preferences for each draw, with
 * true as the default, so a notifyDataSetChanged after a write is enough to refresh the markers.
 * Tapping either marker sends the app's uid to the pd listener, which does the toggling.
 */
package kha.prog.mikrotik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kha.prog.proxy.Util;

public class appsAdapter extends ArrayAdapter<app> {
	Context context;
	SharedPreferences pref;
	
	String allowed="";
	String blocked="";
	
	Resources res;
	
	Drawable aIcon,bIcon;
	
	int iconSize;
	
	pd listener;
	
	/**
	 * apps and list point at the activity's apps list, so changes there show after
	 * notifyDataSetChanged.
	 */
	ArrayList<app> apps=new ArrayList<app>();
	ArrayList<app> list=new ArrayList<app>();
	
	
	/**
	 * Points both fields at the given list; the ArrayAdapter base keeps the list that was passed
	 * to the constructor.
	 */
	public void set(ArrayList<app> apps){
		list=apps;
		this.apps=apps;
	}
	
	/**
	 * Caches the row's child views so that findViewById runs only when a row is first inflated.
	 */
	class ViewHolder{
    	public TextView nameView;
      	public TextView address;
      	public TextView state;
      	public ImageView allowIcon;
      	public ImageView blockIcon;
      	public ImageView icon;
      	public ViewHolder(View root){
      		nameView=(TextView)root.findViewById(R.id.name);
      		state=(TextView)root.findViewById(R.id.status);
      		address=(TextView)root.findViewById(R.id.address);
      		allowIcon=(ImageView)root.findViewById(R.id.stata);
      		blockIcon=(ImageView)root.findViewById(R.id.statb);
      		icon=(ImageView)root.findViewById(R.id.icon);
      	}
    }
public appsAdapter(Context context,pd listener,int resourceId,ArrayList<app> list) {
        super(context,resourceId, list);
        this.listener=listener;
        this.list=list;
        apps=list;
        this.context=context;
        res=context.getResources();
        pref = context.getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
        allowed=res.getString(R.string.allowed);
        blocked=res.getString(R.string.disallowed);
        aIcon=res.getDrawable(R.drawable.ic_action_done);
		bIcon=res.getDrawable(R.drawable.ic_action_cancel);
        iconSize=Util.dips2pixels(48, context);
    }

    @Override
    public long getItemId(int position) {
     // The row position doubles as the item id.
     return position;
    }

   @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView=view;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView=inflater.inflate(R.layout.apps, parent,false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder=(ViewHolder)rowView.getTag();
        // Listeners are set on every call because a reused row may now stand for a different
        // position. Only one of the two markers is visible at a time, and both send the same uid,
        // since edit(int) toggles.
        holder.allowIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				listener.edit(apps.get(position).uid);
			}
        	
        });
        holder.blockIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				listener.edit(apps.get(position).uid);
			}
        	
        });
        app app=apps.get(position);
        holder.nameView.setText(app.appN);
        // A missing key counts as allowed, which matches the default that edit(int) reads.
        if(pref.getBoolean(app.appP,true)){
         holder.allowIcon.setVisibility(View.VISIBLE);
         holder.blockIcon.setVisibility(View.GONE);
        }else{
           holder.allowIcon.setVisibility(View.GONE);
           holder.blockIcon.setVisibility(View.VISIBLE);
        }
        holder.address.setText(app.appP+(app.isSys?":System":""));
        holder.icon.setImageDrawable(app.appInfo.loadIcon(context.getPackageManager()));
       
       // Traffic counters come from a preferences file named after the package itself, and they
       // are read as longs and widened to float before dividing.
       SharedPreferences sharedPref=context.getSharedPreferences(app.appP
    		   ,kha.prog.minid.vpn.get);
        float dataSent=sharedPref.getLong("data_sent",0);
        float dataReceived=sharedPref.getLong("data_received",0);
        // A sent or received value above 1 GiB switches to GB units. Example:
        // 2147483648 bytes received shows as 2.0.
        if(dataSent>1024*(1024*1024)||dataReceived>1.0*(1024*1024*1024)){
        	holder.state.setText(context.
        			getString(R.string.msg_gb,dataSent>0?dataSent/
        					(1024*1024*1024):0,dataReceived>0?dataReceived/
        					(1024*1024*1024):0));	
        }else{
        // Same idea one unit down: above 1 MiB sent or received shows MB, otherwise KB.
        if(dataSent>1024*1024||dataReceived>1.0*(1024*1024)){
        	holder.state.setText(context.
        			getString(R.string.msg_mb,dataSent>0?dataSent/
        					(1024*1024):0,dataReceived>0?dataReceived/
        					(1024*1024):0));	
        }else{
        	holder.state.setText(context.
        			getString(R.string.msg_kb,dataSent>0?dataSent/
        					(1024):0,dataReceived>0?dataReceived/
        					(1024):0));
        		
        	}
        }
        
        return rowView;
    }
}
