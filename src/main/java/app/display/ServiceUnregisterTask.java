package app.display;

import android.net.nsd.NsdManager;

import com.koushikdutta.vysor.AudioReceiver;

/**
 * Unregisters an NSD service; the manager and listener are captured when the task is built.
 */
public final class ServiceUnregisterTask implements Runnable {
    public final NsdManager $manager;
    public final NsdManager.RegistrationListener $listener;

    public ServiceUnregisterTask(NsdManager nsdManager, NsdManager.RegistrationListener registrationListener) {
        this.$manager = nsdManager;
        this.$listener = registrationListener;
    }

    @Override
    public final void run() {
        NsdManager nsdManager = this.$manager;
        NsdManager.RegistrationListener registrationListener = this.$listener;
        // Read but unused; reading it still loads the AudioReceiver class.
        boolean testSamsungInstall = AudioReceiver.testSamsungInstall;

        // errors from unregistering are ignored
        try {
            // Throws if the listener was never registered or is already unregistered, which is why
            // errors are swallowed.
            nsdManager.unregisterService(registrationListener);
        } catch (Exception e) {}
    }
}
