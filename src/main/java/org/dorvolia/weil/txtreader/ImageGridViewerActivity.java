package org.dorvolia.weil.txtreader;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in written from its callers (PlainTextViewActivity's album button, request 10003): the
 * book's image album. It lists the images the EPUB chapters show, in chapter order, in a grid. A
 * tap returns RESULT_OK with the extra "chapter", the index of the chapter holding that image.
 */
public class ImageGridViewerActivity extends BaseActivity {
    TxtReader txtReader;
    /**
     * ImageObj.index holds the chapter (row of the book's _info file) the image appears in.
     */
    final ArrayList<ImageObj> imageList = new ArrayList<>();
    ImageAdapter adapter;
    int thumbnail_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtReader = (TxtReader) getApplicationContext();
        // Only one of these screens is kept open at a time, as in FontActivity.
        if (txtReader.fontActivity != null) {
            txtReader.fontActivity.finish();
        }
        txtReader.imageGridViewerActivity = ImageGridViewerActivity.this;

        setCustomTheme(true);
        setContentView(R.layout.activity_image_grid_viewer);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("mTitle"));
        } catch (Exception e) {
        }

        thumbnail_size = (int) convertDpToPixel(110, this);
        GridView gridView = findViewById(R.id.gridView);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("chapter", imageList.get(position).index);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Only EPUB books (format other than 0) have chapter files with images.
        final String mBookMd5 = getIntent().getStringExtra("mBookMd5");
        if (getIntent().getIntExtra("mBookFormat", 0) != 0 && mBookMd5 != null && mBookMd5.length() >= 8) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<ImageObj> list = load_image_list(mBookMd5);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageList.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Reads Book_Data/<md5>/<md5[0:8]>_info (rows split by "\t|||\t", field 3 the chapter file
     * relative to the book folder) and collects every existing file named by an img src or an
     * SVG image href. An image seen in an earlier chapter is not listed again.
     */
    public ArrayList<ImageObj> load_image_list(String mBookMd5) {
        ArrayList<ImageObj> list = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        String base_url = getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/";
        String[] info = fast_split(BytetoString(readFile_bg(base_url + mBookMd5.substring(0, 8) + "_info")), "\n");
        for (int chapter = 0; chapter < info.length; chapter++) {
            String[] row = fast_split(info[chapter], "\t|||\t");
            if (row.length < 4) continue;
            File chapter_file = new File(base_url + row[3]);
            byte[] bytes = readFile_bg(chapter_file.getAbsolutePath());
            if (bytes.length == 0) continue;
            try {
                Document document = Jsoup.parse(BytetoString_detect_encode(bytes, detectEncode(get_byte_102400(bytes))));
                // The HTML parser reads an SVG <image> as <img>, keeping its xlink:href.
                for (Element element : document.select("img, image")) {
                    String src = element.hasAttr("src") ? element.attr("src") : element.hasAttr("xlink:href") ? element.attr("xlink:href") : element.attr("href");
                    if (src.equals("")) continue;
                    // Links are relative to the chapter file and may be percent-encoded.
                    File image_file = new File(chapter_file.getParentFile(), Uri.decode(src)).getCanonicalFile();
                    if (image_file.isFile() && seen.add(image_file.getAbsolutePath())) {
                        list.add(new ImageObj(chapter, image_file.getName(), image_file.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(ImageGridViewerActivity.this);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbnail_size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }
            ImageObj imageObj = imageList.get(position);
            // Decoded at a reduced size: the largest power of two that keeps both sides at least
            // the cell size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageObj.sourceAbsPath, options);
            imageObj.width = options.outWidth;
            imageObj.height = options.outHeight;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= thumbnail_size && options.outHeight / (options.inSampleSize * 2) >= thumbnail_size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageObj.sourceAbsPath, options));
            return imageView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        txtReader.imageGridViewerActivity = null;
    }
}
