// Stand-in for org.piwik.sdk.extra.DownloadTracker of the Piwik Android SDK 3.x, which no registry serves.
package org.piwik.sdk.extra;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadTracker {

    /**
     * Identifies the installed build in a download event.
     */
    public abstract static class Extra {

        /**
         * @return the identifier, or null when none can be made
         */
        public abstract String buildIdentifier();

        /**
         * The MD5 checksum of the app's APK file.
         */
        public static class ApkChecksum extends Extra {
            private final String apkPath;

            public ApkChecksum(Context context) {
                this.apkPath = context.getPackageCodePath();
            }

            @Override
            public String buildIdentifier() {
                try (InputStream in = new FileInputStream(apkPath)) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        md5.update(buffer, 0, read);
                    }
                    return String.format("%032x", new BigInteger(1, md5.digest()));
                } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                    return null;
                }
            }
        }
    }
}
