/*
 * Carries a numeric server error code with a localized message for failed Mionet server calls.
 * Messages come from a code-to-string table filled from application string resources the first
 * time any lookup runs; a code missing from it gets a generic text containing the number.
 */
package com.prinetor.core;

import android.content.res.Resources;
import android.text.TextUtils;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.IOException;
import java.util.HashMap;

public class MionetServerException
    extends Exception
{
    private static final long serialVersionUID = -5846645265784993705L;
    private static final HashMap<Integer, String> errorMap = new HashMap<Integer, String>();
    private final int errorCode;
    
    /**
     * Synchronized so the table is filled once even when several threads build exceptions at the
     * same time; PrineTorApplication must already exist because its resources are read here.
     */
    private static synchronized HashMap<Integer, String> getErrorMap()
    {
        if (errorMap.isEmpty())
        {
            Resources resource = PrineTorApplication.getInstance().getResources();

            errorMap.put(400, resource.getString(R.string.errorCode400));
            errorMap.put(50, resource.getString(R.string.errorCode50));

            errorMap.put(601, resource.getString(R.string.errorCode601));
            errorMap.put(602, resource.getString(R.string.errorCode602));
            errorMap.put(603, resource.getString(R.string.errorCode603));
            errorMap.put(604, resource.getString(R.string.errorCode604));
            errorMap.put(605, resource.getString(R.string.errorCode605));
            errorMap.put(606, resource.getString(R.string.errorCode606));

            errorMap.put(660, resource.getString(R.string.errorCode660));
            errorMap.put(661, resource.getString(R.string.errorCode661));
            errorMap.put(662, resource.getString(R.string.errorCode662));
            errorMap.put(663, resource.getString(R.string.errorCode663));
            errorMap.put(664, resource.getString(R.string.errorCode664));
            errorMap.put(666, resource.getString(R.string.errorCode666));

            errorMap.put(668, resource.getString(R.string.errorCode668));

            errorMap.put(1, resource.getString(R.string.errorCode1));
        }

        return errorMap;
    }

    public MionetServerException(int errorCode)
    {
        super(toErrorMessage(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * Wrapped exceptions get code -1, which has no table entry. Java picks this overload only when
     * the argument's static type is not IOException.
     */
    public MionetServerException(Exception e)
    {
        super(e);
        this.errorCode = -1;

    }

    /**
     * I/O failures are reported as code 400 with that code's message, keeping the cause.
     */
    public MionetServerException(IOException e)
    {
        super(toErrorMessage(400), e);
        this.errorCode = 400;
    }

    /**
     * The given message is used as is, without the table.
     */
    public MionetServerException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public MionetServerException(String message)
    {
        super(message);
        this.errorCode = -1;

    }

    public int getErrorCode()
    {
        return this.errorCode;
    }

    public String getErrorMessage()
    {
        String errorMessage = getErrorMap().get(this.errorCode);
        if (TextUtils.isEmpty(errorMessage))
        {
            // access error
            errorMessage = "Http access error code is " + this.errorCode;
        }

        return errorMessage;
    }

    /**
     * For example, code 602 returns the errorCode602 string, while an unmapped code such as 999
     * returns "Http access error code is 999".
     */
    public static String toErrorMessage(int errorCode)
    {
        String errorMessage = getErrorMap().get(errorCode);

        if (TextUtils.isEmpty(errorMessage))
        {
            // access error
            errorMessage = "Http access error code is " + errorCode;
        }

        return errorMessage;
    }
}
