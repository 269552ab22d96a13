/*
 * Base user record with id, name and email, plus the hooks a platform subclass fills: beforeSignIn
 * takes its UI object, loadUserInfo starts loading, and addParams extends web service requests. In
 * the base, loadUserInfo only stores the listener and never calls it.
 */
package com.galvivan.basecomponents;

/**
 * The signed-in user. Platforms sign the user in and answer through onUserLoadedListener.
 */
public class GDUserInfo extends GDBase {
    public interface GDOnUserLoadedListener {
        void onUserLoaded(GDException error);
    }

    protected GDOnUserLoadedListener onUserLoadedListener = null;
    protected String _email = null;
    protected String _fullName = null;
    /**
     * Private but reached through userID and setUserID, unlike the protected name and email fields
     * that subclasses write directly.
     */
    private String userID = null;

    public GDUserInfo(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    public String userID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }
    public String fullName() { return _fullName; }

    /**
     * Receives the UI object that sign-in needs; the base needs none.
     */
    public void beforeSignIn(Object uiDelegate) { }

    /**
     * Only keeps the listener: the platform answers it through onUserLoadedListener once the
     * user is known.
     */
    public void loadUserInfo(boolean forceReload, GDOnUserLoadedListener listener) {
        onUserLoadedListener = listener;
    }

    /**
     * The account already sends the user ID, so nothing is added here.
     */
    public void addParams(GDWebServiceClient webServiceClient) { }
}
