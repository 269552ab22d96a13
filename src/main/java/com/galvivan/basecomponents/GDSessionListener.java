package com.galvivan.basecomponents;

//
// GDSessionListener
// The "manager side" of session management.
//
public interface GDSessionListener {
    /**
     * Receives the session whose initiation has ended. The returned flag goes back to the caller.
     */
    public boolean onSessionInitiationEnded(GDSession session);
}
