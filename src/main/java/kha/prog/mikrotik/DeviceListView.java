/*
 * Vertical list with one row per device key in HotspotInfo.devices, each row showing the key and
 * its traffic in megabytes or "blocked". update() walks a snapshot of the keys and asks getView
 * for each row. getView reuses a child tagged with that key or inflates a new one, and removes
 * rows whose tag is missing or no longer in the map during that scan. Tapping a row opens a
 * one-item menu that calls HotspotInfo.setAllowed and redraws the list.
 */
package kha.prog.mikrotik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import hotspot.HotspotInfo;

import java.util.Locale;

public class DeviceListView extends LinearLayout {
    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Drops any children inflated from the layout XML; device rows are added only by getView.
        removeAllViews();
    }


    private View getView(final String key) {
        View view = null;
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                Object tag = c.getTag();
                // i steps back after a removal so the child that moves into slot i is checked too
                if (tag == null)
                    removeViewAt(i--);
                else if (!HotspotInfo.devices.containsKey(tag))
                    removeViewAt(i--);
                else if (tag.equals(key)) {
                    view = c;
                    break;
                }
            }
        }
        {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.device, null);
                view.setTag(key);
                view.setOnClickListener(v -> {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    popup.getMenu().add(0, 0, 0, HotspotInfo.isBlocked(key) ? "Allow" : "block");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The menu's only item has id 0: it allows a blocked device and blocks an
                            // allowed one, as its title says, before the rows are refreshed.
                            if (item.getItemId() == 0)
                                HotspotInfo.setAllowed(key, HotspotInfo.isBlocked(key));
                            update();
                            return true;
                        }
                    });
                    popup.show();
                });
                addView(view);
            }
            ((TextView) view.findViewById(R.id.text)).setText(key);
            // Bytes become decimal megabytes: 2,500,000 bytes gives 2.5, printed by %7.1f as "
            // 2.5" followed by the mb string.
            float f = HotspotInfo.getBytes(key) / 1000F / 1000F;
            String s = String.format(Locale.getDefault(), "%7.1f %s", f, getContext().getString(R.string.mb));
            TextView bytes = view.findViewById(R.id.text2);
            if (bytes != null)
                bytes.setText(HotspotInfo.isBlocked(key) ? "blocked" : s);
        }
        return view;
    }
    public void update() {
        if (service.isRunning()) {
            setTag("container");
            // Copying the keys to an array keeps the loop independent of later changes to the map.
            String devices[] = HotspotInfo.devices.keySet().toArray(new String[0]);
            for (String device : devices) {
                View view = getView(device);
                view.setTag(device);
                view.setEnabled(true);
            }
        }
    }

}
