/*
 * Holds the status and connection entries of the bridge's list reply, built by a custom Gson
 * deserializer. The deserializer expects a top-level object with a status string and a connections
 * object keyed by connection name. It maps each value to a ConnectionItem with plain Gson, names
 * the item after its key, and keeps only entries that have an ap block. The list keeps the key
 * order of the JSON object and is not sorted here.
 */
package com.obtelio.obtelio.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionsList
{
    private final String status;
    private final List<ConnectionItem> connections;

    public ConnectionsList(String status, List<ConnectionItem> connections)
    {
        this.status = status;
        this.connections = connections;
    }

    public List<ConnectionItem> getConnections()
    {
        return connections;
    }

    public String getStatus()
    {
        return status;
    }

    public static class ConnectionsListDeserializer implements JsonDeserializer<ConnectionsList>
    {
        @Override
        public ConnectionsList deserialize(final JsonElement json, final Type typeOfT,
                                           final JsonDeserializationContext context) throws JsonParseException
        {
            final JsonObject jsonObject = json.getAsJsonObject();

            // Both keys must be present, because get returns null for a missing key and the
            // chained call then throws.
            final String status = jsonObject.get("status").getAsString();
            final JsonObject connections = jsonObject.get("connections").getAsJsonObject();
            List<ConnectionItem> connectionsList = getConnectionsList(connections);

            return new ConnectionsList(status, connectionsList);
        }

        private List<ConnectionItem> getConnectionsList(JsonObject jsonObject)
        {
            Set<Map.Entry<String, JsonElement>> objects = jsonObject.entrySet();
            // A plain Gson without this deserializer is enough, since items use default
            // field-to-key mapping.
            Gson gson = new Gson();
            List<ConnectionItem> connectionItemList = new ArrayList<ConnectionItem>();

            for (Map.Entry<String, JsonElement> entry : objects)
            {
                JsonElement value = entry.getValue();

                ConnectionItem connectionItem = gson.fromJson(value, ConnectionItem.class);
                // The name is not part of the item's own JSON and comes only from the object key.
                connectionItem.setConnectionName(entry.getKey());

                // Items without ap are dropped so that the Ap-based methods of ConnectionItem
                // always have a block to read.
                if (connectionItem.getAp() != null)
                    connectionItemList.add(connectionItem);
            }

            return connectionItemList;
        }
    }
}
