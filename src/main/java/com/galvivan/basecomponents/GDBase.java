/*
 * Holds the session context that subclasses use to reach configurations.
 */
package com.galvivan.basecomponents;

public class GDBase {
    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() {
        return sessionContext.getConfigurations();
    }

    public GDBase(GDSessionContext context) {
        sessionContext = context;
    }

    /**
     * Returns a fresh instance of the runtime class from the context, with no fields copied; a
     * creation failure surfaces as CloneNotSupportedException.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        try {
            return sessionContext.createNewInstance(getClass());
        }catch( GDException e ) {
            throw new CloneNotSupportedException();
        }
    }

    @Override
    public String toString() {
        return "Not implemented";
    }
}
