/*
 * Holds the login state and credentials for the Mionet server as a lazily created singleton seeded
 * from Preferences. A device id is read from Preferences, or generated and stored there, and is
 * passed to MionetServerAgent on every login and logout call. login records the result in loginned
 * and, outside demo mode, saves the credentials; logout clears the state and drops the singleton,
 * so the next getInstance rebuilds it from Preferences.
 */
package com.prinetor.core;

import com.prinetor.Preferences;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.UUID;

public class MionetAuthenticationManager
{

    private static final String tag = "AuthenticationManager";
    private static MionetAuthenticationManager instance;

    // public fields
    public boolean loginned = false;
    public String username = null;
    public String password = null;
    public String udid = null;
    public int serverType;

    // private fields
    private Preferences preferences = null;

    private MionetAuthenticationManager(String udid)
    {
        preferences = Preferences.getInstance();
        
        this.udid = udid;
        this.username = preferences.getUsername();
        this.password = preferences.getPassword();
        this.serverType = preferences.getPhotoServerType();
    }

    public static synchronized MionetAuthenticationManager getInstance()
    {
        if (instance == null)
        {
            String udid = getOrCreateUdid();
            instance = new MionetAuthenticationManager(udid);
        }

        return instance;
    }

    /**
     * Reuses the stored id so it stays stable across restarts; a random UUID is created and saved
     * only when Preferences holds an empty one.
     */
    private static String getOrCreateUdid()
    {
        Preferences preferences = Preferences.getInstance();
        String udid = preferences.getUdid();
        if (StringUtils.isEmpty(udid))
        {
            udid = UUID.randomUUID().toString();
            preferences.setUdid(udid);
        }
        return udid;
    }

    /**
     * A new id means a session tied to the old one is no longer assumed, so loginned is reset; the
     * id is also persisted so getOrCreateUdid returns it later.
     */
    public void refreshUUID()
    {
        String oldUUID = udid;
        this.udid = UUID.randomUUID().toString();
        Preferences pref = Preferences.getInstance();
        pref.setUdid(this.udid);
        loginned = false;
        Log.d(tag, "refresh the UUID from " + oldUUID + " to -->" + this.udid);
    }

    public boolean login(String username, String password, boolean demo) throws MionetServerException
    {
        StopWatch stopWatchLogin = null;
        if ("true".equals(StopWatch.appStopWatch))
        {
            stopWatchLogin = new StopWatch("login");
            stopWatchLogin.begin();
        }
        // serverType is re-read from Preferences on each login rather than kept from construction.
        serverType = preferences.getPhotoServerType();
        Log.d(tag, "mionet login uuid --> " + udid);
        loginned = MionetServerAgent.getInstance().login(username, password, udid);
        // loginned keeps the result of this second call; the boolean from the first call is
        // overwritten.
        loginned = MionetServerAgent.getInstance().loginDBDownloadSession(username, password, udid);
        if (stopWatchLogin != null)
        {
            stopWatchLogin.end();
        }
        Log.i(tag, username + " login result = " + loginned);
        if (loginned)
        {
            this.username = username;
            this.password = password;
            // In demo mode the credentials stay in memory only and are not written to Preferences.
            if (!demo)
            {
                preferences.setUsername(username);
                preferences.setPassword(password);
            }
        }

        return loginned;
    }

    public boolean logout()
    {
        return logout(false);
    }

    public boolean logout(boolean isClearCache)
    {
        boolean result = true;
        try
        {
            loginned = false;
            // With no username no server call is made and true is returned.
            if (username != null)
            {
                result = MionetServerAgent.getInstance().logout(username, password, udid);
                result = MionetServerAgent.getInstance().logoutDBDownloadSession(username, password, udid);
            }
            // Dropping the singleton makes the next getInstance build a fresh one from
            // Preferences, with the stored device id.
            instance = null;
        }
        catch(Exception ex)
        {
            Log.w(tag, ex.getMessage());
        }

        return result;
    }

}
