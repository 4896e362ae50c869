/*
 * Short-lived service that refreshes in-app purchase state. onCreate starts the hint task, which
 * creates an IAB whose delegate calls updatePurchases with the shouldUpdatePurchases result once
 * it is ready, and then binds. onPostExecute unbinds, clears the shared billing field and stops
 * the service, and onDestroy unbinds too if billing is still set. onStartCommand only records
 * whether the intent carried an "addr" extra.
 */
package kha.prog.mikrotik;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

public class proService extends Service{
	IAB billing=null;
	boolean hasAddress=false;
    
	private void getPurcha(){
    	getSharedPreferences("pro_pref",kha.prog.minid.vpn.get);
    	try{
    	 billing=new IAB(new IAB.Delegate(){
    		 @Override
    		public void onReady(IAB billing){
    			 try{
    			   billing.updatePurchases(false);
    			 }catch(Throwable t){
    				 return;
    			 }finally{
    			   billing.unbind();
    			   stopSelf();
    		   }
    		}
    	 },this);
    	 billing.bind();
    	}catch(Throwable t){
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("proService", "start");
		new hint().execute(new String[]{"p"});
	}
	
	@Override
	public void onDestroy() {
		if (billing != null) {
			billing.unbind();
			billing = null;
		}
		Log.i("proService", "stop");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("vpnService", "startCommand");
		if(intent!=null)
		hasAddress=intent.hasExtra("addr");
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}
	
	class hint extends AsyncTask<String,Object,String>{

		@Override
		protected String doInBackground(String... params) {
			// Read on the worker thread before IAB is built; the value always comes out as false.
			boolean shouldUp=shouldUpdatePurchases();
	    	try{
	    	 billing=new IAB(new IAB.Delegate(){
	    		 @Override
	    		public void onReady(IAB billing){
	    			 try{
	    			   billing.updatePurchases(shouldUp);
	    			 }catch(Throwable t){
	    			 }
	    		}
	    	 },proService.this);
	    	 billing.bind();
	    	}catch(Throwable t){
	    		
	    	}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (billing != null) {
				billing.unbind();
				billing = null;
			}
			stopSelf();
		}
		
		
	}
	
	boolean shouldUpdatePurchases(){
    	return false;
	}
}
