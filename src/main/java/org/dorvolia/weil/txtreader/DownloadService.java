package org.dorvolia.weil.txtreader;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * IntentService: intents are handled one at a time on a worker thread.
 */
public class DownloadService extends IntentService {
    private DownloadManager manager;
    private DownloadManager.Request request;


    public DownloadService() {
        super("DownloadService");
    }


    /**
     * Intent that downloads built-in font index i (FontActivity.builtin_font_file) from the
     * font_download_url setting.
     */
    public static Intent getDownloadService(Context context, int index) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("org.dorvolia.weil.txtreader_DownloadService_Download_path", ((TxtReader) context.getApplicationContext()).font_download_url + FontActivity.builtin_font_file[index]);
        intent.putExtra("org.dorvolia.weil.txtreader_DownloadService_Font_index", index);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra is expected to hold the download URL string.
        String download_path = intent.getStringExtra("org.dorvolia.weil.txtreader_DownloadService_Download_path");
        if (intent.hasExtra("org.dorvolia.weil.txtreader_DownloadService_Font_index")) {
            startFontDownload(download_path, intent.getIntExtra("org.dorvolia.weil.txtreader_DownloadService_Font_index", 0));
            return;
        }
        startDownload(download_path);
    }

    /**
     * Downloads to font/<name>.part in the app's external files dir and records the id in
     * TxtReader.downloadId. FontActivity polls that map and, on completion, checks size and MD5
     * and renames the part file.
     */
    private void startFontDownload(String url_addr, int index) {
        String filename = FontActivity.builtin_font_file[index];
        // The font folder must exist, and a part file left by an earlier try would stop the new one.
        new File(getExternalFilesDir(null), "font").mkdirs();
        new File(getExternalFilesDir(null), "font/" + filename + ".part").delete();
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(url_addr));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(filename);
        request.setDestinationInExternalFilesDir(this, null, "font/" + filename + ".part");
        ((TxtReader) getApplicationContext()).downloadId.put(manager.enqueue(request), filename);
    }

    //這裡執行下載需要的邏輯
    private void startDownload(String url_addr){
        //如果下載資料夾不存在則建立
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();

        Uri uri = Uri.parse(url_addr);

        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        request = new
                DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(this.getString(R.string.in_code_download_update_apk));
        request.setVisibleInDownloadsUi(true);
        //指定下載路徑和下載檔名
        request.setDestinationInExternalPublicDir
        (Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((TxtReader)getApplicationContext()).updateId = manager.enqueue(request);
//这边就是开启下载。返回的id是用来标记这个下载队列的。
    }
}
