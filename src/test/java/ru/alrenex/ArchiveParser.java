/*
 * Test helper: plays the device's package parser for APK archives, which Robolectric cannot run on
 * the JVM (it verifies signatures through Android's native zip and memory-mapped file code). It
 * reads the package name and version with Debian's aapt and verifies the archive's JAR signature
 * with the JVM, so a signature is only reported when every entry is signed by it.
 */
package ru.alrenex;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try { Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start(); String badging = new String(aapt.getInputStream().readAllBytes(), "UTF-8");
            Matcher found = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging); if (aapt.waitFor() != 0 || !found.find()) return null;
            PackageInfo info = new PackageInfo(); info.packageName = found.group(1); info.versionCode = Integer.parseInt(found.group(2)); info.versionName = found.group(3); Certificate[] signer = null;
            try (JarFile archive = new JarFile(path, true)) { for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements(); ) { JarEntry entry = entries.nextElement(); if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = archive.getInputStream(entry)) { in.readAllBytes(); } Certificate[] certificates = entry.getCertificates(); if (certificates == null || signer != null && !signer[0].equals(certificates[0])) return info; signer = certificates; } }
            if (signer != null) info.signatures = new Signature[] {new Signature(signer[0].getEncoded())}; return info;
        } catch (Exception unreadable) { return null; }
    }
}
