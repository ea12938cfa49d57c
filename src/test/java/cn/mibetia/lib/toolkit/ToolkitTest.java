/*
 * Robolectric tests for the toolkit's DES helpers, the FileHelper folder and file calls under the
 * app's file root, and FileUploadObserver's percentage reporting. The FileHelper test sets the
 * application context on WozGlobal first, since FileHelper finds the app's file root through it.
 */
package cn.mibetia.lib.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import cn.veldera.lib.wozapi.auxiliary.FileUploadObserver;
import cn.veldera.lib.wozkit.WozGlobal;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolkitTest {

    @Test
    public void desRoundTripsAndRefusesWrongKeyOrEmptySource() {
        // The ciphertext must differ from the plain text and decrypt back to it with the same
        // 8-character key.
        String secret = Crypto.DESEncrypt("云帆TV 5.3.4", "12345678");
        assertNotEquals("云帆TV 5.3.4", secret);
        assertEquals("云帆TV 5.3.4", Crypto.DESDecrypt(secret, "12345678"));
        // A wrong key gives null rather than garbled text, and an empty source also gives null.
        assertNull(Crypto.DESDecrypt(secret, "87654321"));
        assertNull(Crypto.DESEncrypt("", "12345678"));
    }

    @Test
    public void fileHelperMakesAndDeletesFilesUnderTheAppRoot() throws Exception {
        // Must run before any FileHelper call, which resolves paths against the app's file root.
        WozGlobal.GetInstance().setAppContext(RuntimeEnvironment.getApplication());
        FileHelper.MakeDir("QRCode/sub");
        File dir = new File(FileHelper.getAppFileRoot(), "QRCode/sub");
        assertTrue(dir.isDirectory());
        File file = new File(dir, "a.jpg");
        assertTrue(file.createNewFile());
        FileHelper.Delete("QRCode/sub/a.jpg");
        assertFalse(file.exists());
        // New QR code names are built under the QRCode folder of the root with a qr_ prefix.
        assertTrue(FileHelper.NewQRCodeFileName().startsWith(FileHelper.getAppFileRoot() + "/QRCode/qr_"));
        // Clear empties the root, down through a folder with two subfolders
        FileHelper.MakeDir("QRCode/sub2");
        assertTrue(new File(dir, "b.jpg").createNewFile());
        // Clear must remove nested folders and their files, leaving the root with no entries at
        // all.
        FileHelper.Clear();
        assertEquals(0, FileHelper.getAppFile().listFiles().length);
    }

    @Test
    public void uploadObserverReportsPercentages() {
        List<Integer> seen = new ArrayList<>();
        FileUploadObserver<String> observer = new FileUploadObserver<String>() {
            @Override public void onSubscribe(Disposable d) { }
            @Override public void onUploadSuccess(String s) { }
            @Override public void onUploadFail(Throwable e) { }
            @Override public void onProgress(int percentage) { seen.add(percentage); }
        };
        // 512 of 2048 bytes is exactly 25 percent.
        observer.onProgressChange(512, 2048);
        // 2047 of 2048 is 99.95 percent and must come out as 99, so the percentage is truncated,
        // not rounded.
        observer.onProgressChange(2047, 2048);
        assertEquals(List.of(25, 99), seen);
    }
}
