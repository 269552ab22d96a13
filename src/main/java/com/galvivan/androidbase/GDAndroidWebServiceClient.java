/*
 * Android web service client that updates the platform security provider once per process, the
 * first time a client is built. It runs each request task on its own new thread.
 */
package com.galvivan.androidbase;

import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDWebServiceClient;
import com.google.android.gms.security.ProviderInstaller;

public class GDAndroidWebServiceClient extends GDWebServiceClient {

    /**
     * The flag is static, so all instances share it. It is cleared after the first attempt even if
     * installation failed, so no retry happens.
     */
    private static boolean _doInstallProvider = true;
    public GDAndroidWebServiceClient(GDSessionContext sessionContext) {
        super(sessionContext);

        if (_doInstallProvider) {

            // Update the security provider once per process
            try {

                // Needs a GDAndroidSessionContext with an activity; a failed cast or a null
                // activity is caught and logged.
                ProviderInstaller.installIfNeeded(((GDAndroidSessionContext) sessionContext).getActivity().getApplicationContext());

            } catch (Exception e) {

                sessionContext.LogError("ProviderInstaller.installIfNeeded", e);
            }

            _doInstallProvider = false;
        }

    }

    @Override
    protected void callThread(Runnable task) {

        // A null task is reported to the listener as an error response and no thread is started.
        if (task == null) {

            if (listener != null) {

                listener.webServiceResponse(errorResponse("Null runnable object"));
            }

            return;
        }

        Thread t = new Thread(task);
        t.start();
    }
}
