package org.dorvolia.weil.txtreader;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/**
 * IntentService: intents are handled one at a time on a worker thread.
 */
public class DownloadService extends IntentService {
    private DownloadManager manager;
    private DownloadManager.Request request;


    public DownloadService() {
        super("DownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra is expected to hold the download URL string.
        String download_path = intent.getStringExtra("org.dorvolia.weil.txtreader_DownloadService_Download_path");
        startDownload(download_path);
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
