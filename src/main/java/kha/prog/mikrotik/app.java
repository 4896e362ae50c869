/*
 * Holds the values passed in as appN, appP, icon, uid and last, with isSys starting false and
 * appInfo left null.
 */
package kha.prog.mikrotik;

import android.content.pm.ApplicationInfo;

public class app {
    ApplicationInfo appInfo;
    public boolean isSys = false;
    public String appN;
    public String appP;
    public int icon;
    public long last;
    public int uid;

    public app(String appN, String appP, int icon, int uid, long last) {
        this.appN = appN;
        this.appP = appP;
        this.icon = icon;
        this.uid = uid;
        this.last = last;
    }
}
