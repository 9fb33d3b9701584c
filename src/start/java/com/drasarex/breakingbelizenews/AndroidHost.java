package com.drasarex.breakingbelizenews;

import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves to whoever runs the app: a new process with the
 * manifest's content providers created, and the device trusting the stub server's certificate.
 */
public class AndroidHost {
    private static final String PACKAGE = "com.drasarex.breakingbelizenews";

    /** Call once the Application exists, before the first screen starts. */
    public static void startProcess() throws Exception {
        trustStubServer();
        // A new process has no FirebaseApp, token store, WorkManager or app initializer yet;
        // Robolectric keeps them between runs. The lock keeps the app's own threads from a
        // WorkManager half made.
        FirebaseApp.clearInstancesForTest();
        staticField(FirebaseMessaging.class, "store").set(null, null);
        synchronized (staticField(WorkManagerImpl.class, "sLock").get(null)) {
            staticField(AppInitializer.class, "sInstance").set(null, null);
            staticField(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
            WorkManagerImpl.setDelegate(null);
            Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        // This device has no app store, so nothing binds its in-app review service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
    }

    static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Trusts the certificate of the server that the serverIp setting names, once it listens. */
    private static void trustStubServer() throws Exception {
        URL server = new URL(System.getProperty("serverIp"));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 1000);
                break;
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
                Thread.sleep(100);
            }
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream pem = new FileInputStream(System.getProperty("stub.cert"))) {
            trusted.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Runs the main looper, as Android would, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
