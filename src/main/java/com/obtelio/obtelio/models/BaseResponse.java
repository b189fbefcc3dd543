/*
 * Base for the JSON response models: carries the status and message fields, and counts a response
 * as successful only when status is "success" in any letter case.
 */
package com.obtelio.obtelio.models;

import android.text.TextUtils;

public class BaseResponse
{
    private String status;
    private String message;

    public final String getMessage()
    {
        return message;
    }

    public final String getStatus()
    {
        return status;
    }

    public boolean isSuccessResponse()
    {
        return !TextUtils.isEmpty(status) && status.toLowerCase().equals("success");
    }
}
