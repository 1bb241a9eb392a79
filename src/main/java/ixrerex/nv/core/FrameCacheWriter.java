/*
 * Takes camera frames from a caller and, on its own thread, saves them as JPEG files in the app's
 * data directory while keeping a bounded list of their paths. offerFrame throttles frames into a
 * concurrent queue only while capture is enabled. run drains that queue, writes each file and
 * records its path newest-first, deleting the oldest file once maxCachedFrames is exceeded.
 * getSampledPaths turns capture off and returns a spread of cached paths ordered from oldest to
 * newest. The path list is guarded by the instance lock shared by run, clearCache and
 * getSampledPaths.
 */
package ixrerex.nv.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrerex.commons.camera.CameraUtils;
import com.ixrerex.commons.log.Log;
import com.ixrerex.core.environment.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameCacheWriter extends Thread {

    /**
     * Filled by offerFrame on the caller's thread and drained by run, which is why a concurrent
     * queue is used.
     */
    private Queue<CameraFrame> pendingFrames;
    private long lastCaptureTime;
    /**
     * File paths with the newest first, capped at maxCachedFrames.
     */
    private LinkedList<String> cachedPaths;
    private int maxSamples;
    private int maxCachedFrames;
    /**
     * This starts false, so no frame is queued until setEnabled(true) is called.
     */
    private boolean enabled;
    private File cacheDir;

    public FrameCacheWriter(Context context, int maxSamples, int maxCachedFrames) {
        this.cacheDir = Environment.getDataDirectory(context);
        this.pendingFrames = new ConcurrentLinkedQueue<CameraFrame>();
        cachedPaths = new LinkedList<String>();

        this.maxSamples = maxSamples;
        this.maxCachedFrames = maxCachedFrames;

        clearCache();
    }

    public synchronized void clearCache() {
        pendingFrames.clear();
        cachedPaths.clear();
        System.gc();
    }

    public void offerFrame(CameraFrame frame) {
        try {
            if(maxSamples == 0) {
                return;
            }
            long now = System.currentTimeMillis();
            // accept at most one frame every 500 ms
            if(!isInterrupted() && ((now - lastCaptureTime) >= 500) && isEnabled()) {
                // lastCaptureTime starts at 0, so the first frame offered while enabled passes the
                // 500 ms check.
                lastCaptureTime = now;
                pendingFrames.add(frame);
            }
        } catch (OutOfMemoryError e) {
            // When memory runs out, all queued frames are dropped to release their buffers.
            pendingFrames.clear();
            Log.printStackTrace(e);
            System.gc();
        }
    }

    public synchronized String[] getSampledPaths() {
        setEnabled(false);
        String[] samples;
        // With no more paths than maxSamples, all of them are returned in reverse order. For
        // example, newest-first [c,b,a] becomes [a,b,c].
        if(cachedPaths.size() <= maxSamples) {
            samples = new String[cachedPaths.size()];

            for (int i = 0; i < cachedPaths.size(); i++) {
                samples[cachedPaths.size() - 1 - i] = cachedPaths.get(i);
            }
        } else {
            samples = new String[maxSamples];
            // the newest frames fill the end of the array
            int index = maxSamples - 1;
            for (int i = 0; i < maxSamples / 2; i++) {
                samples[index--] = cachedPaths.get(i);
            }

            // the rest is sampled at a fixed step starting from the oldest frame
            int samplesArrayIndex = 0;
            int numRecentSamples = (maxSamples / 2) + (maxSamples % 2);
            // Example: maxSamples 5 with 12 cached paths puts indices 0 and 1 into slots 4 and 3.
            // numRecentSamples is then 3 and samplePeriod is (12-1-3)/3 = 2, so indices 11, 9 and
            // 7 fill slots 0 to 2. The loop stops at index numRecentSamples, which keeps it away
            // from the indices already taken.
            int samplePeriod = Math.max(1, (cachedPaths.size() - 1 - numRecentSamples) / numRecentSamples);
            for (int i = (cachedPaths.size() - 1); i >= numRecentSamples && samplesArrayIndex < numRecentSamples; i -= samplePeriod) {
                samples[samplesArrayIndex++] = cachedPaths.get(i);
            }
        }
        return samples;
    }

    @Override
    public void run() {
        int i = 0;
        while(!isInterrupted()) {
            // poll returns null on an empty queue, and the loop simply checks again until the
            // thread is interrupted.
            final CameraFrame frame = pendingFrames.poll();
            if(frame != null) {
                try {
                    String fileName = String.format("tmp_%04d", i++);
                    saveBitmap(CameraUtils.rgb2bitmap(frame.data, frame.width, frame.height), cacheDir, fileName, Bitmap.CompressFormat.JPEG, 70);
                    synchronized (this) {
                        // When the list grows past maxCachedFrames, the oldest path is removed and
                        // its file deleted. Doing this under the lock means getSampledPaths never
                        // sees the list mid-change.
                        cachedPaths.addFirst(cacheDir.getAbsolutePath() + "/" + fileName);
                        if(cachedPaths.size() > maxCachedFrames) {
                            String filePath2Delete = cachedPaths.removeLast();
                            File f2delete = new File(filePath2Delete);
                            f2delete.delete();
                        }
                    }
                    System.gc();
                } catch (Exception e) {
                    // A failed write, including the RuntimeException from writeBytes, skips this
                    // frame without recording its path.
                    Log.printStackTrace(e);
                }
            }
        }
        clearCache();
    }

    private void saveBitmap(Bitmap bitmap, File saveTo, String filename, Bitmap.CompressFormat fmt, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(fmt, quality, out);
        // append is false, so a file left with the same name is overwritten.
        writeBytes(out.toByteArray(), saveTo, filename, false);
    }

    private void writeBytes(byte[] bytes, File dir, String name, boolean append) {
        byte[] writeArray = bytes;
        try {
            File newFile = new File(dir, name);
            if (!newFile.exists()) {
                newFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(newFile, append);
            try {
                fos.write(writeArray);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.printStackTrace(e);
            // Checked I/O errors are rethrown unchecked so the catch in run logs them.
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.printStackTrace(e);
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * The enabled flag uses the instance lock, so a value set on one thread is seen by another.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
