/*
 * Checks the library manifest as Robolectric locates it by default. It loads
 * test_config.properties from the classpath, lets DefaultManifestFactory resolve the manifest for
 * the default Config, and builds it. It then asserts the package name, a service entry for each
 * remote service, and ACCESS_FINE_LOCATION among the used permissions.
 */
package com.jaldetor.lib.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.manifest.AndroidManifest;

/**
 * The library's manifest, found and read the way Robolectric does by default (the build's
 * com/android/tools/test_config.properties): its services and the permissions its code checks.
 */
public class ManifestTest {

    @Test
    public void servicesAndPermissionsAreDeclared() throws Exception {
        Properties properties = new Properties();
        // If the resource is absent, in is null and properties.load throws a NullPointerException,
        // failing the test before any assertion.
        try (InputStream in = ManifestTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            properties.load(in);
        }
        AndroidManifest manifest = RobolectricTestRunner.createAndroidManifest(
                new DefaultManifestFactory(properties).identify(Config.Builder.defaults().build()));

        assertEquals("com.jaldetor.lib", manifest.getPackageName());
        for (Class<?> service : new Class<?>[] { BleRemoteService.class, BtSppRemoteService.class,
                UsbSerialRemoteService.class, WifiRemoteService.class, WifiP2pRemoteService.class }) {
            // The class name is the assertion message, so a failure names the missing service.
            assertNotNull(service.getName(), manifest.getServiceData(service.getName()));
        }
        // Looked up by its fully qualified name, the same key the loop builds from the class
        // literals.
        assertNotNull(manifest.getServiceData("com.jaldetor.lib.remote.service.E2sRemoteService"));
        assertTrue(manifest.getUsedPermissions().contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
