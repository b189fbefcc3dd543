/*
 * Models one saved connection of the bridge. The parser fills it from a JSON object and takes the
 * connection name from that object's key. The nested Ap block holds the connected code, where "c"
 * means connected and "f" means failed, in any case. compareTo ranks items by the local connecting
 * flag, then by that code, then by signal strength. The strength is reduced to a coarse bucket by
 * integer division, so small differences between two access points do not change their order.
 */
package com.obtelio.obtelio.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ConnectionItem implements Comparable<ConnectionItem>
{
    private String connectionName;
    private String privacy;
    private Ap ap;
    private Object settings;
    /**
     * Set only through setConnecting, and compareTo ranks an item with this flag above every other
     * state.
     */
    private boolean isConnecting;

    public String getConnectionName() { return connectionName; }
    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }
    public String getPrivacy() { return privacy; }
    public Ap getAp() { return ap; }
    public Object getSettings() { return settings; }

    public boolean isConnected()
    {
        // Requires a non-null Ap and connected code. The parser drops items without Ap, so only
        // the code can still be missing.
        return getAp().getConnected().toLowerCase().equals("c");
    }

    public boolean isConnecting()
    {
        return isConnecting;
    }

    public void setConnecting(boolean connecting)
    {
        isConnecting = connecting;
    }

    public boolean isFailedToConnect()
    {
        return getAp().getConnected().toLowerCase().equals("f");
    }

    // Orders connecting items first, then connected, then failed, then by descending signal strength.
    @Override
    public int compareTo(ConnectionItem another)
    {
        // Every branch below assigns compareUnit, so this starting value is never returned.
        int compareUnit = -1;

        int thisSignal = getAp().getSignalStrength();
        int anotherSignal = another.getAp().getSignalStrength();

        // The first tier that either item belongs to decides the result. For example, a connecting
        // item against a connected one gives -1 here, and the connected tier is never checked.
        if (isConnecting() || another.isConnecting())
        {
            if (isConnecting() && !another.isConnecting())
            {
                compareUnit = -1;
            } else if (!isConnecting() && another.isConnecting())
            {
                compareUnit = 1;
            } else
            {
                // Two items in the same tier compare equal, and signal strength does not break the
                // tie.
                compareUnit = 0;
            }
        } else if (isConnected() || another.isConnected())
        {
            if (isConnected() && !another.isConnected())
            {
                compareUnit = -1;
            } else if (!isConnected() && another.isConnected())
            {
                compareUnit = 1;
            } else
            {
                compareUnit = 0;
            }
        } else if (isFailedToConnect() || another.isFailedToConnect())
        {
            if (isFailedToConnect() && !another.isFailedToConnect())
            {
                compareUnit = -1;
            } else if (!isFailedToConnect() && another.isFailedToConnect())
            {
                compareUnit = 1;
            } else
            {
                compareUnit = 0;
            }
        } else
        {
            // A higher bucket sorts first. Buckets 3 and 1 give -1.
            if (thisSignal > anotherSignal)
            {
                compareUnit = -1;
            } else if (thisSignal < anotherSignal)
            {
                compareUnit = 1;
            } else
            {
                compareUnit = 0;
            }
        }

        return compareUnit;
    }

    public static class Ap
    {
        private long maxbitrate;
        private long frequency;
        private long lastseen;
        private String ssid;
        private String strength;
        /**
         * Gson reads this field from the JSON key fail_reason. The other fields are read from keys
         * that match their own names.
         */
        @SerializedName("fail_reason")
        private String failReason;
        private String hwaddr;
        private String connected;
        private String mode;

        public long getMaxbitrate() { return maxbitrate; }
        public long getFrequency() { return frequency; }
        public long getLastseen() { return lastseen; }
        public String getSsid() { return ssid; }
        public int getSignalStrength()
        {
            int signalStrength = 0;

            // The blank check uses the trimmed text, but valueOf parses the untrimmed field. Text
            // that does not parse, such as " 75", falls back to 0.
            if (!TextUtils.isEmpty(strength.trim()))
            {
                Integer strength;
                try
                {
                    strength = Integer.valueOf(this.strength);
                } catch (NumberFormatException e)
                {
                    strength = 0;
                }
                // Integer division buckets the value. "75" gives 3, "19" gives 0, and a blank or
                // non-numeric strength gives 0.
                signalStrength = strength / 20;
            }

            return signalStrength;
        }
        public String getFailReason()
        {
            return failReason;
        }
        public String getHwaddr() { return hwaddr; }
        public String getConnected() { return connected; }
        public  String getMode() { return mode; }
    }
}
