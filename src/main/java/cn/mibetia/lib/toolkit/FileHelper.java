/*
 * Manages files under the app's storage root: the app-specific external files directory when
 * external storage is mounted and that directory is available, otherwise the internal files
 * directory. Path arguments to MakeDir and Delete go through correctPath, so relative names land
 * under that root. Clear and deleteDirectory walk the tree depth-first and remove files before
 * their directories. The root is recomputed on every call, so it can switch between external and
 * internal storage as the media state changes.
 */
package cn.mibetia.lib.toolkit;

import android.content.Context;
import android.os.Environment;

import cn.veldera.lib.wozkit.WozGlobal;

import java.io.File;

//=========================================================
//||文件操作类
//=========================================================
public class FileHelper {

    /**
     * 获得主目录路径
     */
    public static String getAppFileRoot() {
        Context context = WozGlobal.GetInstance().getAppContext();
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            // 可能为空
            File file = context.getExternalFilesDir(null);
            // When the external directory is unavailable, the code falls through to internal
            // storage.
            if (file != null) return file.getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 获得主目录Fie对象
     */
    public static File getAppFile() {
        File file = new File(getAppFileRoot());
        return file;
    }

    /**
     * 新建目录 (如果存在不会执行创建)
     */
    public static void MakeDir(String directory) {
        directory = correctPath(directory);
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 删除文件(不存在不会执行删除)
     */
    public static void Delete(String filePath) {
        File file = new File(correctPath(filePath));
        if (file.exists()) {
            // Directories are left in place; only regular files are removed.
            if (file.isFile()) {
                file.delete();
                Logger.e("正在删掉->" + filePath);
            }
        }
    }

    /**
     * 清空应用根目录
     */
    public static void Clear() {
        File appFileRoot = getAppFile();
        File files[] = appFileRoot.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                    Logger.e("删除文件" + file.getName());
                } else if (file.isDirectory()) {
                    deleteDirectory(file.getAbsolutePath());
                }
            }
            // Each top-level entry is also registered for deletion when the JVM exits, after the
            // immediate deletion attempt.
            files[i].deleteOnExit();
        }
    }

    /**
     * 显示目录树
     */
    public static void Show() {
        File appFileRoot = getAppFile();
        showChildren(appFileRoot);
    }

    /**
     * 显示子目录树
     */
    public static void showChildren(File parent) {
        File files[] = parent.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                Logger.i(f.getName());
            } else {
                StringBuffer sb = new StringBuffer();
                // The dash prefix length is the entry's index among its siblings, not its depth,
                // so the third entry of any directory gets "--".
                for (int index = 0; index < i; index++) {
                    sb.append("-");
                }
                Logger.i(sb.toString() + f.getName());
                showChildren(f);
            }
        }
    }

    /**
     * 创建新的二维码文件名
     */
    public static String NewQRCodeFileName() {
        // Only the path is built; MakeDir creates the QRCode directory, but the image file itself
        // is not created.
        String value = getAppFileRoot() + File.separator + "QRCode" + File.separator +
                "qr_" + System.currentTimeMillis() + ".jpg";
        MakeDir("QRCode");
        return value;
    }

    //删除目录
    private static void deleteDirectory(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File deleteDir = new File(path);
        if (!deleteDir.exists() || !deleteDir.isDirectory()) {//判断目录是否存在
            Logger.e("删除目录失败：" + path + "不存在！");
            return;
        }
        File[] files = deleteDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            //查找所有的子文件
            if (files[i].isFile()) {
                // Delete passes the absolute path through correctPath, which leaves it unchanged
                // because it already starts with the app root.
                Delete(files[i].getAbsolutePath());
            } else if (files[i].isDirectory()) {
                deleteDirectory(files[i].getAbsolutePath());
            }
        }
        // A directory can be removed only after its children are gone, which is why this step runs
        // last.
        if (deleteDir.delete()) {
            Logger.e("删除目录" + path + "成功！");
        }
    }

    //校正路径
    private static String correctPath(final String filePath) {
        String value = filePath;
        String appFileRoot = getAppFileRoot();
        // With root R, "QRCode" and "/QRCode" both become R/QRCode, while a path that already
        // starts with R is returned unchanged.
        if (!value.startsWith(appFileRoot)) {
            value = appFileRoot + (value.startsWith(File.separator) ? "" : File.separator) + value;
        }
        return value;
    }

    public static String getApkFileSavePath() {
        // Points at the shared Downloads directory on external storage, outside the app root that
        // the other methods use.
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_DOWNLOADS;
    }

}
