/*
 * Stores one account's JSON text in the session's preferences under getKey(), and refuses reads
 * and writes while the account has no ID.
 */
package com.galvivan.androidbase;

import com.galvivan.basecomponents.GDAccount;
import com.galvivan.basecomponents.GDSessionContext;

public class GDAndroidAccount extends GDAccount
{
    /*****************************************************************
     *      ---------------       CONSTRUCTORS       ---------------
     ****************************************************************/
    public GDAndroidAccount(GDSessionContext sessionContext)
    {
        super(sessionContext);
    }

    /*****************************************************************
     *      ----------------  File Write/Read Functions  --------------
     ****************************************************************/
    @Override
    protected String getFromFile()
    {
        // With no account ID there is nothing to read, so null is returned as if no data had been
        // saved.
        if (getAccountID() == null)
            return null;

        return sessionContext.getPreferences().getString(getKey(), null);
    }

    @Override
    protected boolean updateToFile(String JSONString)
    {
        // Reports the write as not done when there is no account ID.
        if (getAccountID() == null)
            return false;

        return sessionContext.getPreferences().putString(getKey(), JSONString);
    }
}
