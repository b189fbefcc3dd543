/*
 * Ping reply model that adds an ip string and an accessible flag to the base status.
 */
package com.obtelio.obtelio.models;

public class PingResponse extends BaseResponse
{
    private boolean accessible;
    private String ip;

    public String getIp()
    {
        return ip;
    }

    public boolean isAccessible()
    {
        return accessible;
    }
}
