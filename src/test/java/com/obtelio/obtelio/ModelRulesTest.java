/*
 * Checks, without any screen, how ConnectionsList's deserializer reads a list answer and how
 * ConnectionItem sorts entries and rates signal. parse wraps entries in the same status and
 * connections shape that Bridge.list writes. entry builds one WPA2 connection whose ssid repeats
 * its name.
 */
package com.obtelio.obtelio;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.obtelio.obtelio.models.ConnectionItem;
import com.obtelio.obtelio.models.ConnectionsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static List<ConnectionItem> parse(String connections) {
        return new GsonBuilder()
                .registerTypeAdapter(ConnectionsList.class, new ConnectionsList.ConnectionsListDeserializer())
                .create()
                .fromJson("{\"status\":\"success\",\"connections\":{" + connections + "}}", ConnectionsList.class)
                .getConnections();
    }

    private static String entry(String name, String connected, String strength) {
        // %1$s reuses the name as the ssid; the plain %s after it still takes the next arguments
        // in turn, connected and then strength.
        return String.format("\"%s\":{\"privacy\":\"WPA2\",\"ap\":{\"ssid\":\"%1$s\",\"connected\":\"%s\",\"strength\":\"%s\"}}",
                name, connected, strength);
    }

    @Test
    public void listParserDropsEntriesWithoutApAndOrderPutsConnectingConnectedFailedThenSignal() {
        // "saved elsewhere" has no ap object, so it is left out and five items remain.
        List<ConnectionItem> items = new ArrayList<>(parse(String.join(",", entry("weak", "N", "30"),
                entry("failed", "F", "100"), "\"saved elsewhere\":{\"privacy\":\"WPA2\"}", entry("strong", "N", "90"),
                entry("connected", "c", "10"), entry("joining", "N", "0"))));
        // Marks the last parsed item, joining, as connecting; the expected order below depends on
        // the parser keeping the entries' order.
        items.get(items.size() - 1).setConnecting(true);
        Collections.sort(items);
        List<String> names = new ArrayList<>();
        for (ConnectionItem item : items)
            names.add(item.getConnectionName());
        // Connecting ranks before connected (flag "c"), and failed ("F") comes next even with
        // strength 100. The rest follow by falling strength, 90 before 30.
        assertEquals(List.of("joining", "connected", "failed", "strong", "weak"), names);
    }

    @Test
    public void signalStrengthOfOddStrings() {
        List<ConnectionItem> items = parse(String.join(",", entry("empty", "N", " "), entry("text", "N", "abc"),
                entry("full", "N", "100"), entry("middle", "N", "59")));
        int[] levels = new int[items.size()];
        for (int i = 0; i < levels.length; i++)
            levels[i] = items.get(i).getAp().getSignalStrength();
        // A blank or non-numeric strength gives level 0 instead of failing, while 100 reaches
        // level 5 and 59 only level 2.
        assertEquals("[0, 0, 5, 2]", java.util.Arrays.toString(levels));
    }
}
