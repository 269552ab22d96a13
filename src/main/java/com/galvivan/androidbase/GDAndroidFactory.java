/*
 * Tells the base factory which Android class to use for each shared component type. Thirteen base
 * types are each paired with an Android subclass through the inherited setClass, which covers
 * configurations, web service client, user info, account, device, security, preferences, messages,
 * subscriptions and the store and purchase types.
 */
package com.galvivan.androidbase;

import com.galvivan.basecomponents.GDAccount;
import com.galvivan.basecomponents.GDBasePreferences;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDDevice;
import com.galvivan.basecomponents.GDFactory;
import com.galvivan.basecomponents.GDInAppPurchase;
import com.galvivan.basecomponents.GDMessageHandler;
import com.galvivan.basecomponents.GDPurchase;
import com.galvivan.basecomponents.GDSecurity;
import com.galvivan.basecomponents.GDStoreInventory;
import com.galvivan.basecomponents.GDStoreProduct;
import com.galvivan.basecomponents.GDSubscriptionManager;
import com.galvivan.basecomponents.GDUserInfo;
import com.galvivan.basecomponents.GDWebServiceClient;

public class GDAndroidFactory extends GDFactory
{
    /**
     * The pairs are registered in the constructor, so the factory has the Android types from the
     * moment it exists.
     */
    public GDAndroidFactory()
    {
        setClass(GDConfigurations.class, GDAndroidConfigurations.class);
        setClass(GDWebServiceClient.class, GDAndroidWebServiceClient.class);
        setClass(GDUserInfo.class, GDAndroidUserInfo.class);
        setClass(GDAccount.class, GDAndroidAccount.class);
        setClass(GDDevice.class, GDAndroidDevice.class);
        setClass(GDSecurity.class, GDAndroidSecurity.class);
        // Preferences map to GDAndroidBasePreferences, which is backed by the default
        // SharedPreferences of the session's activity.
        setClass(GDBasePreferences.class, GDAndroidBasePreferences.class);
        setClass(GDMessageHandler.class, GDAndroidMessageHandler.class);
        setClass(GDSubscriptionManager.class, GDAndroidSubscriptionManager.class);
        setClass(GDStoreProduct.class, GDAndroidStoreProduct.class);
        setClass(GDStoreInventory.class, GDAndroidStoreInventory.class);
        setClass(GDPurchase.class, GDAndroidPurchase.class);
        setClass(GDInAppPurchase.class, GDAndroidInAppPurchase.class);
    }

}
