/*
 * Reads the battery charge level as an integer percentage.
 */
package lorvetia.httpfileserver;

import android.os.BatteryManager;

public abstract class BatteryHelper {
    public static int getBatteryCapacity(BatteryManager bm) {
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
