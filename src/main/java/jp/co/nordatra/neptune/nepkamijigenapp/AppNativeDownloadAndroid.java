/*
 * Bridges a native app to HTTP downloads of resource files into a "download" folder in the app's
 * internal storage, reporting every result back through the native callbacks declared below.
 * Native code calls the static AndroidNative* entry points, and AndroidNativeDownloadInit must
 * come first because the connect, start, retry and cancel calls go through the DownloadListener it
 * creates. A file-list JSON maps each file name to an object holding version, crc and size. A
 * download walks a queue one file at a time: FileInfoListener fetches that file's entry, the file
 * is skipped when a local copy with an equal or newer version exists, and otherwise
 * ResourceListener streams it to a .temp file, checks its CRC32, renames it into place, records
 * the version natively and moves on. Each stage runs on its own new thread and calls the next
 * stage from that thread, and the shared static state is _resStatusMap plus the single
 * downloadListener.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native（CPP）で構成されたアプリ向けのダウンロード処理。
 */
public class AppNativeDownloadAndroid {
    private static final String TAG = AppNativeDownloadAndroid.class.getSimpleName();

    /**
     * Suffix of the partial file that ResourceListener appends to and resumes from; the file gets
     * its plain name only after its CRC matches the list.
     */
    private static final String DOWNLOAD_TEMP_FILE_EXT = ".temp";
    /**
     * Keys read from each file's entry in the file-list JSON; crc is read as a string and compared
     * exactly with the upper-case hex that ResourceListener computes.
     */
    private static final String FILE_LIST_KEY_VERSION = "version";
    private static final String FILE_LIST_KEY_CRC = "crc";
    private static final String FILE_LIST_KEY_SIZE = "size";
    /**
     * Keys of each queue entry built in AndroidNativeStartDownload: the full source URL and the
     * local name it is saved under.
     */
    private static final String DOWNLOAD_QUEUE_MAP_KEY_URL = "url";
    private static final String DOWNLOAD_QUEUE_MAP_KEY_FILENAME = "fileName";

    // ダウンロード状態
    // Native側のコールバックへそのまま渡される値なので注意
    private static final int DOWNLOAD_STATE_NONE = -1;
    /**
     * The worker threads start their error value at 0, so timeouts and unclassified exceptions
     * reach native as a connection failure. NONE (-1) marks success inside ResourceListener and is
     * never passed to onDownloadStateCallback.
     */
    private static final int DOWNLOAD_STATE_FAILED_CONNECT = 0;
    private static final int DOWNLOAD_STATE_NOT_ENOUGH_STORAGE = 1;
    private static final int DOWNLOAD_STATE_NOT_MATCH_CRC = 2;
    private static final int DOWNLOAD_STATE_FAILED_IO = 3;
    private static final int DOWNLOAD_STATE_INVALID_FILE_LIST = 4;
    private static final int DOWNLOAD_STATE_INVALID_ACCESS = 5;
    private static final int DOWNLOAD_STATE_MAX = 6;


    // ダウンロードファイル情報のステータス
    private static class ResourceStatus {
        /**
         * A new map entry starts at -1/-1 but is overwritten at once; -1 afterwards means the file
         * list gave no usable value for that field.
         */
        int version;
        int size;
    }

    // ------------------------------------------------------------------------------.
    /// **Memo**
    /// リソース情報はファイル名で一意に識別される。
    /// ------------------------------------------------------------------------------.
    static private Map<String, ResourceStatus> _resStatusMap = new HashMap<String, ResourceStatus>();

    /// リスナー
    static private DownloadListener downloadListener = null;


    ////////////////////////////////////////////////////////////////////////////////.
    /// Native側から直接使用する処理
    ////////////////////////////////////////////////////////////////////////////////.

    /**
     * 初期化処理
     */
    static public void AndroidNativeDownloadInit() {
        // Must run before AndroidNativeConnectGetFileList, AndroidNativeStartDownload,
        // AndroidNativeRetryDownload or AndroidNativeCancelDownload, which use downloadListener
        // without a null check. A new listener means an empty queue, no URL and cleared cancel
        // flags.
        Logger.v(TAG, "AndroidNativeDownloadInit");

        if (downloadListener != null) {
            downloadListener = null;
        }
        downloadListener = new DownloadListener();
    }

    /**
     * 終了処理
     */
    static public void AndroidNativeDownloadEnd() {
        // After this, the connect, start, retry and cancel entry points would throw a
        // NullPointerException until Init runs again; the path and file helpers and _resStatusMap
        // do not use the listener and keep working.
        Logger.v(TAG, "AndroidNativeDownloadEnd");

        if (downloadListener != null) {
            downloadListener = null;
        }
    }

    /**
     * ファイル情報の取得処理
     * @param fileListURL ファイル情報一覧へのURL
     */
    static public void AndroidNativeConnectGetFileList(String fileListURL) {
        // Returns at once; the list is fetched on a worker thread, _resStatusMap is filled, and
        // native then hears onGetFileListEndCallback with 0 or -1.
        Logger.v(TAG, "AndroidNativeConnectGetFileList");

        downloadListener.setFileListURL(fileListURL);
        downloadListener.startGetFileList();
    }

    /**
     * ダウンロード処理
     * @param fileListURL ファイル情報一覧へのURL
     * @param downloadURL ファイルごとに共通設定のダウンロードURL
     * @param fileNames ファイル名一覧：カンマ区切り
     */
    static public void AndroidNativeStartDownload(String fileListURL, String downloadURL, String fileNames) {
        // The names are turned into a queue of {url, fileName} maps, then the listener's cancel
        // flags are cleared, the old queue and index are dropped, the list URL and queue are set
        // (which fixes the queue size), and only then does startDownloadWithRetry(false) begin
        // with entry 0. With an empty queue, native gets onDownloadSuccessCallback straight away.
        Logger.v(TAG, "AndroidNativeStartDownload");

        // ファイル名一覧のセパレータで分割し、順番に処理する
        String[] separatedFileName = fileNames.split(",", 0);
        List downloadQueue = new ArrayList<Map<String, String>>();

        // Example: downloadURL "D/" and fileNames "img/a.bin,,b.bin" give two entries, D/img/a.bin
        // saved as a.bin and D/b.bin saved as b.bin; the empty middle name is skipped. A limit of
        // 0 in split already drops trailing empty names.
        for (int i=0; i<separatedFileName.length; ++i) {
            String fileName = separatedFileName[i];

            // Empty names come from a leading comma or two commas in a row.
            if (0 == fileName.length()) {
                continue;
            }

            // The name is appended to downloadURL as it is, so downloadURL must already end with
            // the separator the server expects.
            String url = downloadURL + fileName;

            // ダウンロード URLからファイル名を抽出
            String localFileName = fileName;
            // Only the part after the last slash names the local file, so "x/a.bin" and "y/a.bin"
            // would both be saved as a.bin and share one version record.
            int slashIndex = localFileName.lastIndexOf("/");
            if (slashIndex != -1) {
                // スラッシュがある場合の処理：スラッシュの次からがファイル名
                localFileName = fileName.substring(slashIndex + 1);
            }

            // ファイル情報を一時保持
            Map<String, String> queue = new HashMap<String, String>();
            queue.put(DOWNLOAD_QUEUE_MAP_KEY_URL, url);                   // ダウンロード用のURL
            queue.put(DOWNLOAD_QUEUE_MAP_KEY_FILENAME, localFileName);    // ファイル名

            // Queue order is the order of the names in fileNames, and the files are downloaded
            // strictly one after another in that order.
            downloadQueue.add(queue);
        }

        // 毎度のダウンロード処理初回としてキャンセルフラグを初期化する
        downloadListener.initCancelFlag();

        // ダウンロードキューを初期化
        downloadListener.initDownloadQueue();

        // ファイル情報のURLを設定
        downloadListener.setFileListURL(fileListURL);

        // ダウンロードキュー設定
        downloadListener.setDownloadQueue(downloadQueue);

        // ダウンロードリトライ処理
        downloadListener.startDownloadWithRetry(false);
    }

    /**
     * リトライ処理
     */
    static public void AndroidNativeRetryDownload() {
        // Restarts at the current queue index without deleting the .temp file or resetting the
        // byte counters and CRC, so ResourceListener can resume from the bytes already saved.
        // Cancel flags are not cleared here, so after a cancel the new threads start out
        // cancelled.
        Logger.v(TAG, "AndroidNativeRetryDownload");

        downloadListener.startDownloadWithRetry(true);
    }

    /**
     * キャンセル処理
     */
    static public void AndroidNativeCancelDownload() {
        // Sets the cancel flags of all three listeners and their current threads, then tells
        // native at once through onDownloadCancelCallback without waiting for any thread to stop.
        Logger.v(TAG, "AndroidNativeCancelDownload");

        downloadListener.cancelDownload();
    }

    /**
     * ResourceDataMapの更新
     * @param fileName ファイル名
     * @param version ファイルバージョン
     * @param size ファイルサイズ
     */
    static public void AndroidNativeUpdateResourceStatusMap(String fileName, int version, int size) {
        // Each call leaves exactly the given version and size for fileName, replacing whatever was
        // stored before. It is called from native and from updateResourceStatus after each
        // file-list fetch.
        Logger.v(TAG, String.format("AndroidNativeUpdateResourceStatusMap( %s )", fileName));

        ResourceStatus resourceStatus;
        if (!_resStatusMap.containsKey(fileName)) {
            resourceStatus = new ResourceStatus();
            resourceStatus.version = -1;
            resourceStatus.size = -1;
        } else {
            resourceStatus = _resStatusMap.get(fileName);
        }

        resourceStatus.version = version;
        resourceStatus.size = size;

        _resStatusMap.put(fileName, resourceStatus);
    }

    /**
     * ダウンロードファイルリストのバージョン情報を取得（外部）
     * @param fileName ファイル名
     * @return バージョン
     */
    static public int AndroidNativeGetResourceStatusVersion(String fileName) {
        // Returns -1 both for a name never put in the map and for an entry whose version was
        // missing from the list.
        Logger.v(TAG, String.format("AndroidNativeGetResourceStatusVersion( %s )", fileName));

        if (_resStatusMap.containsKey(fileName)) {
            return _resStatusMap.get(fileName).version;
        }

        return -1;
    }

    /**
     * ダウンロードファイルリストのサイズ情報を取得（外部）
     * @param fileName ファイル名
     * @return ファイルサイズ
     */
    static public int AndroidNativeGetResourceStatusFileSize(String fileName) {
        // Same lookup as the version getter; -1 covers both an unknown name and a size that was
        // missing from the list.
        Logger.v(TAG, String.format("AndroidNativeGetResourceStatusFileSize( %s )", fileName));

        if (_resStatusMap.containsKey(fileName)) {
            return _resStatusMap.get(fileName).size;
        }

        return -1;
    }

    /**
     * ダウンロードファイルのパス
     * @return ストレージのパス: err=""
     */
    static public String AndroidNativeGetResourceDownloadPath() {
        // The folder is created if it is missing; the result is "" if its canonical path cannot be
        // resolved.
        return DownloadListener.getResourceDownloadPath();
    }

    /**
     * 指定ファイルがダウンロードパスにあるかどうかをチェック
     * @return ファイルの有無
     */
    static public boolean AndroidNativeFileExistsAtResourceDownloadPath(String fileName) {
        // The name is joined with "/" as a string, so a name holding subfolders is looked up below
        // the download folder.
        return DownloadListener.fileExistsAtResourceDownloadPath(fileName);
    }

    /**
     * 指定ファイルをダウンロードパスから削除
     * @param fileName 削除するファイル
     * @return ファイルの削除した結果
     */
    static public boolean AndroidNativeRemoveFileAtResourceDownloadPath(String fileName) {
        // Resolving the canonical path first collapses ".." and symlinks before the delete.
        // Returns true when the file was deleted or was already absent, and false when the delete
        // fails or the path cannot be resolved.
        Logger.v(TAG, String.format("AndroidNativeRemoveFileAtResourceDownloadPath( %s )", fileName));

        boolean hasRemoved = true;

        String downloadPath = AppNativeDownloadAndroid.AndroidNativeGetResourceDownloadPath();
        File file = new File(downloadPath, fileName);
        try {
            // getCanonicalPath throws IOException, which lands in the catch below and returns
            // false without touching the file.
            String path = file.getCanonicalPath();

            // ファイルを削除
            hasRemoved = DownloadListener.removeItemAtPath(path);

        } catch (IOException e) {
            Logger.e(TAG, " error: IOException");

            e.printStackTrace();

            return false;
        }

        return hasRemoved;
    }

    /**
     * ダウンロードしたファイル名一覧を取得
     * @return ファイル名リスト：ファイルの区切りは |
     */
    static public String AndroidNativeGetDownloadFileNamesAtResourceDownloadPath() {
        // Collects plain files directly inside the download folder, including any .temp files from
        // unfinished downloads, sorts them and joins them with "|". Example: b.dat, A.dat and a
        // subfolder give "A.dat|b.dat", because String order puts upper case first and folders are
        // left out. An empty or unreadable folder gives "".
        Logger.v(TAG, String.format("AndroidNativeGetDownloadFileNamesAtResourceDownloadPath"));

        List<String>    fileNames       = new ArrayList<String>();
        String          returnFileNames = "";

        String  downloadPath = AppNativeDownloadAndroid.AndroidNativeGetResourceDownloadPath();
        File    downloadDir  = new File(downloadPath);

        // listFiles returns null when the path is not a directory or cannot be read, and the null
        // check then leaves the list empty.
        File[]  list = downloadDir.listFiles();

        if (list != null) {

            for (int i=0; i<list.length; ++i) {
                if (list[i].isFile()) {
                    // ファイル名を取得して一覧に加える
                    String name = list[i].getName();

                    fileNames.add(name);
                }
            }
        }

        // 名称順でソート
        Collections.sort(fileNames);

        // The separator is added only before the second and later names, so there is never a
        // leading or trailing "|".
        for (int i=0; i<fileNames.size(); ++i) {

            String name = fileNames.get(i);

            if (!returnFileNames.isEmpty()) {
                returnFileNames += "|";
            }
            returnFileNames += name;
        }

        // 結果
        return returnFileNames;
    }

    ////////////////////////////////////////////////////////////////////////////////.
    /// Java関数（引数2つ以上のとき or 戻り値あり）
    ////////////////////////////////////////////////////////////////////////////////.

    private static native int getDownloadDataVersion(String fileName);
    /**
     * Together with getDownloadDataVersion above, these are implemented in native code. The get
     * call supplies the local version that onGetFileInfoSuccess compares with the list, and set is
     * called only after a file has passed its CRC check and been moved into place.
     */
    private static native boolean setDownloadDataVersion(String fileName, int version);

    ////////////////////////////////////////////////////////////////////////////////.
    /// Java関数（引数1つ以下）
    ////////////////////////////////////////////////////////////////////////////////.

    private static native void onGetFileListEndCallback(int errorCode);
    /**
     * Receives one of the DOWNLOAD_STATE_* codes from 0 to 5. It usually runs on a worker thread,
     * but a failed .temp cleanup in startDownloadWithRetry sends it from whichever thread called
     * that method.
     */
    private static native void onDownloadStateCallback(int state);
    /**
     * Receives the value in 0..1 built by onDownloadProgressUpdate, once after every chunk written
     * to disk.
     */
    private static native void onDownloadProgressCallback(float progress);
    private static native void onDownloadCancelCallback();
    /**
     * Sent when the queue index passes the last entry, including straight away for an empty queue.
     */
    private static native void onDownloadSuccessCallback();

    ////////////////////////////////////////////////////////////////////////////////.
    /// Internal Class
    ////////////////////////////////////////////////////////////////////////////////.
    private static class DownloadListener {
        /**
         * One instance of each stage; each receives this listener as its parent, starts a new
         * worker thread per request and reports back through the parent's on* methods on that
         * thread.
         */
        private FileListListener            _fileListListener;
        private FileInfoListener            _fileInfoListener;
        private ResourceListener            _resourceListener;

        /**
         * _downloadQueueIndex is the entry being worked on and only moves forward after that file
         * is finished or skipped. _downloadQueueSize is cached by setDownloadQueue and serves as
         * the loop bound and the progress divisor.
         */
        private List<Map<String, String>>   _downloadQueue;
        private int                         _downloadQueueIndex;
        private int                         _downloadQueueSize;

        /**
         * The same list URL serves AndroidNativeConnectGetFileList and every per-file info fetch,
         * so the whole list is downloaded again for each queued file.
         */
        private String                      _fileListURL;

        /**
         * The three children hold this listener as their parent for the whole lifetime of the
         * listener.
         */
        DownloadListener() {
            _fileListListener                       = new FileListListener(this);
            _fileInfoListener                       = new FileInfoListener(this);
            _resourceListener                       = new ResourceListener(this);
        }

        /**
         * Resolves <filesDir>/download, where filesDir comes from the context stored on the
         * application's main activity; that context must be set before any path is needed.
         */
        public static String getResourceDownloadPath() {
            String  downloadPath = "";

            // アプリ内部ストレージのディレクトリ
            File filesDir = MainichiComApplication.MainActivity_Context.getFilesDir();

            try {
                File dir = new File(filesDir, "download");

                // The folder is created on first use, so every caller of this method can rely on
                // it existing afterwards.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Canonical form gives callers a stable absolute path to join file names onto.
                downloadPath = dir.getCanonicalPath();
            } catch (IOException e) {
                // エラー
                Logger.e(TAG, " error: IOException");

                e.printStackTrace();
            }

            return downloadPath;
        }

        /**
         * Calls getResourceDownloadPath each time, so the folder is also created here if it is
         * missing.
         */
        public static boolean fileExistsAtResourceDownloadPath(String fileName) {

            String downloadPath = getResourceDownloadPath();

            String filePath = downloadPath + "/" + fileName;

            File   file = new File(filePath);

            return file.exists();
        }

        /**
         * Any existing destination is deleted first and the source is then renamed. If the rename
         * fails after that delete, false is returned and the older copy is already gone.
         */
        public static boolean moveItemAtPath(String srcPath, String dstPath) {
            Logger.v(TAG, String.format("DL moveItemAtPath: %s -> %s", srcPath, dstPath));

            // 移動先のファイルを予め削除
            if (!removeItemAtPath(dstPath)) {
                // Stops before the rename when the old destination cannot be deleted, so the .temp
                // file stays where it is.
                return false;
            }

            // 移動元ファイルのリネーム
            File pathFrom = new File(srcPath);
            File pathTo = new File(dstPath);

            // File.renameTo reports failure only through its boolean result, which becomes this
            // method's result.
            if (!pathFrom.renameTo(pathTo)) {
                return false;
            }

            return true;
        }

        /**
         * An absent file counts as removed, which lets callers clear stale files without checking
         * first. File.delete only removes a folder when it is empty.
         */
        public static boolean removeItemAtPath(String path) {
            File file = new File(path);

            // exists() also covers folders, so a folder at this path goes on to the delete attempt
            // below.
            if (!file.exists()) {
                return true;
            }

            // A file that exists but cannot be deleted is the only case reported as false.
            if (!file.delete()) {
                Logger.e(TAG, String.format(" error: failed to delete file -> %s", path));
                return false;
            }

            Logger.v(TAG, String.format("DL removed file: %s", path));
            return true;
        }

        /**
         * Only the listener-level flags are cleared here; a thread that is already running keeps
         * its own flag.
         */
        private void initCancelFlag() {
            _fileListListener.isCancelled = false;
            _fileInfoListener.isCancelled = false;
            _resourceListener.isCancelled = false;
        }

        /**
         * The queue itself is replaced later by setDownloadQueue; this only drops the old list and
         * sets index and size to 0.
         */
        private void initDownloadQueue() {

            if (_downloadQueue != null) {
                _downloadQueue = null;
            }

            _downloadQueueIndex = 0;
            _downloadQueueSize = 0;
        }

        private void setFileListURL(String fileListURL) {
            _fileListURL = fileListURL;
        }

        /**
         * Caches the size now, so entries added to the list afterwards would not be downloaded.
         */
        private void setDownloadQueue(List<Map<String, String>> downloadQueue) {

            // ダウンロードキューを設定
            _downloadQueue = downloadQueue;
            _downloadQueueSize = downloadQueue.size();
        }

        /**
         * Zeroes ResourceListener's byte counters and gives it a fresh CRC32, so the checksum of a
         * new file covers only that file's bytes.
         */
        private void resetResourceDownloadStatus() {
            Logger.v(TAG, "DL resetResourceDownloadStatus");

            _resourceListener.resetDownloadStatus();
        }

        /**
         * Each top-level key of the list is taken as a file name, and its version and size are
         * stored in _resStatusMap, with -1 for a field that is missing or cannot be read as an
         * int. Example: {"a.bin":{"version":3,"size":100},"b.bin":"x"} stores a.bin as 3/100 and
         * skips b.bin. Names already in the map but absent from this list keep their old values.
         */
        private void updateResourceStatus(JSONObject jsonObj) {
            Logger.v(TAG, "DL updateResourceStatus");

            Iterator<String> fileList = jsonObj.keys();

            while (fileList.hasNext()) {
                String key = fileList.next();

                Logger.v(TAG, String.format(" fileName: %s", key));

                // A key whose value is not a JSON object is logged and skipped, leaving any
                // earlier map entry for that name unchanged.
                JSONObject json = null;
                try {
                    json = jsonObj.getJSONObject(key);
                } catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException");

                    continue;
                }

                // The -1 defaults survive when getInt throws, so one bad field does not drop the
                // other.
                int version = -1;
                int size    = -1;

                try {
                    version = json.getInt(FILE_LIST_KEY_VERSION);
                } catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException / version");
                }
                try {
                    size = json.getInt(FILE_LIST_KEY_SIZE);
                } catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException / size");
                }
                // Goes through the public entry point, so updates from the list thread follow the
                // same rules as updates from native.
                AppNativeDownloadAndroid.AndroidNativeUpdateResourceStatusMap(key, version, size);
            }
        }

        // ダウンロードキュー内のファイルが更新されているかチェック（ローカルよりリモートの方が新しいか）
        // キュー内の1件でも新しければ true、全て同じかローカルの方が新しければ false
        private boolean isDownloadQueueFileUpdatedAtRemote(JSONObject jsonObj) {

            for (int i=0; i<_downloadQueueSize; ++i) {

                Map<String, String> item = _downloadQueue.get(i);

                String fileName = item.get(DOWNLOAD_QUEUE_MAP_KEY_FILENAME);

                if (!jsonObj.has(fileName)) {
                    Logger.e(TAG, String.format(" error: not found key in file list: %s", fileName));
                    continue;
                }

                JSONObject json = null;

                try {
                    json = jsonObj.getJSONObject(fileName);
                } catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException");
                    continue;
                }

                // バージョンチェック
                int localVersion = AppNativeDownloadAndroid.getDownloadDataVersion(fileName);
                int remoteVersion;

                try {
                    remoteVersion = json.getInt(FILE_LIST_KEY_VERSION);
                } catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException");
                    continue;
                }

                Logger.v(TAG, String.format(" local[ %d ] >= remote[ %d ] (%s)", localVersion, remoteVersion, fileName));

                if (localVersion < remoteVersion) {
                    // リモートのファイル情報が新しいので更新が必要
                    return true;
                }
            }

            return false;
        }

        // ダウンロード対象の全てのファイルがローカルデータとして存在すればtrue / 一つでもなければfalse
        private boolean isAllDownloadQueueFileExistsAtLocal() {

            for (int i=0; i<_downloadQueueSize; ++i) {

                Map<String, String> item = _downloadQueue.get(i);

                String fileName = item.get(DOWNLOAD_QUEUE_MAP_KEY_FILENAME);

                if (!fileExistsAtResourceDownloadPath(fileName)) {
                    // 一つでもローカルにダウンロードされていないファイルがあれば false
                    return false;
                }
            }

            return true;
        }

        private void startGetFileList() {
            Logger.v(TAG, "DL startGetFileList");

            // A new request clears an earlier cancel, as initCancelFlag does for a download.
            _fileListListener.isCancelled = false;
            // The URL must already be set by setFileListURL; the thread reads _url when it runs.
            _fileListListener.connectWithURL(_fileListURL);
        }

        /**
         * Drives the queue: it is called once per file, first from AndroidNativeStartDownload or
         * AndroidNativeRetryDownload and afterwards from the worker thread that finished or
         * skipped the previous file. In every case it ends by fetching the file's info again, so
         * the version and CRC always come from the current list.
         */
        private void startDownloadWithRetry(boolean isRetry) {
            Logger.v(TAG, String.format("DL startDownloadWithRetry(%b)", isRetry));

            // Uses >= so that an empty queue succeeds at once; with three entries, the run ends
            // when the index reaches 3.
            if (_downloadQueueIndex >= _downloadQueueSize) {
                // 全部のダウンロードが完了したら終了
                onDownloadSuccess();
                return;
            }
            else {
                Logger.v(TAG, String.format(" startDownload: index[%d] / [%d]",
                                                _downloadQueueIndex, (_downloadQueueSize - 1)));
            }

            // The index is read as it stands, so a retry processes the same entry that failed.
            Map<String, String> item = _downloadQueue.get(_downloadQueueIndex);

            String fileName = item.get(DOWNLOAD_QUEUE_MAP_KEY_FILENAME);

            // A fresh start discards the counters, the CRC and any leftover .temp file, so the
            // file downloads from byte 0; a retry keeps all three so that ResourceListener
            // resumes.
            if (!isRetry) {
                // 新規ダウンロードに際して、まずダウンロードの状態をリセット
                resetResourceDownloadStatus();

                // 以前のダウンロードキャッシュが残っているかもしれないので、その場合は削除
                String filePath = getResourceDownloadPath() + "/" + fileName + DOWNLOAD_TEMP_FILE_EXT;

                // removeItemAtPath is true when the file is absent; a failed delete stops the
                // queue with FAILED_IO before any network request is made.
                if (!removeItemAtPath(filePath)) {
                    AppNativeDownloadAndroid.onDownloadStateCallback(DOWNLOAD_STATE_FAILED_IO);
                    return;
                }
            }
            // ダウンロード対象ファイルのバージョンとファイルサイズを取得
            _fileInfoListener.connectWithURL(_fileListURL, fileName);
        }

        /**
         * Runs on the list thread. The map is updated before native hears 0, so native can read
         * the statuses from inside its callback.
         */
        private void onGetFileListSuccess(JSONObject jsonObj) {
            Logger.v(TAG, "DL onGetFileListSuccess");

            // リソース情報の更新
            updateResourceStatus(jsonObj);

            // ファイル取得ステータスを 0 に
            AppNativeDownloadAndroid.onGetFileListEndCallback(0);
        }

        /**
         * The errorCode (INVALID_ACCESS, INVALID_FILE_LIST or 0) only reaches the log; native
         * always receives -1.
         */
        private void onGetFileListFailed(int errorCode) {
            Logger.v(TAG, String.format("DL onGetFileListFailed( %d )", errorCode));

            // ファイル取得ステータスを -1 に
            AppNativeDownloadAndroid.onGetFileListEndCallback(-1);
        }

        /**
         * jsonObj is this file's own entry from the list. crc must read as a string and version as
         * an int; if either is missing, the queue stops with INVALID_FILE_LIST and the index stays
         * put.
         */
        private void onGetFileInfoSuccess(JSONObject jsonObj) {
            Logger.v(TAG, "DL onGetFileInfoSuccess");

            Map<String, String> item = _downloadQueue.get(_downloadQueueIndex);

            String srcURL   = item.get(DOWNLOAD_QUEUE_MAP_KEY_URL);
            String fileName = item.get(DOWNLOAD_QUEUE_MAP_KEY_FILENAME);
            String fileCRC;
            int    fileVersion;

            // getString and getInt throw JSONException for a missing key, which sends this file to
            // the failure path below.
            try {
                fileCRC     = jsonObj.getString(FILE_LIST_KEY_CRC);
                fileVersion = jsonObj.getInt   (FILE_LIST_KEY_VERSION);
            }
            catch (JSONException e) {
                Logger.e(TAG, " error: failed to get info from jsonobj");
                e.printStackTrace();
                onGetFileInfoFailed(DOWNLOAD_STATE_INVALID_FILE_LIST);
                return;
            }

            // 既に同じバージョンが入っているっぽかったらスキップ
            boolean isExistLocal = fileExistsAtResourceDownloadPath(fileName);

            // The native side supplies the version recorded by the last successful download of
            // this file.
            int localVersion = AppNativeDownloadAndroid.getDownloadDataVersion(fileName);

            Logger.v(TAG, String.format(" local[ %d ] >= remote[ %d ] (%s)", localVersion, fileVersion, fileName));

            // Example: with a.bin on disk, a local version of 3 and a remote version of 3, the
            // file is skipped; a remote version of 4 downloads it; if a.bin is not on disk at all,
            // it is downloaded whatever the versions are.
            if (isExistLocal && localVersion >= fileVersion) {
                // ローカルにデータがありバージョンが同じか新しければ、ダウンロードせずに次へ移る
                _downloadQueueIndex ++;
                // Moves on to the next entry from this info thread with isRetry false, so that
                // entry starts from a reset state.
                startDownloadWithRetry(false);
                return;
            }

            // ファイル取得処理開始
            _resourceListener.downloadWithURL(srcURL, fileName, fileCRC, fileVersion);
        }

        /**
         * A failure stops the queue with the index unchanged, so AndroidNativeRetryDownload
         * repeats this same file.
         */
        private void onGetFileInfoFailed(int errorCode) {
            Logger.v(TAG, String.format("DL onGetFileInfoFailed( %d )", errorCode));

            AppNativeDownloadAndroid.onDownloadStateCallback(errorCode);
        }

        /**
         * Runs on the resource thread after the version has been recorded; moving the index
         * forward before the call makes the next entry the current one.
         */
        private void onGetResourceSuccess() {
            Logger.v(TAG, "DL onGetResourceSuccess");

            // 正常にダウンロードされたら次のファイル情報でダウンロード処理
            _downloadQueueIndex ++;
            startDownloadWithRetry(false);
        }

        /**
         * Like an info failure, this leaves the index where it is; the .temp file is kept for a
         * resume unless the CRC check already deleted it.
         */
        private void onGetResourceFailed(int errorCode) {
            Logger.v(TAG, "DL onGetResourceFailed");

            AppNativeDownloadAndroid.onDownloadStateCallback(errorCode);
        }

        /**
         * Called on the resource thread after each chunk, with byte counts that include any bytes
         * resumed from an earlier attempt.
         */
        private void onDownloadProgressUpdate(long bytesLoaded, long bytesTotal) {
            // 1.0: 全体の進捗
            float progressRate  = 1.0f / _downloadQueueSize;
            // Each file gets an equal share of 1.0 regardless of its size. With 4 files, index 1
            // and 300 of 600 bytes loaded, progress is 0.25 * 1 + 0.25 * 0.5 = 0.375. A file whose
            // length is unknown adds nothing until it is done.
            float progress      = progressRate * _downloadQueueIndex + progressRate * (bytesTotal > 0 ? (float)bytesLoaded / bytesTotal : 0);

            AppNativeDownloadAndroid.onDownloadProgressCallback(progress);
        }

        /**
         * Runs on whichever thread reached the end of the queue, or on the caller's thread for an
         * empty queue.
         */
        private void onDownloadSuccess() {
            Logger.v(TAG, "DL onDownloadSuccess");

            AppNativeDownloadAndroid.onDownloadSuccessCallback();
        }

        /**
         * Only flags are set; a thread waiting in connect or getResponseCode is not interrupted,
         * and a running download stops at the check in its read loop.
         */
        private void cancelDownload() {
            Logger.v(TAG, "DL cancelDownload");

            _fileListListener.cancelConnect();
            _fileInfoListener.cancelConnect();
            _resourceListener.cancelConnect();

            AppNativeDownloadAndroid.onDownloadCancelCallback();
        }
    }

    /**
     * Fetches the whole file-list JSON into memory on a new thread per request and passes the
     * parsed object up to DownloadListener.
     */
    private static class FileListListener {

        /**
         * Used as both the connect timeout and the read timeout, so each can wait up to 30
         * seconds.
         */
        private static final int TIMEOUT_MILLI_SEC = 30000;

        /**
         * Set by cancelConnect and cleared by initCancelFlag or startGetFileList; each new thread
         * copies it when it is created.
         */
        private volatile boolean        isCancelled;

        private DownloadListener        _parent;

        /**
         * The most recently started thread. A finishing thread compares itself with this field to
         * decide whether the shared connection fields below are still its own.
         */
        private volatile DownloadThread _downloadThread;
        private String                  _url;

        /**
         * These are shared by every thread of this listener, which is why only the thread still
         * stored in _downloadThread closes them.
         */
        private HttpURLConnection       _urlConnection;
        private BufferedInputStream     _inputStream;
        private ByteArrayOutputStream   _receivedData;

        FileListListener(DownloadListener parent) {
            _parent = parent;
        }

        private class DownloadThread extends Thread {
            // Each thread keeps its own cancel flag, which a new download's initCancelFlag leaves
            // as it is; a thread started after a cancel starts cancelled.
            private volatile boolean isCancelled = FileListListener.this.isCancelled;

            @Override
            public void run() {
                Logger.v(TAG, "FL DownloadThread.run");

                JSONObject fileList         = null;
                int        notFileListError = 0;

                try {
                    URL url = new URL(_url);

                    // openConnection does not connect yet; the request goes out when
                    // getResponseCode is called below.
                    _urlConnection = (HttpURLConnection)url.openConnection();
                    _urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
                    _urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

                    // Blocks until the server answers or a timeout throws SocketTimeoutException.
                    int httpStatusCode = _urlConnection.getResponseCode();

                    Logger.v(TAG, String.format(" status: %d", httpStatusCode));

                    // Only 200 is accepted; any other status is reported as INVALID_ACCESS.
                    if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                        // 成功
                        Logger.v(TAG, String.format(" success. (HTTP_OK: %d)", HttpURLConnection.HTTP_OK));

                        // Only logged; it is -1 when the server sends no length, and the loop
                        // below reads until the end of the stream either way.
                        long contentLength = _urlConnection.getContentLength();

                        Logger.v(TAG, String.format(" expected: %d bytes.", contentLength));

                        _inputStream = new BufferedInputStream(_urlConnection.getInputStream());
                        _receivedData = new ByteArrayOutputStream();

                        // The whole list is gathered in memory 1 KiB at a time before it is
                        // parsed.
                        byte[]      buffer      = new byte[1024];
                        int         byteRead    = 0;

                        // read returns -1 at the end of the stream; a stalled read can wait for up
                        // to the read timeout.
                        while ((byteRead = _inputStream.read(buffer)) != -1) {

                            // Returning here skips both callbacks, so native hears only
                            // onDownloadCancelCallback from cancelDownload. The finally block
                            // still closes the connection, unless a newer download has replaced
                            // this thread.
                            if (isCancelled) {
                                // キャンセルが指定されたら終了
                                return;
                            }

                            Logger.v(TAG, String.format(" received: %d bytes.", byteRead));

                            _receivedData.write(buffer, 0, byteRead);
                        }


                        // new String uses the platform default charset (UTF-8 on Android); the
                        // text must hold a JSON object, otherwise JSONException leads to
                        // INVALID_FILE_LIST.
                        fileList = new JSONObject(new String(_receivedData.toByteArray()));
                    }
                    else {
                        // エラー
                        Logger.e(TAG, " error.");
                        // For example 404 or 500 end up here; no body is read.
                        notFileListError = DOWNLOAD_STATE_INVALID_ACCESS;
                    }
                }
                catch (SocketTimeoutException e) {
                    // タイムアウト
                    Logger.e(TAG, " error: SocketTimeoutException");
                }
                catch (JSONException e) {
                    // Also catches a body that is not valid JSON or whose top level is not an
                    // object.
                    Logger.e(TAG, " error: JSONException");
                    notFileListError = DOWNLOAD_STATE_INVALID_FILE_LIST;
                }
                catch (Exception e) {
                    // その他のエラー
                    Logger.e(TAG, " error: Exception");
                    e.printStackTrace();
                }
                finally {
                    // A thread that a newer download has replaced leaves the newer thread's
                    // connection and streams alone.
                    if (_downloadThread == this) {
                        finishConnect();
                    }
                }

                // Reached after the finally block; a timeout or other exception leaves fileList
                // null and the error at 0.
                if (fileList == null) {
                    // 失敗
                    onGetFileListFailed(notFileListError);
                }
                else {
                    // 成功
                    onGetFileListSuccess(fileList);
                }
            }
        }


        /**
         * Drops the buffered body, closes the stream and then disconnects; each step does nothing
         * when its field is already null.
         */
        private void finishConnect() {
            Logger.v(TAG, "FL finishConnect");

            // 終了処理
            releaseData();
            closeInputStream();
            closeConnection();
        }

        private void closeConnection() {
            Logger.v(TAG, "FL closeConnection");

            // disconnect also releases the socket behind the connection, and nulling the field
            // makes a second call do nothing.
            if (_urlConnection != null) {
                _urlConnection.disconnect();
                _urlConnection = null;
            }
        }

        private void releaseData() {
            Logger.v(TAG, "FL releaseData");

            // Closing a ByteArrayOutputStream has no effect, so this mainly drops the reference to
            // the received bytes.
            if (_receivedData != null) {
                try {
                    _receivedData.flush();
                    _receivedData.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _receivedData = null;
                }
            }
        }

        private void closeInputStream() {
            Logger.v(TAG, "FL closeInputStream");

            if (_inputStream != null) {
                try {
                    _inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _inputStream = null;
                }
            }
        }

        /**
         * Sets both flags: the listener's so later threads start cancelled, and the running
         * thread's so its read loop returns.
         */
        private void cancelConnect() {
            Logger.v(TAG, "FL cancelConnect");

            isCancelled = true;
            if (_downloadThread != null) {
                _downloadThread.isCancelled = true;
            }
        }

        /**
         * Starts a new thread without stopping any running one; the new thread becomes
         * _downloadThread and takes over the shared connection fields.
         */
        private void connectWithURL(String url) {
            Logger.v(TAG, String.format("FL connectWithURL: %s", url));

            // Set before start so the new thread reads this URL.
            _url = url;
            _downloadThread = new DownloadThread();
            _downloadThread.start();
        }

        /**
         * Passes the parsed list up unchanged; DownloadListener fills _resStatusMap from it.
         */
        private void onGetFileListSuccess(JSONObject jsonObj) {
            Logger.v(TAG, "FL onGetFileListSuccess");

            _parent.onGetFileListSuccess(jsonObj);
        }

        /**
         * Forwards the code only to be logged; DownloadListener reports -1 to native whatever it
         * is.
         */
        private void onGetFileListFailed(int errorCode) {
            Logger.v(TAG, String.format("FL onGetFileListFailed( %d )", errorCode));

            _parent.onGetFileListFailed(errorCode);
        }
    }

    /**
     * Uses the same connection pattern as FileListListener, but after parsing the list it returns
     * only the entry for _resName to DownloadListener.
     */
    private static class FileInfoListener {

        private static final int TIMEOUT_MILLI_SEC = 30000;

        private volatile boolean        isCancelled;

        private DownloadListener        _parent;

        private volatile DownloadThread _downloadThread;
        private String                  _url;
        /**
         * Name of the queued file whose entry is looked up in the list; it is set together with
         * _url before the thread starts.
         */
        private String                  _resName;

        private HttpURLConnection       _urlConnection;
        private BufferedInputStream     _inputStream;
        private ByteArrayOutputStream   _receivedData;

        FileInfoListener(DownloadListener parent) {
            _parent = parent;
        }

        private class DownloadThread extends Thread {
            // Each thread keeps its own cancel flag, which a new download's initCancelFlag leaves
            // as it is; a thread started after a cancel starts cancelled.
            private volatile boolean isCancelled = FileInfoListener.this.isCancelled;

            @Override
            public void run() {
                Logger.v(TAG, "FI DownloadThread.run");

                JSONObject result   = null;
                // 0 equals DOWNLOAD_STATE_FAILED_CONNECT, which is what native receives after a
                // timeout or an unclassified exception.
                int        errorNo  = 0;

                try {
                    URL url = new URL(_url);

                    _urlConnection = (HttpURLConnection)url.openConnection();
                    _urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
                    _urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

                    int httpStatusCode = _urlConnection.getResponseCode();

                    Logger.v(TAG, String.format(" status: %d", httpStatusCode));

                    if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                        // 成功
                        Logger.v(TAG, String.format(" success. (HTTP_OK: %d)", HttpURLConnection.HTTP_OK));

                        long contentLength = _urlConnection.getContentLength();

                        Logger.v(TAG, String.format(" expected: %d bytes.", contentLength));

                        _inputStream = new BufferedInputStream(_urlConnection.getInputStream());
                        _receivedData = new ByteArrayOutputStream();

                        byte[]      buffer      = new byte[1024];
                        int         byteRead    = 0;

                        while ((byteRead = _inputStream.read(buffer)) != -1) {

                            if (isCancelled) {
                                // キャンセルが指定されたら終了
                                return;
                            }

                            Logger.v(TAG, String.format(" received: %d bytes.", byteRead));

                            _receivedData.write(buffer, 0, byteRead);
                        }

                        // The list is parsed in full even though only one entry is used.
                        JSONObject fileList = new JSONObject(new String(_receivedData.toByteArray()));

                        // A list without the requested name is turned into a JSONException, so it
                        // reports INVALID_FILE_LIST exactly like a malformed list.
                        if (!fileList.has(_resName)) {
                            throw new JSONException(String.format(" error: not found key in file list: %s", _resName));
                        }

                        result = fileList.getJSONObject(_resName);
                    }
                    else {
                        // エラー
                        Logger.e(TAG, " error.");
                        errorNo = DOWNLOAD_STATE_INVALID_ACCESS;
                    }
                }
                catch (SocketTimeoutException e) {
                    // タイムアウト
                    Logger.e(TAG, " error: SocketTimeoutException");
                }
                catch (JSONException e) {
                    Logger.e(TAG, " error: JSONException");
                    errorNo = DOWNLOAD_STATE_INVALID_FILE_LIST;
                }
                catch (Exception e) {
                    // その他のエラー
                    Logger.e(TAG, " error: Exception");
                    e.printStackTrace();
                }
                finally {
                    // A thread that a newer download has replaced leaves the newer thread's
                    // connection and streams alone.
                    if (_downloadThread == this) {
                        finishConnect();
                    }
                }

                // Unlike the list stage, the error code reaches native unchanged through
                // onGetFileInfoFailed.
                if (result == null) {
                    // 失敗
                    _parent.onGetFileInfoFailed(errorNo);
                }
                else {
                    // 成功
                    _parent.onGetFileInfoSuccess(result);
                }
            }
        }

        private void finishConnect() {
            Logger.v(TAG, "FI finishConnect");

            // 終了処理
            releaseData();
            closeInputStream();
            closeConnection();
        }

        private void closeConnection() {
            Logger.v(TAG, "FI closeConnection");

            if (_urlConnection != null) {
                _urlConnection.disconnect();
                _urlConnection = null;
            }
        }

        private void releaseData() {
            Logger.v(TAG, "FI releaseData");

            if (_receivedData != null) {
                try {
                    _receivedData.flush();
                    _receivedData.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _receivedData = null;
                }
            }
        }

        private void closeInputStream() {
            Logger.v(TAG, "FI closeInputStream");

            if (_inputStream != null) {
                try {
                    _inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _inputStream = null;
                }
            }
        }

        private void cancelConnect() {
            Logger.v(TAG, "FI cancelConnect");

            isCancelled = true;
            if (_downloadThread != null) {
                _downloadThread.isCancelled = true;
            }
        }

        /**
         * Both fields are set before start so the new thread reads the URL and the name of this
         * request.
         */
        private void connectWithURL(String url, String resName) {
            Logger.v(TAG, String.format("FI connectWithURL: %s", url));

            _url        = url;
            _resName    = resName;

            _downloadThread = new DownloadThread();
            _downloadThread.start();
        }
    }

    /**
     * Streams one resource into <name>.temp, resuming from bytes already saved by sending an HTTP
     * Range request, while keeping a running CRC32. When the CRC matches the list, the file is
     * renamed to <name> and its version is recorded.
     */
    private static class ResourceListener {

        private static final int TIMEOUT_MILLI_SEC = 30000;

        private volatile boolean        isCancelled;

        private DownloadListener        _parent;

        private HttpURLConnection       _urlConnection;
        private BufferedInputStream     _inputStream;
        private BufferedOutputStream    _receivedData;

        private volatile DownloadThread _downloadThread;
        private String                  _url;
        private String                  _fileName;
        /**
         * _fileListCRC is the expected hex text from the list. _fileCRC is the running checksum;
         * it outlives each thread and is replaced only by resetDownloadStatus, so a retry
         * continues the sum over the appended bytes.
         */
        private String                  _fileListCRC;
        private CRC32                   _fileCRC;
        private int                     _fileListVersion;

        /**
         * _byteStart is the offset requested from the server, _byteLoaded counts the bytes in the
         * .temp file including resumed ones, and _byteTotal is the expected full size.
         */
        private long                    _byteStart;
        private long                    _byteLoaded;
        private long                    _byteTotal;
        /**
         * The free space measured in downloadWithURL before the thread starts.
         */
        private long                    _freeSpace;

        ResourceListener(DownloadListener parent) {
            _parent = parent;
        }

        private class DownloadThread extends Thread {
            // Each thread keeps its own cancel flag, which a new download's initCancelFlag leaves
            // as it is; a thread started after a cancel starts cancelled.
            private volatile boolean isCancelled = ResourceListener.this.isCancelled;

            @Override
            public void run() {
                Logger.v(TAG, "RES DownloadThread.run");

                // Stays FAILED_CONNECT for timeouts and unclassified exceptions; each other
                // outcome overwrites it below.
                int     errorNo = DOWNLOAD_STATE_FAILED_CONNECT;

                // The target and .temp paths are built from the download folder and _fileName,
                // which was set by downloadWithURL.
                String  downloadPath        = DownloadListener.getResourceDownloadPath() + "/" + _fileName;;
                File    targetFile          = new File(downloadPath);
                String  downloadTempPath    = downloadPath + DOWNLOAD_TEMP_FILE_EXT;
                File    downloadTempFile    = new File(downloadTempPath);

                // 既存のキャッシュファイルがあれば再開
                long downloadedSize = downloadTempFile.length();

                // File.length() is 0 when no .temp file exists, so a fresh download starts at byte
                // 0; with 4096 bytes saved, _byteStart and _byteLoaded both become 4096.
                if (downloadedSize > 0) {
                    _byteStart = downloadedSize;
                    _byteLoaded = _byteStart;
                }
                else {
                    _byteStart = 0;
                    _byteLoaded = _byteStart;
                }

                try {
                    URL url = new URL(_url);

                    _urlConnection = (HttpURLConnection)url.openConnection();
                    _urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
                    _urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

                    // With 4096 bytes saved, the request header is "Range: bytes=4096-".
                    if (_byteStart > 0) {
                        // ダウンロード済みデータが存在する時は、そのバイト番目以降をリクエスト
                        String headerValue = "bytes=" + _byteStart + "-";
                        _urlConnection.setRequestProperty("Range", headerValue);
                    }

                    int httpStatusCode = _urlConnection.getResponseCode();

                    Logger.v(TAG, String.format(" status: %d", httpStatusCode));

                    // 206 answers a Range request; 200 is also accepted, and on a resume it is
                    // handled below through the missing Content-Range.
                    if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_PARTIAL) {
                        // 成功
                        Logger.v(TAG, String.format(" success. (HTTP_OK: %d, HTTP_PARTIAL: %d)",
                                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL));

                        // getContentLength returns -1 when the header is absent; for a 206 answer
                        // it is the length of the remaining part only.
                        long contentLength = _urlConnection.getContentLength();

                        // Falls back to X-Content-Length, and 0 when that header is also absent.
                        if (contentLength <= 0) {
                            // Content-Lengthが取得できない場合は X-Content-Length を使う
                            contentLength = _urlConnection.getHeaderFieldInt("X-Content-Length", 0);
                        }

                        // On a resume the server's Content-Range must start at the byte that was
                        // asked for.
                        if (_byteStart > 0) {
                            String contentRangeStatus = _urlConnection.getHeaderField("Content-Range");
                            if (contentRangeStatus != null) {
                                // Example: "bytes 4096-9999/10000" gives group 1 as 4096; the
                                // total may also be "*".
                                Pattern p = Pattern.compile("bytes +([0-9]+)-([0-9]+)/([0-9*]+)");
                                Matcher m = p.matcher(contentRangeStatus);
                                // The pattern always has three groups, so find() decides the
                                // result; the check is made after the connection is opened but
                                // before any bytes are written.
                                if (m.find() && (m.groupCount() == 3)) {
                                    int contentRangeStart = Integer.parseInt(m.group(1));

                                    // These early returns send the failure to native first; the
                                    // finally block then closes the connection and the callback
                                    // after it is skipped.
                                    if (contentRangeStart != _byteStart) {
                                        // 要求した開始位置と異なるレスポンスなので失敗
                                        _parent.onGetResourceFailed(DOWNLOAD_STATE_FAILED_CONNECT);
                                        return;
                                    }
                                }
                                else {
                                    // ありえないレスポンスが返ってきているので失敗
                                    _parent.onGetResourceFailed(DOWNLOAD_STATE_FAILED_CONNECT);
                                    return;
                                }
                            }
                            else {
                                // 通常ありえないが、このパラメータが存在しないのならリジュームしない
                                // The whole file comes again, so the counters and the CRC start
                                // over and the temp file is rewritten from its first byte.
                                resetDownloadStatus();
                            }
                        }

                        // Example: 4096 bytes resumed plus a Content-Length of 5904 gives a total
                        // of 10000; after a reset the total is just the Content-Length.
                        _byteTotal = _byteStart + contentLength;

                        Logger.v(TAG, String.format(" bytes: %d / %d (rest: %d)", _byteStart, _byteTotal, contentLength));

                        // Only the bytes still to come are compared with the free space; with 5904
                        // remaining and 5000 free, the download stops with NOT_ENOUGH_STORAGE
                        // before the .temp file is opened.
                        if (contentLength > _freeSpace) {
                            // ストレージの空き容量がないのでダウンロード不可能
                            finishConnect();

                            _parent.onGetResourceFailed(DOWNLOAD_STATE_NOT_ENOUGH_STORAGE);
                            return;
                        }

                        // Both buffers are 1 MiB. The output stream opens the temp file in append
                        // mode when resuming, so resumed bytes follow the existing ones.
                        _inputStream  = new BufferedInputStream(_urlConnection.getInputStream(), (1024 * 1024));
                        _receivedData = new BufferedOutputStream(new FileOutputStream(downloadTempFile, _byteStart > 0), (1024 * 1024));

                        byte[]      buffer      = new byte[(1024 * 1024)];
                        int         byteRead    = 0;

                        while ((byteRead = _inputStream.read(buffer)) != -1) {

                            // Cancellation is checked only after read returns, so a stalled read
                            // can hold the thread for up to the 30 s read timeout. Returning here
                            // skips every callback below. Unless a newer download has replaced this
                            // thread, the finally block still flushes and closes the temp file, so
                            // the bytes received so far stay there for a later resume.
                            if (isCancelled) {
                                // キャンセルが指定されたら終了
                                return;
                            }

                            // Each chunk is written, then added to the CRC, then counted, so the
                            // checksum covers exactly the bytes written in the same order.
                            _receivedData.write(buffer, 0, byteRead);

                            // CRC更新
                            _fileCRC.update(buffer, 0, byteRead);

                            // Progress is reported after every chunk of up to 1 MiB.
                            _byteLoaded += byteRead;
                            _parent.onDownloadProgressUpdate(_byteLoaded, _byteTotal);
                        }

                        // toHexString drops leading zeros, so a value of 0x0A1B2C3D becomes
                        // "A1B2C3D"; the list's crc must be written the same way, in upper case.
                        String calcedCRC = Long.toHexString(_fileCRC.getValue()).toUpperCase(Locale.ENGLISH);

                        Logger.v(TAG, String.format(" CRC -> file[ %s ] == list[ %s ]", calcedCRC, _fileListCRC));

                        // A mismatch throws away the counters, the CRC and the .temp file, so a
                        // later retry starts again from byte 0.
                        if (!calcedCRC.equals(_fileListCRC)) {
                            // CRCが無効なので、ファイルを削除
                            resetDownloadStatus();

                            // 失敗時：テンポラリファイル削除に失敗したらIOエラー
                            if (DownloadListener.removeItemAtPath(downloadTempPath)) {
                                // NOT_MATCH_CRC is reported only when the bad .temp file could
                                // actually be deleted.
                                errorNo = DOWNLOAD_STATE_NOT_MATCH_CRC;
                            }
                            else {
                                // The bad .temp file is still on disk here, so a retry would
                                // resume from it.
                                errorNo = DOWNLOAD_STATE_FAILED_IO;
                            }
                        }
                        else {

                            // 規定のファイルパスに移動
                            if (DownloadListener.moveItemAtPath(downloadTempPath, downloadPath)) {
                                // 成功時：エラー無し
                                errorNo = DOWNLOAD_STATE_NONE;
                            }
                            else {
                                // 失敗時：IOエラー
                                errorNo = DOWNLOAD_STATE_FAILED_IO;
                            }
                        }
                    }
                    else {
                        // エラー
                        Logger.e(TAG, " error.");
                        errorNo = DOWNLOAD_STATE_INVALID_ACCESS;
                    }
                }
                catch (SocketTimeoutException e) {
                    // タイムアウト
                    Logger.e(TAG, " error: SocketTimeoutException");
                }
                catch (Exception e) {
                    // その他のエラー
                    Logger.e(TAG, " error: Exception");

                    e.printStackTrace();
                }
                finally {
                    // A thread that a newer download has replaced leaves the newer thread's
                    // connection and streams alone.
                    if (_downloadThread == this) {
                        finishConnect();
                    }
                }

                // Every path except a successful rename, including timeouts, ends the queue here
                // without touching the stored version.
                if (errorNo != DOWNLOAD_STATE_NONE) {
                    // DLに失敗したらここで終了・データのバージョン情報の RESET は行わない
                    _parent.onGetResourceFailed(errorNo);
                }
                else {
                    // 取得したリソースのバージョンを保存
                    AppNativeDownloadAndroid.setDownloadDataVersion(_fileName, _fileListVersion);

                    // The version is stored before moving on, so the next version check for this
                    // file sees the new value.
                    _parent.onGetResourceSuccess();
                }
            }
        }

        /**
         * The output stream is flushed and closed first, so the bytes received so far are on disk
         * before the connection drops.
         */
        private void finishConnect() {
            Logger.v(TAG, "RES finishConnect");

            // 終了処理
            releaseData();
            closeInputStream();
            closeConnection();
        }

        private void closeConnection() {
            Logger.v(TAG, "RES closeConnection");

            if (_urlConnection != null) {
                _urlConnection.disconnect();
                _urlConnection = null;
            }
        }

        private void releaseData() {
            Logger.v(TAG, "RES releaseData");

            if (_receivedData != null) {
                try {
                    _receivedData.flush();
                    _receivedData.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _receivedData = null;
                }
            }
        }

        private void closeInputStream() {
            Logger.v(TAG, "RES closeInputStream");

            if (_inputStream != null) {
                try {
                    _inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    _inputStream = null;
                }
            }
        }

        private void cancelConnect() {
            Logger.v(TAG, "RES cancelConnect");

            isCancelled = true;
            if (_downloadThread != null) {
                _downloadThread.isCancelled = true;
            }
        }

        /**
         * Called from DownloadListener before each fresh file and from the thread itself when a
         * resume cannot continue or the CRC fails.
         */
        private void resetDownloadStatus() {
            // 受信バイト情報を0にリセット
            _byteStart  = 0;
            _byteLoaded = 0;
            _byteTotal  = 0;

            // 受信データCRCを新規作成
            _fileCRC = new CRC32();
        }

        /**
         * Stores the request, measures the free space of the download folder and then starts the
         * thread; the thread reads all of these fields.
         */
        private void downloadWithURL(String srcURL, String fileName, String fileCRC, int fileVersion) {
            Logger.v(TAG, String.format("RES downloadWithURL: %s", srcURL));

            _url            = srcURL;
            _fileName       = fileName;
            _fileListCRC    = fileCRC;
            _fileListVersion = fileVersion;

            String          downloadPath= DownloadListener.getResourceDownloadPath();
            File            downloadDir = new File(downloadPath);
            // getFreeSpace returns 0 for a path that does not exist, which would make any download
            // with a positive length fail the storage check.
            _freeSpace = downloadDir.getFreeSpace();

            // As in the other listeners, a running thread is not stopped; the new one becomes
            // _downloadThread.
            _downloadThread = new DownloadThread();
            _downloadThread.start();
        }
    }
}
