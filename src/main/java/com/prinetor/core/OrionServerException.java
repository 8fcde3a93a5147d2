/*
 * Describes a failed call to the Orion server as an error code plus, when an HTTP response is
 * given, two server-supplied codes read from its headers. A code is either passed in with the
 * response, or derived from the class of a caught exception. Messages are looked up in a table
 * filled lazily from string resources and get the code appended in parentheses, so the text
 * carries both the localized reason and the raw codes.
 */
package com.prinetor.core;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.util.StringUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class OrionServerException
    extends Exception
{
    private static final long serialVersionUID = 1L;
    private static final String tag = "OrionServerException";

    private static final HashMap<Integer, String> errorMap = new HashMap<Integer, String>();
    private static final String HEADER_ERROR_CODE = "Error code";
    private static final String HEADER_COMP_CODE = "Comp code";

    private final int errorCode;
    private final String httpErrorCode;
    private final String httpCompCode;

    /**
     * Filled once under the class lock on first lookup; code 1 reuses the Mionet string
     * errorCode1.
     */
    private static synchronized HashMap<Integer, String> getErrorMap()
    {
        if (errorMap.isEmpty())
        {
            Resources resource = PrineTorApplication.getInstance().getResources();

            errorMap.put(400, resource.getString(R.string.orionErrorCode400));
            errorMap.put(401, resource.getString(R.string.orionErrorCode401));

            errorMap.put(403, resource.getString(R.string.orionErrorCode403));
            errorMap.put(404, resource.getString(R.string.orionErrorCode404));
            errorMap.put(500, resource.getString(R.string.orionErrorCode500));
            errorMap.put(503, resource.getString(R.string.orionErrorCode503));

            errorMap.put(900, resource.getString(R.string.orionErrorCode900));
            errorMap.put(901, resource.getString(R.string.orionErrorCode901));
            errorMap.put(902, resource.getString(R.string.orionErrorCode902));
            errorMap.put(903, resource.getString(R.string.orionErrorCode903));

            errorMap.put(904, resource.getString(R.string.orionErrorCode904));
            errorMap.put(905, resource.getString(R.string.orionErrorCode905));

            errorMap.put(906, resource.getString(R.string.orionErrorCode906));

            errorMap.put(907, resource.getString(R.string.orionErrorCode907));
            errorMap.put(908, resource.getString(R.string.orionErrorCode908));

            errorMap.put(1, resource.getString(R.string.errorCode1));
        }

        return errorMap;
    }

    public OrionServerException(int errorCode, HttpResponse response)
    {
        // The message given to Exception carries only the numeric code; the header codes appear
        // only through getErrorMessage.
        super(toErrorMessage(errorCode));
        this.errorCode = errorCode;

        String tmpHttpErrorCode = null;

        if (response != null)
        {
            // Each header read has its own try, so a failure reading one still lets the other be
            // taken; an absent header or a null response leaves the field null.
            try
            {
                Header header = response.getLastHeader(HEADER_ERROR_CODE);
                if (header != null)
                {
                    tmpHttpErrorCode = header.getValue();
                }
            }
            catch(Exception e)
            {
                Log.w(tag, "OrionServerException construct method --> get http Error Code", e);
            }
        }
        this.httpErrorCode = tmpHttpErrorCode;

        String tmpHttpCompCode = null;

        if (response != null)
        {
            try
            {
                Header header = response.getLastHeader(HEADER_COMP_CODE);
                if (header != null)
                {
                    tmpHttpCompCode = header.getValue();
                }
            }
            catch(Exception e)
            {
                Log.w(tag, "OrionServerException construct method --> get http Comp Code", e);
            }
        }
        this.httpCompCode = tmpHttpCompCode;

    }

    public OrionServerException(Exception e)
    {
        super(e);
        int error = -1;

        // Subclasses are tested before IOException because SocketException, SocketTimeoutException
        // and UnknownHostException all extend it; any other type, such as a RuntimeException other
        // than IllegalStateException, keeps -1.
        if (e instanceof SocketException)
        {
            error = 904;
        }
        else if (e instanceof SocketTimeoutException)
        {
            error = 905;
        }
        else if (e instanceof UnknownHostException)
        {
            error = 907;
        }
        else if (e instanceof IllegalStateException)
        {
            error = 908;
        }
        else if (e instanceof IOException)
        {
            error = 906;
        }

        this.errorCode = error;
        this.httpErrorCode = null;
        this.httpCompCode = null;
    }

    public OrionServerException(IOException e)
    {
        // An IOException not matched below keeps the default 906; the message is the cause's own
        // message.
        super(e.getMessage(), e);
        int error = 906;

        if (e instanceof SocketException)
        {
            error = 904;
        }
        else if (e instanceof SocketTimeoutException)
        {
            error = 905;
        }
        else if (e instanceof UnknownHostException)
        {
            error = 907;
        }
        this.errorCode = error;
        this.httpErrorCode = null;
        this.httpCompCode = null;
    }

    public int getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * For example, code 904 with no headers gives the 904 string followed by "(904)", while the
     * unmapped code -1 gives "Http access error code is (-1)".
     */
    public String getErrorMessage()
    {
        String errorMessage = getErrorMap().get(this.errorCode);
        if (TextUtils.isEmpty(errorMessage))
        {
            errorMessage = "Http access error code is " + getErrorCodeString();
        }
        else
        {
            errorMessage += getErrorCodeString();
        }

        return errorMessage;
    }

    public String getErrorCodeString()
    {
        // Header codes are shown only when at least one is non-empty; a null one prints as null,
        // so code 400 with only an Error code header of A gives "(400 A.null)".
        if (StringUtils.isEmpty(this.httpErrorCode) && StringUtils.isEmpty(this.httpCompCode))
        {
            return String.format("(%d)", getErrorCode());
        }
        else
        {
            return String.format("(%d %s.%s)", getErrorCode(), this.httpErrorCode, this.httpCompCode);
        }
    }

    public static String toErrorMessage(int errorCode)
    {
        // Unlike getErrorMessage, only the numeric code is appended, and only for mapped codes.
        String errorMessage = getErrorMap().get(errorCode);

        if (TextUtils.isEmpty(errorMessage))
        {
            errorMessage = "Http access error code is " + errorCode;
        }
        else
        {
            errorMessage += "(" + errorCode + ")";
        }

        return errorMessage;
    }
}
