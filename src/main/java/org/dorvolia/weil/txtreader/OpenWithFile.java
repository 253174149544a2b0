/*
 * Handles ACTION_VIEW intents that open a file. It first applies the saved theme. If MainActivity
 * is already running, the URI goes to add_book_via_call and this activity closes. Otherwise
 * MainActivity is started with add_book, file_uri and exec_hash extras. Any other action, or null
 * data, shows an error dialog whose button opens MainActivity and finishes. get_unique_hash makes
 * a hash that differs from txtReader.execute_open_action_hash.
 */
package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenWithFile extends BaseActivity {
    public TxtReader txtReader;

    public void show_error(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("錯誤，無法開啟檔案："+msg);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Dismissing the dialog also opens the main screen and finishes this activity.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "確定並返回主畫面",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        startActivity(new Intent(OpenWithFile.this, MainActivity.class));
                        finish();
                    }
                });
        alertDialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtReader = (TxtReader)getApplicationContext();

        int theme=read_config_int("theme", 0);
        // Theme 1 keeps the default style; any other value switches to AppTheme2_NoActionBar. This
        // must happen before setContentView for the layout to use it.
        if(theme==1){
            txtReader.theme = 1;
        }else{
            txtReader.theme = 0;
            setTheme(R.style.AppTheme2_NoActionBar);
        }

        setContentView(R.layout.activity_open_with_file);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = null;

        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();

            // If data is null here, data.toString() throws, and the catch shows the ErrorAction
            // dialog.
            if(txtReader.isMainActivityCreated && txtReader.mainActivity!=null){
                // 直接加入暫存檔案
                try{
                    txtReader.mainActivity.add_book_via_call(data.toString());
                    toast_short("加入或開啟書本中…");
                    finish();
                    return;
                }catch(Exception ex){
                    ex.printStackTrace();
                    show_error("ErrorAction");
                    return;
                }
            }

            if(data!=null){
                // 不直接加入暫存檔案
                Intent tmpintent = new Intent(OpenWithFile.this, MainActivity.class);
                tmpintent.putExtra("add_book", true);
                tmpintent.putExtra("file_uri", data.toString());
                // The hash labels this open request for MainActivity.
                String unique_hash = OpenWithFile.get_unique_hash(txtReader,data.toString());
                tmpintent.putExtra("exec_hash",unique_hash);
                startActivity(tmpintent);
                finish();
            }else{
                show_error("null");
            }
        }else{
            show_error("ErrorAction");
        }
    }

    public static String get_unique_hash(TxtReader txtReader, String data){
        String new_rand_hash = "";
        // Mixes the data, the current time and a random string, and retries while the result
        // equals the last executed hash.
        do {
            // 不重複執行
            new_rand_hash = md5_en(data.toString() + System.currentTimeMillis() + get_rand_str());
        } while (txtReader.execute_open_action_hash.equals(new_rand_hash));
        return new_rand_hash;
    }
}
