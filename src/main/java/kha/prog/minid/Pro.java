/*
 * Offers in-app upgrades and donations through the store's billing service and shows which
 * upgrades are already owned. onCreate applies the saved theme, fills the feature list and binds
 * the billing service. onServiceConnected stores the interface that buy needs, so no purchase can
 * start until the binding completes. buy requests a buy intent and either records an already-owned
 * item at once or launches the purchase flow, whose outcome arrives in onActivityResult and is
 * written to pro_pref, which getown reads to switch between the purchase list and the upgraded
 * panel.
 */
package kha.prog.minid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import kha.prog.mikrotik.Constant;
import kha.prog.mikrotik.R;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class Pro extends Activity implements ServiceConnection {

    /**
     * Request codes for startIntentSenderForResult; onActivityResult records purchases only for
     * these two, while the donation codes 78 and 77 reach only the log line.
     */
    private final int allRequest = 4, speedRequest = 6;

    TextView pro_f;

    TextView sf;

    ImageView back;

    LinearLayout speed;

    LinearLayout upgraded;

    ScrollView scroll;

    RelativeLayout band;

    SharedPreferences pref;

    String title, address = null;

    /**
     * Maps billing response codes 0 to 8 to their names; any other value comes back as its decimal
     * text, so -1 gives "-1" and 9 gives "9".
     */
    public static String getResult(int x) {

        String result = Integer.toString(x);

        switch (x) {
        case 0:

            result = "OK";

            break;
        case 1:

            result = "USER_CANCELED";
            break;
        case 2:
            result = "SERVICE_UNAVAILABLE";
            break;
        case 3:
            result = "BILLING_UNAVAILABLE";
            break;

        case 4:
            result = "ITEM_UNAVAILABLE";
            break;
        case 5:
            result = "DEVELOPER_ERROR";
            break;
        case 6:
            result = "ERROR";
            break;
        case 7:
            result = "ITEM_ALREADY_OWNED";
            break;
        case 8:
            result = "ITEM_NOT_OWNED";
            break;

        }

        return result;

    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; buy does nothing
     * while it is null.
     */
    public IInAppBillingService service = null;

    void getown() {

        Button one = (Button) findViewById(R.id.btnall);
        // Both lookups default to true, so a key that was never written counts as set; either flag
        // hides the purchase list and shows the upgraded panel.
        if (pref.getBoolean("all", true) || pref.getBoolean("pro1", true)) {
            upgraded.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.GONE);
            one.setEnabled(true);
            speed.setVisibility(View.GONE);
        }
        if (pref.getBoolean("any", true)) {
            speed.setVisibility(View.GONE);
            sf.setVisibility(View.VISIBLE);
        }
    }

    public void buy(String sku, int requestId, boolean e) {

        int res = -1;
        if (service != null) {
            try {
                pref = getSharedPreferences("pro_pref", vpn.get);
                String type = "inapp";
                if (e) {
                    type = "subs";
                }
                // API version 3; type "subs" requests a subscription and "inapp" a one-time item.
                // A null bundle leaves res at -1, so neither branch below runs.
                Bundle result = service.getBuyIntent(3, getPackageName(), sku, type, null);
                if (result != null)
                    res = result.getInt("RESPONSE_CODE", -1);
                // Response 7 means the item is already owned: the SKU is stored as true and the
                // panels are refreshed without launching a purchase.
                if (res == 7) {

                    pref.edit().putBoolean(sku, true).apply();

                    getown();
                }
                if (res == 0) {
                    if (result.containsKey("BUY_INTENT")) {
                        PendingIntent pi = result.getParcelable("BUY_INTENT");

                        // The request code comes back in onActivityResult, which uses it to choose
                        // which preference flags to set.
                        startIntentSenderForResult(pi.getIntentSender(), requestId, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    }
                }

            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (IntentSender.SendIntentException e2) {
                e2.printStackTrace();
            }
        }
    }

    public void close(View view) {
        finish();
    }

    public void donate(View view) {
        buy("donate", 78, false);
    }

    public void donate1(View view) {
        buy("donate1", 77, false);
    }

    public void google(View view) {

        // The stored rate is converted to whole MiB and bucketed to 0, 1, 5, 10, 50 or 100: 3
        // gives 1, 7 gives 5, 73 gives 50 and 200 gives 100, while exactly 5 and exactly 10 both
        // give 5.
        long r = getSharedPreferences(Constant.getBlock(""), 0).getLong("rate", 0);
        r = (long) r / (1024 * 1024);
        if (r == 0) {
            r = 0;
        } else if (r < 5) {
            r = 1;
        } else if (r > 100) {
            r = 100;
        } else if (r > 50) {
            r = 50;
        } else if (r > 10) {
            r = 10;
        } else if (r > 5) {
            r = 5;
        }
        PackageInfo pinfo;
        // If the package lookup fails, the link carries version code 0.
        int versionCode = 0;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The link carries the version code and the rate bucket as referrer parameters and is
        // opened with ACTION_VIEW.
        String link = "https://play.google.com/store/apps/details?id=netshare.key&referrer=utm_source%3Key"
                + versionCode + "%26utm_medium%3Dcpc%26utm_term%3Dwifi%2520hotspot%26utm_content%3Dsite%2520traffic%26utm_campaign%3D"
                + r + "%26anid%3Dadmob";

        Intent vote = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(vote);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            pref = getSharedPreferences("pro_pref", vpn.get);

            // The speed purchase sets only "speed"; the full purchase sets both "all" and "speed"
            // and swaps the purchase list for the upgraded panel.
            if (requestCode == speedRequest)
                pref.edit().putBoolean("speed", true).apply();
            else if (requestCode == allRequest) {

                pref.edit().putBoolean("all", true).apply();
                pref.edit().putBoolean("speed", true).apply();

                upgraded.setVisibility(View.VISIBLE);

                scroll.setVisibility(View.GONE);

            }
            Log.i("result", "Succeed");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("pro_pref", vpn.get);
        SharedPreferences mainPrefs = getSharedPreferences("mainShared", vpn.get);
        // The theme must be set before setContentView to take effect; an unknown value leaves the
        // default theme, and a missing key reads as theme1.
        if (mainPrefs.getString("context.theme", "context.theme1").equals("context.theme1")) {
            setTheme(R.style.light1);
        } else if (mainPrefs.getString("context.theme", "context.theme1").equals("context.theme2")) {
            setTheme(R.style.light2);
        } else if (mainPrefs.getString("context.theme", "context.theme1").equals("context.theme3")) {
            setTheme(R.style.light3);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_auto_launch);

        pro_f = (TextView) findViewById(R.id.pro_f);
        back = (ImageView) findViewById(R.id.back);
        upgraded = (LinearLayout) findViewById(R.id.pro);
        scroll = (ScrollView) findViewById(R.id.scroll);
        speed = (LinearLayout) findViewById(R.id.sp);
        sf = (TextView) findViewById(R.id.sf);
        Button ll = (Button) findViewById(R.id.ggl);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        back.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // Setting the package makes the bind intent explicit; if bindService rejects it with
        // IllegalArgumentException, the fallback resolves the implicit intent to a component
        // instead.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        try {
            bindService(intent, (ServiceConnection) this, BIND_AUTO_CREATE);
        } catch (IllegalArgumentException e) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            Intent i = createExplicitFromImplicitIntent(getApplicationContext(), serviceIntent);
            bindService(i, this, BIND_AUTO_CREATE);
        }

        address = getIntent().getStringExtra("addr");
        StringBuilder sb = new StringBuilder();

        String[] pro = getResources().getStringArray(R.array.pro_features);
        SharedPreferences log = getSharedPreferences("log", vpn.get);
        long and = log.getLong("android", 0);
        long rat = log.getLong("rate", 0);
        // Each feature string from resources goes on its own line of the feature text.
        for (int i = 0; i < pro.length; i++) {
            sb.append(pro[i] + "\n");
        }

        pro_f.setText(sb.toString());
        // getown runs after the views are looked up, because it changes their visibility.
        getown();

    }

    /**
     * Returns null unless exactly one installed service matches the implicit intent; otherwise it
     * copies the intent and pins the copy to that service's package and class.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);

        explicitIntent.setComponent(component);

        return explicitIntent;

    }

    @Override
    protected void onDestroy() {
        // Unbinds only while a connection is held, that is, between onServiceConnected and
        // onServiceDisconnected.
        if (service != null)
            unbindService(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the raw binder in the AIDL proxy so that buy can call getBuyIntent on it.
        this.service = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
    }

    public void pro(View view) {
        buy("pro1", allRequest, false);

    }

    public void speed(View view) {
        buy("d", speedRequest, false);
    }

}
