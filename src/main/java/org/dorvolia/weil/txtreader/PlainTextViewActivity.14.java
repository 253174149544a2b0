package org.dorvolia.weil.txtreader;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class PlainTextViewActivity
        extends BaseActivity
        implements TabFragmentList.OnFragmentInteractionListener,
        ColorPickerDialogListener {

    ////// book/Epub /////////
    public int mBookProgress;
    public int mBookTextLength;
    public String book_whole_text ;
    public String[] epub_list_info;
    public String[][] epub_list_info_array;
    public String epub_base_url;
    public String epub_current_imageView_url;
    public int epub_current_imageView_rot_degree;
    Integer[][] search_index_html_map;

    ////// Search Layout //////
    List<List<String>> search_index_map;
    SearchListAdapter search_adapter;
    public RecyclerView recyclerview_search;

    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public CustomTextView mTxtLineTextView;

        public int mPostion = -1;

        public ListViewHolder(View v) {
            super(v);
            mTxtLineTextView = (CustomTextView) v.findViewById(R.id.txtLine_textView);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }


    /**
     * Both views are looked up when the task is constructed, so it must be created after the
     * activity's layout is set.
     */
    public class Load_img extends AsyncTask<String, Integer, String> {
        GestureImageView imageView = findViewById(R.id.picture_imageview);
        FrameLayout picture_layout = findViewById(R.id.picture_layout);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Rotation and path are reset before loading, so a failed load never keeps the
            // previous picture's rotation or path.
            epub_current_imageView_rot_degree = 0;
            epub_current_imageView_url = "";
            imageView.setImageDrawable(getDrawable(R.drawable.loading));
            imageView.setRotation(epub_current_imageView_rot_degree);
            picture_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(final String... params) {
            // Decoding and view updates run in the posted runnable on the UI thread, so the
            // background step returns at once and onPostExecute has nothing to hand over.
            runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          try {
                              Uri uri = Uri.parse(params[0]);
                              // decodeFile returns null for a missing or undecodable file;
                              // getWidth then throws and the catch shows the error picture.
                              Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                              // The path is stored before scaling, so it stays set even if scaling
                              // fails and the error picture is shown.
                              epub_current_imageView_url = uri.getPath();
                              double[] size = get_max_size(bitmap.getWidth(), bitmap.getHeight(), Resources.getSystem().getDisplayMetrics().widthPixels);
                              Bitmap pic = Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true);
                              imageView.setImageBitmap(pic);
                          }catch (Exception e){
                              e.printStackTrace();
                              imageView.setImageDrawable(outerActivity().getDrawable(R.drawable.error_pic));
                          }
                      }
                  });
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
        final PlainTextViewActivity outerActivity() {return PlainTextViewActivity.this;}
    }


    /**
     * Plain-text search over book_whole_text; results go into search_index_map, which backs
     * SearchListAdapter.
     */
    public class Search_txt extends AsyncTask<String, Integer, String> {
        ProgressDialog prog;
        final FrameLayout floatWindow_search = findViewById(R.id.floatWindow_search);
        final TextView searchTextView = findViewById(R.id.searchTextView);
        AlertDialog alertDialog;

        boolean cancel_yet = false;

        int current_reading_position = -1;

        public Search_txt() {
            super();
            alertDialog = new AlertDialog.Builder(PlainTextViewActivity.this,default_alertDialog_theme).create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog = new ProgressDialog(PlainTextViewActivity.this,default_alertDialog_theme);
            prog.setTitle("搜尋文字");
            prog.setMessage("搜尋中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            // The listener is null here and replaced after show(), because getButton returns null
            // before the dialog is shown. A direct View listener also stops the button from
            // dismissing the dialog, so it stays up while the loop notices the cancel.
            prog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.code_cancel), (DialogInterface.OnClickListener) null);

            // Showing the dialog non-focusable, copying the activity's system UI flags, then
            // clearing the flag keeps the dialog from bringing back hidden system bars.
            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();

            prog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Search_txt.this.cancel_yet = true;
                    outerActivity().toast_short("取消中…");
                }
            });

            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // The adapter is detached here, before doInBackground clears search_index_map, so the
            // list never draws from a list that changes under it.
            recyclerview_search.setAdapter(null);
        }

        @Override
        protected String doInBackground(String... params) {
            search_index_map.clear();

            int total_offset_search = 0;

            long startTime = System.currentTimeMillis();
            System.out.println("Search_txt() - START 0ms" + " - " + startTime);
            // Cancel is checked once per match, and the loop breaks instead of returning, so
            // matches found before the cancel are still shown.
            while (true) {
                if(cancel_yet)
                    break;

                List<String> map_index = new ArrayList<>();

                total_offset_search = ignore_case_indexOf(book_whole_text,params[0],total_offset_search);

                if (total_offset_search >= 0) {
                    // Each entry is read by slot number: 0, 2 and 4 come from getStringInBook, 1
                    // is the match offset, 3 is the key length. Keep the order.
                    String str[] = getStringInBook(book_whole_text, total_offset_search, params[0].length());
                    map_index.add(0, str[0]);
                    map_index.add(1, String.valueOf(total_offset_search));
                    map_index.add(2, str[1]);
                    map_index.add(3, String.valueOf(params[0].length()));
                    map_index.add(4, str[2]);

                    search_index_map.add(map_index);

                    // Only the first match at or after mBookProgress is kept, so the list opens at
                    // the reader's position. If every match lies before it, the value stays -1 and
                    // no scroll happens.
                    if(total_offset_search >= mBookProgress)
                        if(current_reading_position == -1)
                            current_reading_position = search_index_map.size()-1;

                }

                if (total_offset_search == -1)
                    break;

                // Advancing by one, not by the key length, lets matches overlap: "aa" in "aaa" is
                // found at 0 and 1.
                total_offset_search ++;

                if(total_offset_search >= mBookTextLength)
                    break;

            }
            System.out.println("Search_txt() - END " + (System.currentTimeMillis() - startTime) + "ms");

            // The adapter is replaced on the UI thread because RecyclerView may only be touched
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int size = search_index_map.size();

                    searchTextView.setText("找到【" + size + "】個結果");

                    search_adapter = new SearchListAdapter();
                    recyclerview_search.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();

                    if(size != 0 ) {
                        floatWindow_search.setVisibility(View.VISIBLE);

                        if(current_reading_position>=0 && current_reading_position<size)
                            try {
                                ((LinearLayoutManager) outerActivity().recyclerview_search.getLayoutManager()).scrollToPositionWithOffset(current_reading_position, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }else
                        close_search_layout();

                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog.cancel();

            // An empty result closes the search layout in the runnable above and also shows this
            // alert.
            if(search_index_map.size() == 0){
                alertDialog.setTitle("結果");
                alertDialog.setMessage("找不到目標！");
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.code_sure),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }

        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }

    }

    /**
     * EPUB search: marks each match in the chapter's HTML and records per-chapter marker positions
     * in search_index_html_map.
     */
    public class Search_epub extends AsyncTask<String, Integer, String> {
        ProgressDialog prog;
        private boolean cancel_yet = false;
        final FrameLayout floatWindow_search = findViewById(R.id.floatWindow_search);
        final TextView searchTextView = findViewById(R.id.searchTextView);
        AlertDialog alertDialog;
        public Search_epub() {
            super();
            alertDialog = new AlertDialog.Builder(PlainTextViewActivity.this,default_alertDialog_theme).create();
        }

        int current_reading_position = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog = new ProgressDialog(PlainTextViewActivity.this,default_alertDialog_theme);
            prog.setTitle("搜尋文字");
            prog.setMessage("搜尋中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            prog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.code_cancel), (DialogInterface.OnClickListener) null);

            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();

            prog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel_yet = true;
                    toast_short("取消中…");
                }
            });

            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            searchTextView.setText("搜尋中…");

            recyclerview_search.setAdapter(null);
        }

        // positions of every keyword marker in the html, followed by the html length
        private Integer[] found_all_text(String htmlcode){

            List<Integer> map_index = new ArrayList<>();
            int total_offset_search = 0;
            WHILE:
            while (true) {
                // The marker cannot overlap itself, so advancing by one finds each inserted marker
                // once. The final length entry acts as an end sentinel.
                total_offset_search = htmlcode.indexOf("\u2605WhiteBirchForumTeam-Reader-App-Keyword\u2606",total_offset_search);
                if(total_offset_search >= 0)
                    map_index.add(total_offset_search);

                if(total_offset_search == -1 || total_offset_search + 1 >= htmlcode.length())
                    break WHILE;
                total_offset_search ++;
            }
            map_index.add(htmlcode.length());

            return map_index.toArray(new Integer[map_index.size()]);
        }

        /**
         * Matches come only from direct text nodes of each child element; deeper text is reached
         * by recursion. search_value_offset counts matches and is passed on to the recursion.
         */
        private void foundChild(Element element, String searchkey, int search_value_offset, final int index_file) {
            for (int j = 0; j < element.children().size(); j++) {

                Element e = element.children().get(j);
                int total_offset_search = 0;
                for (Node child : e.childNodes()) {

                    if (child instanceof TextNode) {

                        TextNode textNode = (TextNode) child;

                        String Text = textNode.getWholeText();
                        String marked_text = Text;


                        int in_tag_tag_increcement = 0;
                        total_offset_search = 0;
                        while (true) {
                            List<String> map_index = new ArrayList<>();

                            // Offsets are found in the unmarked Text but inserted into
                            // marked_text. With two earlier markers, a match at offset 10 is
                            // inserted at 40*2+10 = 90.
                            total_offset_search = ignore_case_indexOf(Text,searchkey,total_offset_search);
                            if (total_offset_search >= 0) {
                                String str[] = getStringInBook(Text, total_offset_search, searchkey.length());
                                map_index.add(0, str[0]);
                                map_index.add(1, String.valueOf(total_offset_search));
                                map_index.add(2, str[1]);
                                map_index.add(3, String.valueOf(searchkey.length()));
                                map_index.add(4, str[2]);
                                // EPUB entries add slot 5, the file index, and slot 6, the match
                                // count, after the same five slots as plain-text entries.
                                map_index.add(5, String.valueOf(index_file));
                                map_index.add(6, String.valueOf(search_value_offset));
                                search_index_map.add(map_index);

                                // 40 is the length of the marker; earlier markers shift the insert position
                                int insert_index = 40 * in_tag_tag_increcement + total_offset_search;
                                marked_text = marked_text.substring(0, insert_index)
                                        + "\u2605WhiteBirchForumTeam-Reader-App-Keyword\u2606" + marked_text.substring(insert_index);

                                // Here mBookProgress is compared with the file index, not a
                                // character offset, so the first match in the current or a later
                                // file is chosen.
                                if(current_reading_position == -1)
                                    if(index_file >= mBookProgress)
                                        current_reading_position = search_index_map.size()-1;

                                search_value_offset += 1;
                                in_tag_tag_increcement += 1;
                            }

                            if (total_offset_search == -1 || total_offset_search + 1 >= Text.length())
                                break;

                            total_offset_search++;
                        }
                        // The text node is replaced once, after all its matches, so the markers
                        // become part of DOCUMENT.html().
                        textNode.text(marked_text);
                    }
                }
                foundChild(e, searchkey, search_value_offset, index_file);
            }

        }

        @Override
        protected String doInBackground(String... params) {

            search_index_map.clear();
            String searchkey = params[0];
            // One slot per file, filled in below.
            search_index_html_map = new Integer[epub_list_info_array.length][];

            for(int epub_file_index = 0; epub_file_index < epub_list_info_array.length; epub_file_index ++){
                // The count shown starts at 0, so the first file shows "(0/N)". N comes from
                // epub_list_info, not from the array being looped over.
                publishProgress(epub_file_index , epub_list_info.length);

                // Returning here skips the UI update, so after a cancel the results list keeps the
                // null adapter set in onPreExecute.
                if(cancel_yet)
                    return null;

                if(epub_list_info_array[epub_file_index] != null) {

                    byte[] readFile_bg = readFile_bg(epub_base_url + epub_list_info_array[epub_file_index][3]);

                    if (readFile_bg.length != 0) {
                        try {
                            // The encoding is detected from the leading bytes returned by
                            // get_byte_10000, then used to decode the whole file.
                            final String htmlcode = BytetoString_detect_encode(readFile_bg,detectEncode(get_byte_10000(readFile_bg)));
                            Document DOCUMENT = Jsoup.parse(htmlcode);

                            // Marker insertion must finish before html() is taken, or
                            // found_all_text would find no markers.
                            foundChild(DOCUMENT.body(), searchkey, 0, epub_file_index);

                            search_index_html_map[epub_file_index] = found_all_text(DOCUMENT.html());

                        } catch (Exception e) {
                        }
                    }
                }

                    // Files that are skipped, empty or that throw get an empty array, so every
                    // slot is non-null afterwards. Entries already added by a file that threw stay
                    // in search_index_map.
                    if(search_index_html_map[epub_file_index] == null)
                        search_index_html_map[epub_file_index] = new Integer[]{};
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int size = search_index_map.size();
                    searchTextView.setText("找到【" + size + "】個結果");
                    search_adapter = new SearchListAdapter();
                    recyclerview_search.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                    if (search_index_map.size() != 0) {
                        floatWindow_search.setVisibility(View.VISIBLE);
                        
                        if(current_reading_position>=0 && current_reading_position < size)
                            try {
                                ((LinearLayoutManager) outerActivity().recyclerview_search.getLayoutManager()).scrollToPositionWithOffset(current_reading_position, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else
                        close_search_layout();
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(values != null && values.length >=2 )
                prog.setMessage("搜尋中…("+values[0]+"/"+values[1]+")");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog.cancel();
            if(search_index_map.size() == 0){
                alertDialog.setTitle("結果");
                alertDialog.setMessage("找不到目標！");
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.code_sure),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        @Override
        protected void onCancelled() {
            // cancel() from outside also stops the file loop, at the next file boundary.
            cancel_yet = true;
            super.onCancelled();
        }

        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }

    }

}
