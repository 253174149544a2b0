/*
 * Shows the bundled tutorial page in a WebView under the user's chosen app theme. An up arrow in
 * the action bar closes the screen.
 */
package org.dorvolia.weil.txtreader;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the chosen style
        // affects the layout inflated next. Theme 1 has no branch and keeps the default style.
        int theme = ((TxtReader)getApplicationContext()).theme;
        if(theme == 0) {
            setTheme(R.style.AppTheme2);
        } else if(theme == 2) {
            setTheme(R.style.AppTheme3);
        } else if(theme == 3) {
            setTheme(R.style.AppTheme4);
        } else if(theme == 4) {
            setTheme(R.style.AppTheme5);
        } else if(theme == 5) {
            setTheme(R.style.AppTheme6);
        } else if(theme == 6) {
            setTheme(R.style.AppTheme7);
        } else if(theme == 7) {
            setTheme(R.style.AppTheme8);
        }
        setContentView(R.layout.activity_web_view);
        // getSupportActionBar() can return null when the style has no action bar. The empty catch
        // then skips the rest of this block instead of crashing, so the page still loads.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.txt_reader_logo_32x32);
            // The two leading spaces put a gap between the 32x32 icon and the title text.
            getSupportActionBar().setTitle("  "+getTitle());
        } catch(Exception e) {
        }
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/tutorial.html");
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // After finish() the event still goes on to the superclass, and its return value is
            // what gets reported back.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
