/*
 * Response model for the LAN configuration call. It adds a data block whose bbip, bbmask, start
 * and end strings Gson fills from keys of the same names.
 */
package com.obtelio.obtelio.models;

public class LanConfigResponse extends BaseResponse
{
    private Data data;

    public Data getData()
    {
        return data;
    }

    public static class Data
    {
        private String bbmask;
        private String start;

        public String getStart()
        {
            return start;
        }

        public String getBbmask()
        {
            return bbmask;
        }

        public String getBbip()
        {
            return bbip;
        }

        public String getEnd()
        {
            return end;
        }

        private String bbip;

        private String end;
    }
}
