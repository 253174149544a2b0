package org.dorvolia.weil.txtreader;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Launcher and bookshelf, called on by OpenWithFile, PlainTextViewActivity, TTSService, HTTPServer,
 * SettingActivity, CustomSpinnerPreference and TabFragmentList.
 * Books live in getExternalFilesDir(null)/Book_Data/: data_list.dat holds one BookItem per line, fields
 * split by "\t|||\t"; each book has its own folder Book_Data/<md5>/ with the processed TXT, or the
 * unpacked EPUB with its <md5[0:8]>_info and <md5[0:8]>_chapter files.
 */
public class MainActivity extends BaseActivity {

    /**
     * Book covers, indexed by the book_theme pref. The last one is labelled as the default cover in the
     * settings spinners.
     */
    public static int[] book_img_id = new int[]{
            R.drawable.txt_reader_logo_text,
            R.drawable.button4_list,
            R.drawable.txt_reader_logo
    };
    /**
     * Folder images per book_theme; SpinnerAdapter shows column 7 of each row, so each row has 8.
     */
    public static int[][] bookshelf_img_id = new int[][]{
            {R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list,
                    R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list},
            {R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list,
                    R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list},
            {R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list,
                    R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list, R.drawable.button4_list}
    };

    public static final String FIELD_DIV = "\t|||\t";

    public TxtReader txtReader;
    public List<BookItem> book_list = new ArrayList<>();
    public BookListAdapter adapter;
    public BackgroundTask backgroundTask = new BackgroundTask();
    /**
     * Books queued or being added. HTTPServer reads it from its own thread.
     */
    private int processing_count = 0;

    /**
     * Chapter title search: every space-separated keyword must be in the title, ignoring case.
     */
    public static boolean keyword_match(String title, String keyword) {
        boolean matched = false;
        String lower_title = title.toLowerCase();
        for (String single_keyword_item : ProcessText.google_split(keyword.toLowerCase(), ' ')) {
            String keyword_item = single_keyword_item.trim();
            if (keyword_item.equals("")) continue;
            if (!lower_title.contains(keyword_item)) return false;
            matched = true;
        }
        return matched;
    }

    /**
     * Starts WebServerService when it is not among the running services. Action 1 with "init" does not
     * replace a server that is already up.
     */
    public static void safeStartWebService(TxtReader txtReader) {
        try {
            ActivityManager manager = (ActivityManager) txtReader.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WebServerService.class.getName().equals(service.service.getClassName())) return;
            }
            Intent intent = new Intent(txtReader, WebServerService.class);
            intent.putExtra("action", 1);
            intent.putExtra("init", true);
            txtReader.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean getProcessingIsLock() {
        return processing_count > 0;
    }

    private synchronized void change_processing_count(int diff) {
        processing_count += diff;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtReader = (TxtReader) getApplicationContext();
        init_all_setting(txtReader);
        setCustomTheme(true);
        setContentView(R.layout.activity_main);

        txtReader.mainActivity = this;
        txtReader.isMainActivityCreated = true;

        check_and_AskDiskPermission(this, this);

        txtReader.list_string = BytetoString(readFile_bg(get_book_data_path() + "/data_list.dat"));
        txtReader.dir_list_string = BytetoString(readFile_bg(get_book_data_path() + "/dir_list.dat"));
        book_list = parse_book_list(txtReader.list_string);

        RecyclerView recyclerView = findViewById(R.id.book_list_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, get_column_count()));
        adapter = new BookListAdapter();
        recyclerView.setAdapter(adapter);
        refresh_book_list();

        if (read_config_int("web_server_enabled", 0) == 1) safeStartWebService(txtReader);

        // An add request from OpenWithFile, the reader, TTSService or HTTPServer runs once per exec_hash,
        // so a recreated activity does not add the book again.
        Intent intent = getIntent();
        if (intent.getBooleanExtra("add_book", false) && intent.hasExtra("file_uri")) {
            String exec_hash = String.valueOf(intent.getStringExtra("exec_hash"));
            if (!txtReader.execute_open_action_hash.equals(exec_hash)) {
                txtReader.execute_open_action_hash = exec_hash;
                String file_uri = intent.getStringExtra("file_uri");
                // HTTPServer sends its uploads (newline-separated file:// URIs) from local_network/.
                if (file_uri.contains("\n") || file_uri.startsWith("file://" + getExternalCacheDir().getAbsolutePath() + "/local_network/")) {
                    add_book_via_abs_file_path(file_uri);
                } else {
                    add_book_via_call(file_uri);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cover style, columns and progress may have changed in the settings or the reader.
        txtReader.book_theme = read_config_int("book_theme", 0);
        RecyclerView recyclerView = findViewById(R.id.book_list_recyclerview);
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(get_column_count());
        refresh_book_list();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (txtReader.mainActivity == this) {
            txtReader.mainActivity = null;
            txtReader.isMainActivityCreated = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_main_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        } else if (id == R.id.menu_main_tutorial) {
            startActivity(new Intent(this, WebViewActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int get_column_count() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Math.max(1, read_config_int("display_column_landscape", 5));
        }
        return Math.max(1, read_config_int("display_column_portrait", 2));
    }

    public String get_book_data_path() {
        return getExternalFilesDir(null).getAbsolutePath() + "/Book_Data";
    }

    public void refresh_book_list() {
        findViewById(R.id.no_book_textview).setVisibility(book_list.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /* -------------------- data_list.dat -------------------- */

    /**
     * One book per line: file_name, book_real_uri, book_processed_path,
     * max_length_single_line_or_sum_data_byte, book_slice_count, book_text_length, book_size, book_theme,
     * marked, addtime, lasttime, md5_k (column 11, as md5_keyword_generate reads it), type, undefine,
     * parent_md5.
     */
    public static String book_to_row(BookItem item) {
        return str_impload(new String[]{
                item.file_name, item.book_real_uri.toString(), item.book_processed_path,
                String.valueOf(item.max_length_single_line_or_sum_data_byte), String.valueOf(item.book_slice_count),
                String.valueOf(item.book_text_length), String.valueOf(item.book_size), String.valueOf(item.book_theme),
                String.valueOf(item.marked), String.valueOf(item.addtime), String.valueOf(item.lasttime),
                item.md5_k, String.valueOf(item.type), String.valueOf(item.undefine), item.parent_md5
        }, FIELD_DIV);
    }

    public static List<BookItem> parse_book_list(String list_string) {
        List<BookItem> list = new ArrayList<>();
        if (list_string.equals("")) return list;
        for (String row : fast_split(list_string, "\n")) {
            String[] f = fast_split(row, FIELD_DIV);
            if (f.length < 15) continue;
            list.add(new BookItem(list.size(), Uri.parse(f[1]), f[2], f[0], f[11], str_to_int(f[3]), str_to_int(f[4]),
                    str_to_int(f[5]), str_to_long(f[6]), str_to_int(f[7]), str_to_int(f[8]), str_to_long(f[9]),
                    str_to_long(f[10]), str_to_int(f[12]), str_to_int(f[13]), f[14]));
        }
        return list;
    }

    public void save_book_list() {
        String[] rows = new String[book_list.size()];
        for (int i = 0; i < rows.length; i++) {
            book_list.get(i).Index = i;
            rows[i] = book_to_row(book_list.get(i));
        }
        txtReader.list_string = str_impload(rows, "\n");
        writeFile_bg(StringtoByte(txtReader.list_string), get_book_data_path() + "/data_list.dat");
    }

    public static String[][] split_rows(String list_string, int min_fields) {
        List<String[]> rows = new ArrayList<>();
        if (!list_string.equals("")) {
            for (String row : fast_split(list_string, "\n")) {
                String[] f = fast_split(row, FIELD_DIV);
                if (f.length >= min_fields) rows.add(f);
            }
        }
        return rows.toArray(new String[0][]);
    }

    public BookItem find_book_by_uri(String uri) {
        for (BookItem item : book_list) {
            if (item.book_real_uri.toString().equals(uri)) return item;
        }
        return null;
    }

    /* -------------------- adding books -------------------- */

    /**
     * Adds the book at this URI, or finds it on the shelf, and opens it in the reader.
     */
    public void add_book_via_call(final String uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                add_book(uri, true);
            }
        });
    }

    /**
     * Adds each newline-separated file:// URI (web uploads) to the shelf without opening it. Callable
     * from any thread.
     */
    public void add_book_via_abs_file_path(final String uris) {
        change_processing_count(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String uri : fast_split(uris, "\n")) {
                    if (!uri.equals("")) add_book(uri, false);
                }
                change_processing_count(-1);
            }
        });
    }

    /**
     * Runs on the UI thread. A book already recorded with this URI is reused, so its progress stays.
     */
    public void add_book(final String uri, final boolean open_after) {
        final BookItem existing = find_book_by_uri(uri);
        if (existing != null && new File(existing.book_processed_path).exists()) {
            if (open_after) open_book(existing);
            return;
        }
        // A record whose files are gone is added again under its own md5, so its progress stays.
        final String md5 = existing != null ? existing.md5_k
                : md5_keyword_generate(split_rows(txtReader.list_string, 12), split_rows(txtReader.dir_list_string, 3));
        change_processing_count(1);
        backgroundTask.executor.execute(new Runnable() {
            @Override
            public void run() {
                BookItem new_item = null;
                try {
                    new_item = import_book(Uri.parse(uri), md5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (new_item == null) {
                    deleteDir(new File(get_book_data_path() + "/" + md5));
                    toast_long("Cannot open this file as a TXT or EPUB book.");
                }
                final BookItem item = new_item;
                backgroundTask.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item != null) {
                            if (existing != null) book_list.remove(existing);
                            book_list.add(item);
                            save_book_list();
                            refresh_book_list();
                            if (open_after) {
                                open_book(item);
                            } else {
                                toast_short("Book added: " + item.file_name);
                            }
                        }
                        change_processing_count(-1);
                    }
                });
            }
        });
    }

    public String get_display_name(Uri uri) {
        String name = null;
        try {
            DocumentFile documentFile = "file".equals(uri.getScheme())
                    ? DocumentFile.fromFile(new File(uri.getPath())) : DocumentFile.fromSingleUri(this, uri);
            name = documentFile.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null || name.equals("")) name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * Reads the file, writes Book_Data/<md5>/ and returns the new BookItem, or null when the file is
     * neither text nor an EPUB. Runs off the UI thread.
     */
    public BookItem import_book(Uri uri, String md5) throws IOException {
        byte[] bytes = readFile_bg(uri);
        if (bytes == null || bytes.length == 0) return null;
        String file_name = get_display_name(uri);
        mkdir(Uri.fromFile(getExternalFilesDir(null)), "Book_Data");
        mkdir(Uri.fromFile(new File(get_book_data_path())), md5);
        File book_dir = new File(get_book_data_path() + "/" + md5);
        long now = System.currentTimeMillis() / 1000;

        // An EPUB is a zip (PK\3\4) with META-INF/container.xml.
        if (bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4) {
            int[] epub_result = unpack_epub(bytes, book_dir, md5);
            if (epub_result == null) return null;
            if (file_name.equals("")) file_name = md5.substring(0, 8) + ".epub";
            return new BookItem(-1, uri, book_dir.getAbsolutePath() + "/", file_name, md5, epub_result[1],
                    epub_result[0], epub_result[0], bytes.length, txtReader.book_theme, 0, now, now, 1, 0, "");
        }

        String text = ProcessText.MainProcessText(BytetoString_detect_encode(bytes, detectEncode(get_byte_102400(bytes))));
        // A NUL character means a binary file; blank text is refused as well.
        if (text.indexOf('\u0000') >= 0 || text.trim().equals("")) return null;
        if (file_name.equals("")) file_name = md5.substring(0, 8) + ".txt";
        String processed_path = book_dir.getAbsolutePath() + "/" + get_file_name(Uri.fromFile(getExternalFilesDir(null)), file_name, md5);
        if (!writeFile_bg(StringtoByte(text), processed_path)) return null;
        return new BookItem(-1, uri, processed_path, file_name, md5, ProcessText.maxLineLength(text),
                1, text.length(), bytes.length, txtReader.book_theme, 0, now, now, 0, 0, "");
    }

    /* -------------------- EPUB -------------------- */

    public static String local_name(Element element) {
        String name = element.normalName();
        return name.substring(name.indexOf(':') + 1);
    }

    public static String get_dir_of(String rel_path) {
        return rel_path.substring(0, rel_path.lastIndexOf('/') + 1);
    }

    /**
     * Path of href (relative to base_dir inside the book folder) relative to the book folder, without
     * its fragment; "" when it points outside.
     */
    public static String resolve_rel_path(File book_dir, String base_dir, String href) throws IOException {
        String root = book_dir.getCanonicalPath() + "/";
        int fragment_index = href.indexOf('#');
        if (fragment_index >= 0) href = href.substring(0, fragment_index);
        if (href.equals("")) return "";
        String full = new File(book_dir, base_dir + Uri.decode(href)).getCanonicalPath();
        return full.startsWith(root) ? full.substring(root.length()) : "";
    }

    public static Document read_xml(File file) {
        return Jsoup.parse(BytetoString(readFile_bg(file.getAbsolutePath())), "", Parser.xmlParser());
    }

    /**
     * Unpacks the EPUB into book_dir and writes <md5[0:8]>_info, one spine item per line:
     * index, idref, media-type, path relative to book_dir, byte size, sum of the sizes before it.
     * Then <md5[0:8]>_chapter from toc.ncx or the nav document, one entry per line:
     * spine index (-1 when not in the spine), entry id, depth (0 = top level), title, path,
     * jump target (path#fragment; the null marker TabFragmentList checks when there is no target).
     * Returns {spine item count, total size}, or null when it is not an EPUB.
     */
    public int[] unpack_epub(byte[] bytes, File book_dir, String md5) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
        ZipEntry entry;
        byte[] buffer = new byte[1024 * 64];
        while ((entry = zip.getNextEntry()) != null) {
            File out_file = new File(book_dir, entry.getName());
            if (entry.isDirectory()) {
                out_file.mkdirs();
                continue;
            }
            out_file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(out_file);
            int len;
            while ((len = zip.read(buffer)) > 0) out.write(buffer, 0, len);
            out.close();
        }
        zip.close();

        File container = new File(book_dir, "META-INF/container.xml");
        if (!container.exists()) return null;
        String opf_path = "";
        for (Element element : read_xml(container).getAllElements()) {
            if (local_name(element).equals("rootfile")) {
                opf_path = element.attr("full-path");
                break;
            }
        }
        File opf_file = new File(book_dir, opf_path);
        if (opf_path.equals("") || !opf_file.isFile()) return null;
        String opf_dir = get_dir_of(opf_path);

        // manifest id -> {href, media-type, properties}
        Map<String, String[]> manifest = new HashMap<>();
        List<String> spine = new ArrayList<>();
        String toc_id = "";
        for (Element element : read_xml(opf_file).getAllElements()) {
            String name = local_name(element);
            if (name.equals("item")) {
                manifest.put(element.attr("id"), new String[]{element.attr("href"), element.attr("media-type"), element.attr("properties")});
            } else if (name.equals("spine")) {
                toc_id = element.attr("toc");
            } else if (name.equals("itemref")) {
                spine.add(element.attr("idref"));
            }
        }

        List<String> info_rows = new ArrayList<>();
        Map<String, Integer> spine_index = new HashMap<>();
        int total_size = 0;
        for (String idref : spine) {
            String[] item = manifest.get(idref);
            if (item == null) continue;
            String rel_path = resolve_rel_path(book_dir, opf_dir, item[0]);
            File chapter_file = new File(book_dir, rel_path);
            if (rel_path.equals("") || !chapter_file.isFile()) continue;
            int size = (int) chapter_file.length();
            if (!spine_index.containsKey(rel_path)) spine_index.put(rel_path, info_rows.size());
            info_rows.add(str_impload(new String[]{String.valueOf(info_rows.size()), idref, item[1], rel_path,
                    String.valueOf(size), String.valueOf(total_size)}, FIELD_DIV));
            total_size += size;
        }
        if (info_rows.size() == 0) return null;
        String prefix = book_dir.getAbsolutePath() + "/" + md5.substring(0, 8);
        writeFile_bg(StringtoByte(str_impload(info_rows.toArray(new String[0]), "\n")), prefix + "_info");

        // The toc: the spine's ncx, any ncx item, or else the EPUB 3 nav document.
        String[] toc_item = manifest.get(toc_id);
        String[] nav_item = null;
        for (String[] item : manifest.values()) {
            if (toc_item == null && item[1].equals("application/x-dtbncx+xml")) toc_item = item;
            if (nav_item == null && (" " + item[2] + " ").contains(" nav ")) nav_item = item;
        }
        List<String> chapter_rows = new ArrayList<>();
        if (toc_item != null || nav_item != null) {
            String toc_path = resolve_rel_path(book_dir, opf_dir, (toc_item != null ? toc_item : nav_item)[0]);
            File toc_file = new File(book_dir, toc_path);
            if (!toc_path.equals("") && toc_file.isFile()) {
                Document toc_doc = read_xml(toc_file);
                if (toc_item != null) {
                    for (Element nav_map : toc_doc.getAllElements()) {
                        if (local_name(nav_map).equals("navmap")) {
                            add_ncx_points(nav_map, 0, book_dir, get_dir_of(toc_path), spine_index, chapter_rows);
                            break;
                        }
                    }
                } else {
                    Element toc_nav = null;
                    for (Element nav : toc_doc.getAllElements()) {
                        if (!local_name(nav).equals("nav")) continue;
                        if (toc_nav == null || nav.attr("epub:type").equals("toc")) toc_nav = nav;
                        if (nav.attr("epub:type").equals("toc")) break;
                    }
                    if (toc_nav != null) add_nav_points(toc_nav, 0, book_dir, get_dir_of(toc_path), spine_index, chapter_rows);
                }
            }
        }
        if (chapter_rows.size() != 0) {
            writeFile_bg(StringtoByte(str_impload(chapter_rows.toArray(new String[0]), "\n")), prefix + "_chapter");
        }
        return new int[]{info_rows.size(), total_size};
    }

    public static void add_chapter_row(String id, int depth, String title, String href, File book_dir, String base_dir,
                                       Map<String, Integer> spine_index, List<String> chapter_rows) throws IOException {
        String rel_path = resolve_rel_path(book_dir, base_dir, href);
        int fragment_index = href.indexOf('#');
        String target = rel_path.equals("") ? "/**null**/" : rel_path + (fragment_index >= 0 ? href.substring(fragment_index) : "");
        Integer index = spine_index.get(rel_path);
        chapter_rows.add(str_impload(new String[]{String.valueOf(index == null ? -1 : index), id, String.valueOf(depth),
                title.replace("\t", " ").trim(), rel_path, target}, FIELD_DIV));
    }

    /**
     * navPoint children of parent, depth first: navLabel/text is the title, content@src the target.
     */
    public static void add_ncx_points(Element parent, int depth, File book_dir, String base_dir,
                                      Map<String, Integer> spine_index, List<String> chapter_rows) throws IOException {
        for (Element nav_point : parent.children()) {
            if (!local_name(nav_point).equals("navpoint")) continue;
            String title = "";
            String src = "";
            for (Element child : nav_point.children()) {
                if (local_name(child).equals("navlabel")) title = child.text();
                else if (local_name(child).equals("content")) src = child.attr("src");
            }
            add_chapter_row(nav_point.attr("id"), depth, title, src, book_dir, base_dir, spine_index, chapter_rows);
            add_ncx_points(nav_point, depth + 1, book_dir, base_dir, spine_index, chapter_rows);
        }
    }

    /**
     * li entries of the nav's lists, depth first: the li's a (or span) gives the title and href.
     */
    public static void add_nav_points(Element parent, int depth, File book_dir, String base_dir,
                                      Map<String, Integer> spine_index, List<String> chapter_rows) throws IOException {
        for (Element child : parent.children()) {
            String name = local_name(child);
            if (name.equals("ol") || name.equals("ul")) {
                add_nav_points(child, depth, book_dir, base_dir, spine_index, chapter_rows);
            } else if (name.equals("li")) {
                String title = "";
                String href = "";
                for (Element label : child.children()) {
                    if (local_name(label).equals("a") || local_name(label).equals("span")) {
                        title = label.text();
                        href = label.attr("href");
                        break;
                    }
                }
                add_chapter_row(child.attr("id"), depth, title, href, book_dir, base_dir, spine_index, chapter_rows);
                for (Element sub : child.children()) {
                    if (local_name(sub).equals("ol") || local_name(sub).equals("ul")) {
                        add_nav_points(sub, depth + 1, book_dir, base_dir, spine_index, chapter_rows);
                    }
                }
            }
        }
    }

    /* -------------------- opening and removing -------------------- */

    /**
     * Line start offsets for the free-scroll list (PlainTextViewActivity.onRestart rebuilds them with it):
     * each line, long lines cut every 300 chars.
     */
    public static ArrayList<Integer> create_txt_line_index_array(String text) {
        ArrayList<Integer> index_array = new ArrayList<>();
        index_array.add(0);
        int last_index = 0;
        int line_break_index;
        float x_length = 300.0f;
        while ((line_break_index = text.indexOf("\n", last_index)) >= 0) {
            int tmp_length = line_break_index - last_index;
            for (int i = 1; i < Math.ceil(tmp_length / x_length); ++i) {
                index_array.add((int) (last_index + i * x_length));
            }
            index_array.add(line_break_index + 1);
            last_index = line_break_index + 1;
        }
        int tmp_length = text.length() - last_index;
        for (int j = 1; j < Math.ceil(tmp_length / x_length); ++j) {
            index_array.add((int) (last_index + j * x_length));
        }
        return index_array;
    }

    /**
     * Hands the book to PlainTextViewActivity: TXT text through TxtReader.data_for_preview, the line
     * offsets and the temp_book_process_filepath pref; EPUB through its Book_Data folder.
     */
    public void open_book(BookItem item) {
        int max_progress;
        if (item.type == 0) {
            String text = BytetoString(readFile_bg(item.book_processed_path));
            txtReader.data_for_preview = text;
            txtReader.txtLineIndexArray = create_txt_line_index_array(text);
            String last_page_pos_str = read_book_info(item.md5_k, "last_page_pos");
            max_progress = last_page_pos_str.equals("") ? Math.max(text.length() - 25, 1) : str_to_int(last_page_pos_str);
            item.book_text_length = text.length();
        } else {
            txtReader.data_for_preview = "";
            txtReader.txtLineIndexArray = new ArrayList<>();
            max_progress = item.book_slice_count - 1;
        }
        set_config_str(item.book_processed_path, "temp_book_process_filepath");
        item.lasttime = System.currentTimeMillis() / 1000;
        save_book_list();

        // Only one reader at a time: the one open reads the shared text fields too.
        if (txtReader.plainTextViewActivity != null) {
            txtReader.plainTextViewActivity.finish();
            txtReader.plainTextViewActivity = null;
        }
        Intent intent = new Intent(this, PlainTextViewActivity.class);
        intent.putExtra("mTitle", item.file_name);
        intent.putExtra("mBookRealUri", item.book_real_uri.toString());
        intent.putExtra("mBookMd5", item.md5_k);
        intent.putExtra("mBookMaxProgressI", max_progress);
        intent.putExtra("mBookTextLength", item.book_text_length);
        intent.putExtra("mBookMaxLengthPerLine", item.max_length_single_line_or_sum_data_byte);
        intent.putExtra("mBookFormat", item.type);
        intent.putExtra("mBookSize", item.book_size);
        startActivity(intent);
    }

    public void remove_book(final BookItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, default_alertDialog_theme);
        builder.setMessage("Remove \"" + item.file_name + "\" from the shelf?")
                .setPositiveButton(getString(R.string.code_sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDir(new File(get_book_data_path() + "/" + item.md5_k));
                        remove_config(item.md5_k);
                        book_list.remove(item);
                        save_book_list();
                        refresh_book_list();
                    }
                })
                .setNegativeButton(getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public String get_progress_str(BookItem item) {
        if (item.type == 0) {
            return get_percent_str_of(read_progress_start_int(item.md5_k), item.book_text_length);
        }
        return (read_progress_start_int(item.md5_k) + 1) + "/" + item.book_slice_count;
    }

    public static String get_percent_str_of(int progress, int total) {
        return round(progress * 100.0 / Math.max(total, 1), 1) + " %";
    }

    public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

        public class BookViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            TextView title;
            TextView info;

            BookViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.book_cover_imageview);
                title = itemView.findViewById(R.id.book_title_textview);
                info = itemView.findViewById(R.id.book_info_textview);
            }
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listviewitem_book, parent, false));
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position) {
            final BookItem item = book_list.get(position);
            int theme = txtReader.book_theme >= 0 && txtReader.book_theme < book_img_id.length ? txtReader.book_theme : 0;
            holder.cover.setImageResource(book_img_id[theme]);
            holder.title.setText(item.file_name);
            holder.info.setText(get_readable_size_str(item.book_size) + "  " + get_progress_str(item));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open_book(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    remove_book(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return book_list.size();
        }
    }
}
