/*
 * Lists a catalogue of fonts to download, checksum, apply or delete, and copies in a font chosen
 * with the document picker. Parallel static arrays share one index per font, and
 * builtin_font_file_hashmap maps a file name back to it. A font counts as installed when its file
 * and a .md5 marker both exist in the font folder. A runnable on handler_progress polls the
 * downloads tracked in the application's downloadId map into each FontItem. On completion,
 * CustomFontBroadcastReceiver checks size and MD5 and renames the .part file into place. The
 * applied font is stored on TxtReader and saved with set_config_str.
 */
package org.dorvolia.weil.txtreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.l4digital.fastscroll.FastScroller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FontActivity extends BaseActivity {
    /**
     * Catalogue of built-in font file names. A font's position here is also its index in
     * builtin_font_file_md5, builtin_font_file_size, builtin_font_file_button_text and
     * font_preview_drawable_id, in the values of builtin_font_file_hashmap, and in fontItemList.
     * An entry must therefore be added, removed or moved at the same position in all of them. The
     * name is used unchanged as the file name in the font folder and as the font_face_name stored
     * when the font is applied.
     */
    public static final String[] builtin_font_file = { "cjkFonts_allseto_v1.11.ttf", "NaikaiFont-Regular.ttf",
            "XiaolaiMonoSC-Regular.ttf", "Yozai-Medium.ttf", "JasonHandwriting1-Medium.ttf",
            "JasonHandwriting2-Medium.ttf", "JasonHandwriting3-SemiBold.ttf", "JasonHandwriting4-Medium.ttf",
            "851tegakizatsu.ttf", "HappyZcool-2016.ttf", "PangMenZhengDao-Cu.ttf", "Slideqiuhong-Regular.ttf",
            "Bakudai-Medium.ttf", "Iansui0.93-Regular_2.ttf", "LXGWWenKaiMono-Regular.ttf", "I.MingCP-7.01.ttf",
            "HanaMinA.ttf", "edukai-4.0.ttf", "eduSong_Unicode.ttf", "MoeLI_v3.0_1080724.ttf",
            "GenSenRounded-H.ttc", "GenSenRounded-B.ttc", "GenSenRounded-M.ttc", "GenSenRounded-R.ttc",
            "GenSenRounded-L.ttc", "GenSenRounded-EL.ttc", "jf-openhuninn-1.1.ttf",
            "MaoKenTangYuan-beta0.12.ttf", "Alibaba-PuHuiTi-Medium.ttf", "GenSekiGothic-M.ttc",
            "ChironSansHKPro-Heavy.otf", "ChironSansHKPro-Bold.otf", "ChironSansHKPro-Medium.otf",
            "ChironSansHKPro-Regular.otf", "ChironSansHKPro-Light.otf", "ChironSansHKPro-ExtraLight.otf",
            "NotoSansTC-Black.otf", "NotoSansTC-Bold.otf", "NotoSansTC-Medium.otf", "NotoSansTC-Regular.otf",
            "NotoSansTC-Light.otf", "NotoSansTC-Thin.otf", "NotoSansSC-Black.otf", "NotoSansSC-Bold.otf",
            "NotoSansSC-Medium.otf", "NotoSansSC-Regular.otf", "NotoSansSC-Light.otf", "NotoSansSC-Thin.otf",
            "NotoSerifTC-Black.otf", "NotoSerifTC-Bold.otf", "NotoSerifTC-SemiBold.otf", "NotoSerifTC-Medium.otf",
            "NotoSerifTC-Regular.otf", "NotoSerifTC-Light.otf", "NotoSerifTC-ExtraLight.otf", "NotoSerifSC-Black.otf",
            "NotoSerifSC-Bold.otf", "NotoSerifSC-SemiBold.otf", "NotoSerifSC-Medium.otf", "NotoSerifSC-Regular.otf",
            "NotoSerifSC-Light.otf", "NotoSerifSC-ExtraLight.otf", "GlowSansTC-Normal-Heavy.otf",
            "GlowSansTC-Normal-ExtraBold.otf", "GlowSansTC-Normal-Bold.otf", "GlowSansTC-Normal-Medium.otf",
            "GlowSansTC-Normal-Book.otf", "GlowSansTC-Normal-Regular.otf", "GlowSansTC-Normal-Light.otf",
            "GlowSansTC-Normal-ExtraLight.otf", "GlowSansTC-Normal-Thin.otf", "GlowSansSC-Normal-Heavy.otf",
            "GlowSansSC-Normal-ExtraBold.otf", "GlowSansSC-Normal-Bold.otf", "GlowSansSC-Normal-Medium.otf",
            "GlowSansSC-Normal-Book.otf", "GlowSansSC-Normal-Regular.otf", "GlowSansSC-Normal-Light.otf",
            "GlowSansSC-Normal-ExtraLight.otf", "GlowSansSC-Normal-Thin.otf" };
    /**
     * Expected MD5 digest for each catalogue index, compared by MD5.checkMD5 against a finished
     * download. Once a file matches, the same string is written through StringtoByte as the
     * content of the name + ".md5" marker file. async_init_button only checks that the marker
     * exists and does not read its content.
     */
    public static final String[] builtin_font_file_md5 = { "eb2945a44553bbd8a55ac78c5f7fe6d7",
            "f60f1ec2a63242d84ebf0b4879c5b517", "9e4e704b5f5e0298aa8d3afa0764c8dc", "a98cca7797ad7fe4499f07968ca5f93a",
            "8f8f5374911fe52838be0685ea17dcac", "e313c1ba6f508f033584519af572b334", "793cabbba960cb65fe73bdfcf4d4b3de",
            "7f8ac1f57a0aae388f7ceb80e122e64b", "937758ba9042ae678c74e2dd4352890b", "0aceab97af2cd21dc57f76aceb1b1722",
            "e453aa97485eee98587dd74d5cf11dbc", "fbc68b5c7553cda142d16d4c61949999", "5a19dad0fa5eba3cfe0be01b58962d5f",
            "ea7725783e487da803b07fab2badb27f", "2cfea3e52d24f1737b31d6c4a8a34266", "e26d92283cc5fdc2162467e85decaffb",
            "b48893dc54714cb818c1b0c12da8c426", "426c1e9b69efc18eec36ecc4a23c3221", "4d089afa4b97f314daf4b761ce63a662",
            "69df8205904fb4d4a5892005913107bf", "16fa20e249d3c542236cf8196542d98e", "7dd86fee9387c38e15b4c7c6952c680d",
            "1ea35c36fe08a9bc3f86096259942e01", "67a29e0ec3b17ae5fc4d7f6e0dded74a", "9fd4f35bc14582bfcb5d244e768cd08b",
            "8271b6cb4216d1f5bc47962dade94405", "e9ac35c6bbbe38b480fcce7f72d26c9d", "0e9b4956dbde5c15afe62ad8a966f1af",
            "9c3c7ede7aa81c3758ee84b606921e8d", "4009b76154087b27c3dc4fc2b663c6b1", "9f781b9c38b067e4167f243bba95a7d4",
            "baf540db80cd52fc9fcf59da36389cd7", "ce495b2e3d1c3bbf2718640d98242bbb", "493814f0d361ebbdabe76b5f17d87a98",
            "40a7504546b3dc1637defaef73213376", "e2caa1a6a3c5ef27203767f94511bb99", "80ea41b950b6a39c5985f0ff268205a7",
            "503ece9832c8660172b2e9bf6d864028", "3cf084f9bb05158d53e7c239899aaccc", "d6b43f6600389d7442f317adfbbd9942",
            "ffdd19a3f9db8c71b26f926be3eed02a", "d5e0d7ee630e37c71782a98d82c9d5a6", "b7f4adfd7248ad6a9f9eeb97672d3465",
            "9c8cb849cb0041912ec77c9c59725a2a", "34d4f8ee5ad2748a4cf36d3d414b49af", "e3ae561f7b8052d9aa9f2b0b09c33ea1",
            "b0d7520585ad4d8ea979ebd3c0bc715c", "9c640accd722b4d742cec321ab2557fc", "7f4a2c80e6cba5b1b90012f63afc0dfe",
            "0ec9d7d62882338f3c757ae590a6809f", "802dabebff2f83b01f4780e71c749b35", "8730481a5d927c6df60bd702988891d6",
            "cca269e27d6edd98069dcb26c553ae2d", "03f860791a8f9d92deb5f25e8f61c535", "dcc0335baebe0da1024316c35539f224",
            "be8c2f0bb7535fe25beb4d1f4333aff5", "098a12baf26c9713e850e1158763532b", "faaa2c19a52038b8254bbd0fe9d72dca",
            "a8f758ae80f153246dada44881424f4c", "9c722c930ebf1e61e92053719ddbab64", "6808c576665c291d2584aa42f7139a22",
            "c7ae5af0ad47fb54a3d20805fa1d4d32", "775d1c6761719f343d10daa8caf74f53", "1cc297f9a825f57159f80b0c21f1af5c",
            "5dafa29636389de9a2d33967fc6f3cc1", "a75afc2d2f621efe5e3c5a7d4e54564a", "8f1b043b95d42501acea3c41c3d23e7e",
            "c07fd2871d73df03744edf3228e7a0fd", "e2fa33f157e47c0f05fb860eb11d75ba", "543e04f3f21181ef11bd9014823327be",
            "2d63e33367797b4c7f986fc57f8f9aa5", "756fbf80d633fcade642d5fab990ffe9", "9dc06d0d26c2f82ac0eb3243397e7539",
            "6c5442fd0cc28fa6bc386c1d07021ba6", "ae4085e51921fd0f1253310baa98c349", "3d232195493ec76d12b0d5255b628a65",
            "ce889449dc0fcedad2ae3ed64a1d0fa5", "8802b6f1f7aefb95f2afd7749dc09dae", "3a21790d0628db84287b5ec65bfd3770",
            "73f1dc6ad4eb2f9970ae446d201e0a8a" };
    /**
     * Exact expected length in bytes for each index. CustomFontBroadcastReceiver and Calculate_MD5
     * reject a file of any other length before hashing it. onBindViewHolder uses the value as the
     * progress bar maximum while DownloadManager still reports a negative total.
     */
    public static final int[] builtin_font_file_size = { 31337144, 25231780, 21851712, 12740136, 22253364, 21892788,
            15545048, 20737336, 28588168, 1669784, 11094836, 14923712, 16741752, 8187820, 15018184, 25361756,
            22761228, 15785556, 21260280, 5243908, 15916552, 15616444, 15469072, 15408480, 15249568, 14883148,
            7664060, 2881764, 9560068, 15518396, 14406644, 13489888, 13160608, 13169704, 13267376, 13290512, 6119096,
            5942628, 5788004, 5766468, 5733208, 5344484, 8950680, 8716392, 8508580, 8482020, 8434216, 7815988, 5877684,
            6078128, 5928996, 5890204, 5831692, 5756160, 5399976, 11261636, 11728184, 11408400, 11328132, 11214632,
            11048248, 10332896, 9094228, 9026372, 8995980, 9014556, 9024280, 8926856, 9145672, 9177632, 9232872,
            9241072, 9165648, 9148860, 9176176, 9186344, 9119372, 9339456, 9351744, 9426768 };
    /**
     * Row label for each index, shown as the item text by onBindViewHolder.
     */
    public static final String[] builtin_font_file_button_text = { "29.9 MB 简繁", "24.1 MB 简繁", "20.8 MB 简繁", "12.1 MB 简繁",
            "21.2 MB 简繁", "20.9 MB 简繁", "14.8 MB 繁", "19.8 MB 简繁", "27.3 MB 简繁", "1.6 MB 简", "10.6 MB 简", "14.2 MB 简",
            "16 MB 繁", "7.8 MB 繁", "14.3 MB 简繁", "24.2 MB 简繁", "21.7 MB 简繁", "15.1 MB 繁", "20.3 MB 繁", "5 MB 繁",
            "15.2 MB 简繁", "14.9 MB 简繁", "14.8 MB 简繁", "14.7 MB 简繁", "14.5 MB 简繁", "14.2 MB 简繁", "7.3 MB 繁", "2.7 MB 简",
            "9.1 MB 简繁", "14.8 MB 简繁", "13.7 MB 简繁", "12.9 MB 简繁", "12.6 MB 简繁", "12.6 MB 简繁", "12.7 MB 简繁",
            "12.7 MB 简繁", "5.8 MB 繁", "5.7 MB 繁", "5.5 MB 繁", "5.5 MB 繁", "5.5 MB 繁", "5.1 MB 繁", "8.5 MB 简", "8.3 MB 简",
            "8.1 MB 简", "8.1 MB 简", "8 MB 简", "7.5 MB 简", "5.6 MB 繁", "5.8 MB 繁", "5.7 MB 繁", "5.6 MB 繁", "5.6 MB 繁",
            "5.5 MB 繁", "5.1 MB 繁", "10.7 MB 简", "11.2 MB 简", "10.9 MB 简", "10.8 MB 简", "10.7 MB 简", "10.5 MB 简",
            "9.9 MB 简", "8.7 MB 繁", "8.6 MB 繁", "8.6 MB 繁", "8.6 MB 繁", "8.6 MB 繁", "8.5 MB 繁", "8.7 MB 繁", "8.8 MB 繁",
            "8.8 MB 繁", "8.8 MB 简", "8.7 MB 简", "8.7 MB 简", "8.8 MB 简", "8.8 MB 简", "8.7 MB 简", "8.9 MB 简", "8.9 MB 简",
            "9 MB 简" };
    /**
     * Reverse lookup from catalogue file name to index. The poll and the broadcast receiver only
     * know the file name stored in downloadId, so they use this to find the row. It is a raw Map,
     * so get returns Object and callers cast to Integer; a name that is not present gives null,
     * which the poll skips.
     */
    public static final Map builtin_font_file_hashmap = new HashMap();
    static {
        // Every key must equal builtin_font_file at its value. For example, "Yozai-Medium.ttf"
        // maps to 3 because builtin_font_file[3] is that name. A misspelled key makes lookups for
        // that font return null.
        builtin_font_file_hashmap.put("cjkFonts_allseto_v1.11.ttf", 0);
        builtin_font_file_hashmap.put("NaikaiFont-Regular.ttf", 1);
        builtin_font_file_hashmap.put("XiaolaiMonoSC-Regular.ttf", 2);
        builtin_font_file_hashmap.put("Yozai-Medium.ttf", 3);
        builtin_font_file_hashmap.put("JasonHandwriting1-Medium.ttf", 4);
        builtin_font_file_hashmap.put("JasonHandwriting2-Medium.ttf", 5);
        builtin_font_file_hashmap.put("JasonHandwriting3-SemiBold.ttf", 6);
        builtin_font_file_hashmap.put("JasonHandwriting4-Medium.ttf", 7);
        builtin_font_file_hashmap.put("851tegakizatsu.ttf", 8);
        builtin_font_file_hashmap.put("HappyZcool-2016.ttf", 9);
        builtin_font_file_hashmap.put("PangMenZhengDao-Cu.ttf", 10);
        builtin_font_file_hashmap.put("Slideqiuhong-Regular.ttf", 11);
        builtin_font_file_hashmap.put("Bakudai-Medium.ttf", 12);
        builtin_font_file_hashmap.put("Iansui0.93-Regular_2.ttf", 13);
        builtin_font_file_hashmap.put("LXGWWenKaiMono-Regular.ttf", 14);
        builtin_font_file_hashmap.put("I.MingCP-7.01.ttf", 15);
        builtin_font_file_hashmap.put("HanaMinA.ttf", 16);
        builtin_font_file_hashmap.put("edukai-4.0.ttf", 17);
        builtin_font_file_hashmap.put("eduSong_Unicode.ttf", 18);
        builtin_font_file_hashmap.put("MoeLI_v3.0_1080724.ttf", 19);
        builtin_font_file_hashmap.put("GenSenRounded-H.ttc", 20);
        builtin_font_file_hashmap.put("GenSenRounded-B.ttc", 21);
        builtin_font_file_hashmap.put("GenSenRounded-M.ttc", 22);
        builtin_font_file_hashmap.put("GenSenRounded-R.ttc", 23);
        builtin_font_file_hashmap.put("GenSenRounded-L.ttc", 24);
        builtin_font_file_hashmap.put("GenSenRounded-EL.ttc", 25);
        builtin_font_file_hashmap.put("jf-openhuninn-1.1.ttf", 26);
        builtin_font_file_hashmap.put("MaoKenTangYuan-beta0.12.ttf", 27);
        builtin_font_file_hashmap.put("Alibaba-PuHuiTi-Medium.ttf", 28);
        builtin_font_file_hashmap.put("GenSekiGothic-M.ttc", 29);
        builtin_font_file_hashmap.put("ChironSansHKPro-Heavy.otf", 30);
        builtin_font_file_hashmap.put("ChironSansHKPro-Bold.otf", 31);
        builtin_font_file_hashmap.put("ChironSansHKPro-Medium.otf", 32);
        builtin_font_file_hashmap.put("ChironSansHKPro-Regular.otf", 33);
        builtin_font_file_hashmap.put("ChironSansHKPro-Light.otf", 34);
        builtin_font_file_hashmap.put("ChironSansHKPro-ExtraLight.otf", 35);
        builtin_font_file_hashmap.put("NotoSansTC-Black.otf", 36);
        builtin_font_file_hashmap.put("NotoSansTC-Bold.otf", 37);
        builtin_font_file_hashmap.put("NotoSansTC-Medium.otf", 38);
        builtin_font_file_hashmap.put("NotoSansTC-Regular.otf", 39);
        builtin_font_file_hashmap.put("NotoSansTC-Light.otf", 40);
        builtin_font_file_hashmap.put("NotoSansTC-Thin.otf", 41);
        builtin_font_file_hashmap.put("NotoSansSC-Black.otf", 42);
        builtin_font_file_hashmap.put("NotoSansSC-Bold.otf", 43);
        builtin_font_file_hashmap.put("NotoSansSC-Medium.otf", 44);
        builtin_font_file_hashmap.put("NotoSansSC-Regular.otf", 45);
        builtin_font_file_hashmap.put("NotoSansSC-Light.otf", 46);
        builtin_font_file_hashmap.put("NotoSansSC-Thin.otf", 47);
        builtin_font_file_hashmap.put("NotoSerifTC-Black.otf", 48);
        builtin_font_file_hashmap.put("NotoSerifTC-Bold.otf", 49);
        builtin_font_file_hashmap.put("NotoSerifTC-SemiBold.otf", 50);
        builtin_font_file_hashmap.put("NotoSerifTC-Medium.otf", 51);
        builtin_font_file_hashmap.put("NotoSerifTC-Regular.otf", 52);
        builtin_font_file_hashmap.put("NotoSerifTC-Light.otf", 53);
        builtin_font_file_hashmap.put("NotoSerifTC-ExtraLight.otf", 54);
        builtin_font_file_hashmap.put("NotoSerifSC-Black.otf", 55);
        builtin_font_file_hashmap.put("NotoSerifSC-Bold.otf", 56);
        builtin_font_file_hashmap.put("NotoSerifSC-SemiBold.otf", 57);
        builtin_font_file_hashmap.put("NotoSerifSC-Medium.otf", 58);
        builtin_font_file_hashmap.put("NotoSerifSC-Regular.otf", 59);
        builtin_font_file_hashmap.put("NotoSerifSC-Light.otf", 60);
        builtin_font_file_hashmap.put("NotoSerifSC-ExtraLight.otf", 61);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Heavy.otf", 62);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-ExtraBold.otf", 63);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Bold.otf", 64);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Medium.otf", 65);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Book.otf", 66);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Regular.otf", 67);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Light.otf", 68);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-ExtraLight.otf", 69);
        builtin_font_file_hashmap.put("GlowSansTC-Normal-Thin.otf", 70);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Heavy.otf", 71);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-ExtraBold.otf", 72);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Bold.otf", 73);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Medium.otf", 74);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Book.otf", 75);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Regular.otf", 76);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Light.otf", 77);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-ExtraLight.otf", 78);
        builtin_font_file_hashmap.put("GlowSansSC-Normal-Thin.otf", 79);
    }
    /**
     * Preview image for each catalogue index, picked in onBindViewHolder through
     * FontItem.builtin_index.
     */
    public static final int[] font_preview_drawable_id = { R.drawable.font_preview_01, R.drawable.font_preview_02,
            R.drawable.font_preview_03, R.drawable.font_preview_04, R.drawable.font_preview_05, R.drawable.font_preview_06,
            R.drawable.font_preview_07, R.drawable.font_preview_08, R.drawable.font_preview_09, R.drawable.font_preview_10,
            R.drawable.font_preview_11, R.drawable.font_preview_12, R.drawable.font_preview_13, R.drawable.font_preview_14,
            R.drawable.font_preview_15, R.drawable.font_preview_16, R.drawable.font_preview_17, R.drawable.font_preview_18,
            R.drawable.font_preview_19, R.drawable.font_preview_20, R.drawable.font_preview_21, R.drawable.font_preview_22,
            R.drawable.font_preview_23, R.drawable.font_preview_24, R.drawable.font_preview_25, R.drawable.font_preview_26,
            R.drawable.font_preview_27, R.drawable.font_preview_28, R.drawable.font_preview_29, R.drawable.font_preview_30,
            R.drawable.font_preview_31, R.drawable.font_preview_32, R.drawable.font_preview_33, R.drawable.font_preview_34,
            R.drawable.font_preview_35, R.drawable.font_preview_36, R.drawable.font_preview_37, R.drawable.font_preview_38,
            R.drawable.font_preview_39, R.drawable.font_preview_40, R.drawable.font_preview_41, R.drawable.font_preview_42,
            R.drawable.font_preview_43, R.drawable.font_preview_44, R.drawable.font_preview_45, R.drawable.font_preview_46,
            R.drawable.font_preview_47, R.drawable.font_preview_48, R.drawable.font_preview_49, R.drawable.font_preview_50,
            R.drawable.font_preview_51, R.drawable.font_preview_52, R.drawable.font_preview_53, R.drawable.font_preview_54,
            R.drawable.font_preview_55, R.drawable.font_preview_56, R.drawable.font_preview_57, R.drawable.font_preview_58,
            R.drawable.font_preview_59, R.drawable.font_preview_60, R.drawable.font_preview_61, R.drawable.font_preview_62,
            R.drawable.font_preview_63, R.drawable.font_preview_64, R.drawable.font_preview_65, R.drawable.font_preview_66,
            R.drawable.font_preview_67, R.drawable.font_preview_68, R.drawable.font_preview_69, R.drawable.font_preview_70,
            R.drawable.font_preview_71, R.drawable.font_preview_72, R.drawable.font_preview_73, R.drawable.font_preview_74,
            R.drawable.font_preview_75, R.drawable.font_preview_76, R.drawable.font_preview_77, R.drawable.font_preview_78,
            R.drawable.font_preview_79, R.drawable.font_preview_80 };
    private List imageViews = new ArrayList();
    private List buttons = new ArrayList();
    private List progressBars = new ArrayList();
    /**
     * Holds one FontItem per catalogue index, filled by CreateTableAsyncTask on a background
     * thread, so a row's position equals its index into the static arrays. It is empty until that
     * task runs, which is why lookups check the size first. The adapter holds this same list
     * object.
     */
    private List fontItemList = new ArrayList();
    /**
     * Null until CreateTableAsyncTask.doInBackground creates it. onResume and the notify calls
     * throughout test for null, so they do nothing before the list exists.
     */
    private ListAdapter adapter;
    /**
     * Preview matrix, built on the first bind of a row and reused for every later preview.
     */
    private Matrix default_matrix;
    /**
     * Position of the most recently bound row whose FontItem is current, or -1 before any such row
     * has bound. download_apply_font_button clears that item's current flag when another font is
     * applied, and refresh_font_textView redraws that row.
     */
    private int checked_item = -1;
    /**
     * The application object cast to TxtReader. It holds font_face, font_face_name and the
     * downloadId map that the rest of the app shares.
     */
    public TxtReader txtReader;

    private final int interval_progress = 1000;            //每秒更新進度條
    /**
     * Created without a Looper argument on the thread that constructs the activity, the main
     * thread, so runnable runs there.
     */
    private final Handler handler_progress = new Handler();
    /**
     * Progress poll for every tracked download. onResume starts it after 100 ms, and
     * download_apply_font_button starts it after interval_progress. Each run reschedules itself
     * while downloadId is not empty; onStop and onDestroy remove it. For each id it finds the
     * catalogue index, queries DownloadManager and copies bytes, status and reason into the
     * FontItem. It then reports failures, drops finished or vanished ids and redraws the row.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The poll already runs on the main thread, so runOnUiThread executes this block at
            // once. The size check after it therefore sees ids removed inside the loop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    txtReader = (TxtReader) getApplicationContext();
                    DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    @SuppressWarnings("unchecked")
                    Set<Long> ids = txtReader.downloadId.keySet();// ID 集合
                    // 迴圈中會從 downloadId 移除項目，故走訪複本
                    for (long id : new ArrayList<Long>(ids)) {
                        String filename = (String) txtReader.downloadId.get(id);

                        // 有波及到的 index
                        Integer index = (Integer) builtin_font_file_hashmap.get(filename);

                        System.out.println(id + " : " + filename + " / " + "index=" + index);

                        // A file name outside the catalogue has no row; its id is skipped and
                        // stays in downloadId.
                        if (index == null) continue;
                        // Before CreateTableAsyncTask has filled the list there is no row to
                        // update. The id stays tracked and is retried on the next tick.
                        if (fontItemList.size() <= index.intValue()) continue;

                        // 查詢任務
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        Cursor cursor = downloadmanager.query(query);
                        // A download cancelled or removed from the system list has no row left.
                        // It stops being tracked, so the font can be downloaded again.
                        boolean has_row = cursor.moveToFirst();
                        if (!has_row) txtReader.downloadId.remove(id);

                        // With no row or no columns there is nothing to read. The row is only
                        // redrawn; an id with a row stays tracked.
                        if (!has_row || cursor.getColumnCount() == 0) {
                            cursor.close();
                            if (adapter != null) adapter.notifyItemChanged(index.intValue());
                            continue;
                        }

                        // These literal names equal
                        // DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES,
                        // COLUMN_STATUS and COLUMN_REASON. The total is -1 until the size is
                        // known, a case onBindViewHolder covers with builtin_font_file_size.
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex("total_size"));
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        int reason = cursor.getInt(cursor.getColumnIndex("reason"));

                        // The update below replaces the whole ProgressStatus, so failed and
                        // running start out false on every tick. Only the STATUS_RUNNING branch
                        // sets running back to true; pending, paused or successful leave it false.
                        System.out.println(id + " : " + filename + " / " + "status=" + status
                               + " / " + "reason=" + reason);

                        // 更新進度
                        if (fontItemList.get(index.intValue()) != null) {
                            ((FontItem)fontItemList.get(index.intValue())).progressStatus = new FontItem.ProgressStatus(bytes_downloaded, bytes_total, status, reason);
                            System.out.println(id + " : " + filename + " / " + "downloaded=" + bytes_downloaded + " / " + "total=" + bytes_total);
                        }

                        // A failed download is reported by reason and dropped from downloadId, so
                        // it is no longer polled. Its stored status stays STATUS_FAILED, so
                        // onBindViewHolder shows the retry icon and a tap starts a fresh download.
                        if (status == DownloadManager.STATUS_FAILED) {
                            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                toast_long("空間不足，無法下載字體！");
                            } else if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                                toast_long("網路錯誤，無法下載字體！");
                            } else {
                                toast_long("下載字體失敗！");
                            }

                            // 從下載佇列中移除
                            txtReader.downloadId.remove(id);
                        } else if (status == DownloadManager.STATUS_RUNNING) {
                            // 標記成下載中
                            if (fontItemList.get(index.intValue()) != null) {
                                ((FontItem)fontItemList.get(index.intValue())).progressStatus.setRunning(true);
                            }
                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // 下載完成且已校驗，自動刪除
                            if (fontItemList.get(index.intValue()) != null) {
                                // A successful download is removed only once succ is true, meaning
                                // its file has been verified. Until then the id stays tracked and
                                // the poll keeps querying it.
                                if (((FontItem)fontItemList.get(index.intValue())).succ == true) {
                                    // 會從通知中心列表刪除，並從 downloadId 中刪除
                                    downloadmanager.remove(id);
                                    txtReader.downloadId.remove(id);
                                }
                            }
                        }

                        cursor.close();


                        // 刷新畫面
                        if (adapter != null) adapter.notifyItemChanged(index.intValue());
                    }
                }
            });

            // The poll stops once nothing is tracked and starts again only from onResume or a new
            // download.
            if (txtReader.downloadId.size() != 0) {
                handler_progress.postDelayed(this, interval_progress);
            }
        }
    };

    /**
     * Receiver for DownloadManager.ACTION_DOWNLOAD_COMPLETE, registered in onResume and
     * unregistered in onStop, so completions that arrive while the screen is stopped are not
     * handled here. updateUI is true, so it also sets the row's succ flag and redraws it.
     */
    public CustomFontBroadcastReceiver downloadComplete = new CustomFontBroadcastReceiver(this, true);

    /**
     * Returns what File.renameTo returns, or false if it throws.
     */
    public static boolean rename_file(File file1, File file2)  {
        try {
            return file1.renameTo(file2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists the folder once and maps each regular file's name to its absolute path.
     * async_init_button can then test every catalogue name with containsKey instead of one
     * file-system call per font. A null, missing or non-directory folder, or a null listing, gives
     * an empty map; subdirectories are left out.
     */
    public HashMap list_all_font_file(File font_folder) {
        //從檔案系統快速取得已存在的字體檔案 檔名
        HashMap font_file_hashmap = new HashMap();
        File[] files;
        if (font_folder != null && font_folder.exists() && font_folder.isDirectory()) {
            files = font_folder.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        font_file_hashmap.put(file.getName(), file.getAbsolutePath());
                    }
                }
            }
        }

        return font_file_hashmap;
    }

    /**
     * Rebuilds each FontItem's succ and current flags from the font folder on task.executor,
     * posting view work through task.handler. It posts the status label first, then a redraw of
     * each catalogue row. Files that exist without a .md5 marker go to Calculate_MD5, which sets
     * succ later. current is only ever set to true here, when the file name equals
     * txtReader.font_face_name.
     */
    public void async_init_button() {
        //非同步 初始化按鈕

        BackgroundTask task = new BackgroundTask();

        task.executor.execute(new Runnable() {
            @Override
            public void run() {
                task.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 更新上面的字型狀態說明
                        refresh_font_textView();
                    }
                });

                txtReader = (TxtReader) getApplicationContext();
                // Same folder path as everywhere else in the class: the app's external files
                // directory plus /font/.
                File font_folder = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/");
                HashMap font_file_hashmap = list_all_font_file(font_folder);

                //檢查字體檔案是否存在/正確
                for (Object entry : builtin_font_file_hashmap.keySet()) {
                    // HashMap key order is unspecified, so rows are checked and redrawn in no
                    // fixed order.
                    Integer index = (Integer)builtin_font_file_hashmap.get(entry);

                    if (index == null) continue;
                    if (fontItemList.size() <= index) continue;
                    if (fontItemList.get(index) == null) continue;

                    // Three names are tested per font: the finished file, the name + ".part"
                    // download and the name + ".md5" marker.
                    boolean font_exist = font_file_hashmap.containsKey(builtin_font_file[index]);
                    boolean font_exist_part = font_file_hashmap.containsKey(builtin_font_file[index] + ".part");
                    boolean font_exist_md5 = font_file_hashmap.containsKey(builtin_font_file[index] + ".md5");

                    // A file with its marker means installed. A file or .part without a marker
                    // means an MD5 check is queued. Anything else, including a marker alone or a
                    // .part with a marker, means not installed. For example, only "X.ttf.part"
                    // present leads to an MD5 check of that .part.
                    if (font_exist && font_exist_md5) {
                        //已下載
                        ((FontItem)fontItemList.get(index)).setSucc(true);
                    } else if ((font_exist || font_exist_part) && (!font_exist_md5)) {
                        //未知MD5，計算md5 耗時較久，丟到後面的佇列執行
                        task.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Calculate_MD5 runs the check as an AsyncTask and updates this
                                // row in its onPostExecute.
                                Calculate_MD5 calculate_md5 = new Calculate_MD5(FontActivity.this, index);
                                calculate_md5.execute();
                            }
                        });
                    } else {
                        ((FontItem)fontItemList.get(index)).setSucc(false);
                    }

                    // 檢查是否已是目前字型
                    if (builtin_font_file[index].equals(txtReader.font_face_name)) {
                        ((FontItem) fontItemList.get(index)).setCurrent(true);
                    }

                    // 刷新畫面
                    task.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) adapter.notifyItemChanged(index.intValue());
                        }
                    });
                }
            }
        });
    }

    /**
     * Finishes any open imageGridViewerActivity and registers this activity on
     * txtReader.fontActivity until onDestroy. It then applies the theme, sets up the list and
     * scroller, and starts CreateTableAsyncTask. The adapter is attached only when that task
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtReader = (TxtReader) getApplicationContext();

        //如果有實例，關閉
        if (txtReader.imageGridViewerActivity != null) {
            txtReader.imageGridViewerActivity.finish();
        }
        txtReader.fontActivity = FontActivity.this;

        //根據資料標上顏色
        setCustomTheme(true);
        setContentView(R.layout.activity_font);

        //取得ActionBar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception exception) {
        }

        RecyclerView list_view = findViewById(R.id.listview_font);
        list_view.setLayoutManager(new LinearLayoutManager(this));

        // 快速捲動
        FastScroller fastScroller = (FastScroller)findViewById(R.id.fastscroll_view);
        fastScroller.attachRecyclerView(list_view);
        fastScroller.setBubbleVisible(false, false);

        // Turning off change animations stops the once-a-second notifyItemChanged calls from
        // cross-fading the row. The cast fails when the list has no SimpleItemAnimator, and the
        // catch absorbs that.
        try {
            ((SimpleItemAnimator) list_view.getItemAnimator()).setSupportsChangeAnimations(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CreateTableAsyncTask createTableAsyncTask = new CreateTableAsyncTask();
        createTableAsyncTask.execute();
    }

    /**
     * Stops the poll and the completion receiver together. unregisterReceiver throws
     * IllegalArgumentException when the receiver is not registered, which the catch absorbs.
     */
    @Override
    protected void onStop() {
        super.onStop();

        handler_progress.removeCallbacks(runnable);

        try {
            unregisterReceiver(downloadComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The poll is removed here as well as in onStop. Then the application's reference set in
        // onCreate is cleared.
        handler_progress.removeCallbacks(runnable);

        //釋空實例
        txtReader.fontActivity = null;
    }

    /**
     * Registers the completion receiver and restarts the poll each time the screen comes to the
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The overload that takes flags exists from API 26. The completion broadcast comes from
        // the system download provider, another process, so the receiver is registered as exported
        // to receive it.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // If the table task has not finished, adapter is null and that task runs async_init_button
        // itself. Otherwise this rescans the folder to pick up files changed while the screen was
        // stopped.
        if (adapter != null) {
            async_init_button();
        }

        //刷新下載進度
        handler_progress.removeCallbacks(runnable);
        // Removing the callback first keeps a single pending poll; the first run comes after 100
        // ms.
        handler_progress.postDelayed(runnable, 100);
    }

    /**
     * Returns true for a non-empty name that is not in builtin_font_file, such as a copied
     * "MyFont.ttf"; a catalogue name such as "NotoSansTC-Bold.otf" gives false. The "Default" test
     * is made on txtReader.font_face_name, and every caller here passes that same field.
     * reset_font and set_font_class delete the current file only when this is true.
     */
    public static boolean isCustomFont(TxtReader txtReader, String font_face_name) {
        boolean is_builtin_font = false;

        String text = font_face_name;

        if ("Default".equals(txtReader.font_face_name) || text.equals("")) {
            return false;
        } else {
            for (int i = 0; i < builtin_font_file.length; i ++) {
                if (text.equals(builtin_font_file[i])) {
                    is_builtin_font = true;
                }
            }
        }

        return (! is_builtin_font);
    }

    /**
     * Writes the label plus the current font name into font_face_textView. A catalogue font gets
     * its 1-based position, so "Yozai-Medium.ttf" at index 3 shows "(4)Yozai-Medium.ttf". Any
     * other name gets the custom-font string in brackets, and "" or "Default" gets the bare name.
     * Except after that early return, it then redraws the row at checked_item.
     */
    public void refresh_font_textView() {
        int index = 0;
        TextView fontfamily_textView = this.findViewById(R.id.font_face_textView);
        if (fontfamily_textView != null) {
            String text = txtReader.font_face_name;
            if (text.equals("") || text.equals("Default")) {
                fontfamily_textView.setText(this.getString(R.string.activity_plain_text_view_font_family_label) + txtReader.font_face_name);
                return;
            } else {
                // index stays 0 when no catalogue name matches, which selects the custom branch.
                // Storing i + 1 keeps a match at position 0 distinct from no match.
                for (int i = 0; i < builtin_font_file.length; i ++) {
                    if (text.equals(builtin_font_file[i])) {
                        index = i + 1;
                    }
                }

                if (index > 0 || txtReader.font_face_name.equals("") || txtReader.font_face_name.equals("Default")) {
                    fontfamily_textView.setText(this.getString(R.string.activity_plain_text_view_font_family_label) + "(" + index + ")" + txtReader.font_face_name);
                } else {
                    fontfamily_textView.setText(this.getString(R.string.activity_plain_text_view_font_family_label) + "(" + this.getString(R.string.code_selecting_color_button_custom) + ")" + txtReader.font_face_name);
                }
            }
        }

        // 刷新畫面
        if (adapter != null) {
            if (checked_item >= 0 && checked_item < fontItemList.size())
            adapter.notifyItemChanged(checked_item);
        }
    }

    /**
     * Reads the row position stored as the view's tag by onBindViewHolder; the tag must be an
     * Integer. A negative tag gives null, and callers then do nothing.
     */
    public Integer getIndexFromTagIndex(View view) {
        Integer index = (Integer)view.getTag();
        if (index.intValue() >= 0) {
            return index;
        } else {
            return null;
        }
    }

    /**
     * Deletes a downloaded catalogue font and its .md5 marker and turns the tapped button back
     * into a download button. The FontItem is reset to not installed with a fresh ProgressStatus,
     * and a .part file is left in place. If the deleted font was applied, reset_font(false)
     * switches to Default without closing the screen.
     */
    public void delete_font(View view) {
        Integer index = getIndexFromTagIndex(view);
        if (index != null) {
            if (builtin_font_file.length > index.intValue()) {
                String filepath = getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index.intValue()];
                String md5_filepath = getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index.intValue()] + ".md5";

                File file = new File(filepath);
                File file_md5 = new File(md5_filepath);
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (file_md5.exists()) {
                    try {
                        file_md5.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Toast: 已刪除
                toast_short(this.getString(R.string.code_toast_deleted_font) + "\n" + builtin_font_file[index.intValue()]);
                // The view is the row's ImageButton, the only view delete_font_onclick is set on,
                // so the cast holds.
                ImageButton button = (ImageButton) view;
                button.setContentDescription(getString(R.string.activity_plain_text_view_font_family_download));
                button.setImageResource(R.drawable.outline_file_download_24);
                // Rewiring the listener right away means a second tap downloads instead of
                // deleting, even before the row is rebound.
                button.setOnClickListener(button_download_apply_onclick);

                // 恢復下載鈕
                if (fontItemList.size() > index.intValue()) {
                    ((FontItem)fontItemList.get(index.intValue())).setSucc(false);
                    ((FontItem)fontItemList.get(index.intValue())).setCurrent(false);
                    ((FontItem)fontItemList.get(index.intValue())).progressStatus = new FontItem.ProgressStatus();
                }

                // This check runs after the files are gone. reset_font deletes only a custom font
                // file, so for a catalogue name it just clears the current flags and saves
                // Default.
                if (txtReader.font_face_name.equals(builtin_font_file[index.intValue()])) {
                    reset_font(false);
                }

                // 刷新畫面
                if (adapter != null) {
                    adapter.notifyItemChanged(index.intValue());
                }
            }
        }
    }

    View.OnClickListener button_download_apply_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            download_apply_font_button(view);
        }
    };
    View.OnClickListener delete_font_onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            delete_font(view);
        }
    };

    /**
     * If both the file and its .md5 marker exist at the view's tag index, the font is applied:
     * path and name are saved, the previous current row is cleared, the label refreshed and the
     * screen closed, returning true. Otherwise a download is started and false is returned, which
     * leaves the row's checkbox unchecked. A name already queued in downloadId is not queued
     * twice.
     */
    public boolean download_apply_font_button(View view) {
        Integer index = getIndexFromTagIndex(view);
        boolean download_succ = false;
        if (index != null) {
            String filepath = getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index.intValue()];
            String md5_filepath = getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index.intValue()] + ".md5";

            File file = new File(filepath);
            File file_md5 = new File(md5_filepath);
            // This is the same installed test as in async_init_button: a file without its marker
            // counts as not downloaded.
            if (file.exists() && file_md5.exists()) {
                txtReader.font_face = file.getAbsolutePath();
                txtReader.font_face_name = file.getName();
                set_config_str(file.getAbsolutePath(), "font_face");
                set_config_str(txtReader.font_face_name, "font_face_name");

                //  設定(取消)前一個checkbox
                if (index.intValue() != checked_item) {
                    // Only the previously current item is cleared; the new item's flag is not set
                    // here, and the screen closes right after.
                    if (checked_item >= 0 && checked_item < fontItemList.size()) {
                        ((FontItem)fontItemList.get(checked_item)).setCurrent(false);
                    }
                }

                refresh_font_textView();

                setResultAndFinish(true);

                return true;
            } else {
                //do download
                ImageButton button = (ImageButton) view;
                // The button shows the downloading icon before the duplicate check below, so a tap
                // on an already queued font shows it too.
                button.setContentDescription(getString(R.string.code_downloading));
                button.setImageResource(R.drawable.outline_downloading_24);
                // Queued downloads are matched by file name against the values of downloadId. A
                // match shows a toast and starts nothing.
                for (Object value : txtReader.downloadId.values()) {
                    String queued_file = (String)value;
                    if (queued_file.equals(builtin_font_file[index.intValue()])) {
                        toast_short(this.getString(R.string.code_in_download_list));
                        return false;
                    }
                }

                //清除已存在但壞掉的字型檔案
                if (file.exists()) {
                    // A file present without its marker is not treated as installed, so it is
                    // removed before downloading again. Any .part file is not touched here.
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The poll is restarted so that progress for the new download appears within
                // interval_progress.
                handler_progress.removeCallbacks(runnable);
                handler_progress.postDelayed(runnable, interval_progress);

                // Clearing failed ends the warning state. Setting running makes the delete-unused
                // menu action skip this entry until the poll replaces the ProgressStatus.
                if (! (fontItemList == null || index.intValue() >= fontItemList.size())) {
                    ((FontItem)fontItemList.get(index.intValue())).progressStatus.setFailed(false);
                    ((FontItem)fontItemList.get(index.intValue())).progressStatus.setRunning(true);
                }

                // DownloadService starts the download for this catalogue index.
                startService(DownloadService.getDownloadService(FontActivity.this, index));
            }
        }

        return download_succ;
    }

    /**
     * Always sets RESULT_OK with a requestCode extra of 10004. The screen closes only when finish
     * is true, so reset_font(false) and delete_font keep it open.
     */
    public void setResultAndFinish(boolean finish) {
        final Intent data = new Intent();
        data.putExtra("requestCode", 10004);
        setResult(RESULT_OK, data);

        // 關閉自身
        if (finish) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.font_settings, menu);
        return true;
    }

    public void show_font_name(View view) {
        String text_content = this.getString(R.string.code_current_font_name_new_line) + txtReader.font_face_name;
        toast_long(text_content);
    }

    /**
     * The view-click form of reset_font, which also closes the screen.
     */
    public void reset_font(View view) {
        reset_font(true);
    }

    /**
     * Returns to the default font. The current font file is deleted only when isCustomFont says it
     * is a custom copy, so a downloaded catalogue font stays on disk. Every row's current flag is
     * cleared, and font_face becomes "" and font_face_name "Default", both in memory and in the
     * saved config. The label is refreshed before the optional finish.
     */
    public void reset_font(boolean setResultAndFinish) {
        File font_file = new File(Uri.parse(txtReader.font_face).getPath());
        if (font_file.exists()) {
            //是自訂字型才刪除
            try {
                if (isCustomFont(txtReader, txtReader.font_face_name)) {
                    font_file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < fontItemList.size(); i ++) {
            ((FontItem)fontItemList.get(i)).setCurrent(false);
        }

        //重置字型
        txtReader.font_face = "";
        txtReader.font_face_name = "Default";
        set_config_str("", "font_face");
        set_config_str("Default", "font_face_name");

        refresh_font_textView();

        setResultAndFinish(setResultAndFinish);
    }

    /**
     * Handles up, pick a custom font, reset, and delete unused fonts; every case then falls
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_font_setting_custom_font) {
            onClick_button_setting_font();
        } else if (id == R.id.menu_font_setting_reset_font) {
            reset_font(true);
        } else if (id == R.id.menu_font_setting_del_unused_font) {
            //刪除未使用的內建字型檔案
            txtReader = (TxtReader) getApplicationContext();
            // Runs over every catalogue index. It keeps the applied font and, once the list
            // exists, any entry whose running flag is set; every other font file and marker is
            // deleted and its row reset. For example, with index 5 applied and index 9
            // downloading, all other indexes lose their files. .part files and custom fonts are
            // not touched.
            for (int i = 0; i < builtin_font_file.length; i ++) {
                if (adapter != null && fontItemList != null && fontItemList.size() > i
                        && ((FontItem)fontItemList.get(i)).progressStatus.running) {
                    System.out.println("index=" + i + " 正在下載，跳過");
                } else if (! txtReader.font_face_name.equals(builtin_font_file[i])) {
                    File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[i]);
                    File file_md5 = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[i] + ".md5");
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (file_md5.exists()) {
                        try {
                            file_md5.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 恢復下載鈕
                    if (adapter != null && fontItemList.size() > i) {
                        ((FontItem)fontItemList.get(i)).setSucc(false);
                        ((FontItem)fontItemList.get(i)).setCurrent(false);
                        ((FontItem)fontItemList.get(i)).progressStatus = new FontItem.ProgressStatus();
                        // Each reset row is redrawn. The toast below is shown whether or not
                        // anything was deleted.
                        adapter.notifyItemChanged(i);
                    }
                }
            }
            toast_short(getString(R.string.code_deleted_all_unused_font_file));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The theme is applied again whenever the activity returns from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setCustomTheme(true);
    }

    public void onClick_button_setting_font() {
        //選擇字型
        //OK: ttf otf woff
        final String[] mimeTypes = {
            "application/x-font-ttf",
            "application/x-font-otf",
            "application/x-font-woff",
            "font/otf",
            "font/ttf",
            "font/woff",
            "application/octet-stream",
            "font/*",
        };

        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        List<ResolveInfo> mApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (mApps.size() > 0) {
            Intent photoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            photoIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoIntent.setType("*/*");

            Intent chooser = Intent.createChooser(photoIntent, "選擇字型檔案 TTF/OTF/WOFF");

            txtReader.plainTextViewActivityWaitForResult = true;

            startCustomFontActivityResult.launch(chooser);

        } else {
            //android 9 or older cannot use This feature
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //android 10
                try {
                    Intent photoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    photoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    photoIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    photoIntent.setType("*/*");

                    Intent chooser = Intent.createChooser(photoIntent, "選擇字型檔案 TTF/OTF/WOFF");

                    txtReader.plainTextViewActivityWaitForResult = true;
                    startCustomFontActivityResult.launch(chooser);

                } catch (Exception exc) {
                    exc.printStackTrace();
                    toast_long("無法啟動 Storage Access Framework.");
                }
            } else {
                toast_long("無法啟動 Storage Access Framework.");
            }

        }
    }

    /**
     * Registered as a field so that the launcher exists before the activity starts, as
     * registerForActivityResult requires. On RESULT_OK with a URI it accepts .ttf, .ttc, .otf,
     * .woff or .woff2 names in any case. It then keeps persistable access and copies the file into
     * the font folder under its display name with set_font_class. Other outcomes show a toast; a
     * cancelled pick does nothing.
     */
    ActivityResultLauncher startCustomFontActivityResult = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getData() != null) {
                        DocumentFile documentFile = get_sub_level_file(data.getData());
                        if (documentFile != null) {
                            try {
                                // A URI that resolves to a missing document or a non-file falls
                                // through without any message.
                                if (documentFile.isFile() && documentFile.exists()) {
                                    //檢查檔案類型必須是font
                                    String filename = documentFile.getName().toLowerCase();
                                    // The lower-cased display name decides the type, so
                                    // "MyFont.TTF" is accepted. takePersistableUriPermission
                                    // throws SecurityException when no matching persistable grant
                                    // exists, and the outer catch turns that into the read-failure
                                    // toast.
                                    if (filename.endsWith(".ttf") || filename.endsWith(".ttc") || filename.endsWith(".otf") || filename.endsWith(".woff") || filename.endsWith(".woff2")){
                                        //持續使用 URI
                                        getContentResolver().takePersistableUriPermission(
                                                    data.getData(),
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        );

                                        //複製字型檔案
                                        InputStream inputStream;
                                        try {

                                            inputStream = getContentResolver().openInputStream(data.getData());

                                            File destination = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + documentFile.getName());

                                            // The open stream is handed to the task, which reads
                                            // it on its background thread.
                                            set_font_class set_font_class = new set_font_class(inputStream);
                                            set_font_class.execute(destination);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            toast_short("無法讀取檔案！");
                                        }
                                    } else {
                                        toast_short("僅支援 TTF/OTF/WOFF 檔案！");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                toast_short("無法讀取檔案！");
                            }
                        } else {
                            toast_short("無法讀取檔案！");
                        }
                    } else {
                        toast_short("無法讀取檔案！");
                    }
                }
            }
        });

    /**
     * Copies the picked font into the font folder on a background thread behind a spinner that
     * cannot be cancelled. When the copy succeeds it makes that copy the current font and closes the
     * screen.
     */
    public class set_font_class extends AsyncTask<File, Integer, String> {
        AlertDialog alertDialog = new AlertDialog.Builder(FontActivity.this, default_alertDialog_theme).create();

        InputStream inputStream;
        /**
         * Spinner that cannot be cancelled, shown for the whole copy and dismissed in
         * onPostExecute.
         */
        ProgressDialog prog;

        public set_font_class(InputStream inputStream) {
            super();
            this.inputStream = inputStream;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            prog = new ProgressDialog(FontActivity.this, default_alertDialog_theme);
            prog.setTitle("應用中…");
            prog.setMessage("複製字型檔案…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            // While it is shown, the window is not focusable and takes the activity's system UI
            // visibility flags, so showing the dialog leaves the system bars as they are. The flag
            // is cleared afterwards so the dialog can take focus again.
            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();
            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        /**
         * Runs on the worker thread. It removes the current custom font file, copies the stream to
         * params[0], then stores the new path and name in txtReader and the config. Returns "fail"
         * when copy_file reports failure and null otherwise, and onPostExecute branches on that.
         */
        protected String doInBackground(File... params) {
            File font_file = params[0];

            // 刪除目前使用中的字型檔案
            // Only a custom font's file goes, as in reset_font; a downloaded built-in font stays.
            File old_item = new File(Uri.parse(txtReader.font_face).getPath());
            if (old_item.exists() && isCustomFont(txtReader, txtReader.font_face_name)) {
                try {
                    old_item.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed copy is not saved as the current font; onPostExecute reports it.
            try {
                if (!copy_file(inputStream, font_file.getAbsolutePath())) return "fail";
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The saved name is the copy's file name. When it is not in builtin_font_file,
            // isCustomFont treats it as custom, so a later reset or replacement deletes this copy.
            txtReader.font_face = font_file.getAbsolutePath();
            txtReader.font_face_name = font_file.getName();
            set_config_str(font_file.getAbsolutePath(), "font_face");
            set_config_str(txtReader.font_face_name, "font_face_name");

            return null;
        }

        /**
         * Back on the main thread, refreshes the label and dismisses the spinner. It then either
         * shows the copy-failure toast and stays, or sets the result and closes.
         */
        protected void onPostExecute(String str)
        {
            super.onPostExecute(str);

            refresh_font_textView();

            prog.cancel();
            if ("fail".equals(str)) {
                toast_short("複製字型檔案失敗！");
            } else {
                setResultAndFinish(true);
            }
        }

        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Receives every download-complete broadcast but acts only on ids in downloadId. The .part
     * file must exist, be a regular file, have the catalogue size and match the catalogue MD5; it
     * is then renamed to the final name and the .md5 marker written. In every case the id leaves
     * both DownloadManager and downloadId, a toast reports the result, and with updateUI the row's
     * succ flag follows it.
     */
    class CustomFontBroadcastReceiver extends BroadcastReceiver {
        Context context;
        boolean updateUI;
        public CustomFontBroadcastReceiver(Context context, boolean updateUI) {
            this.context = context;
            this.updateUI = updateUI;
        }

        @Override
        public void onReceive(Context paramContext, Intent intent) {
            TxtReader txtReader = (TxtReader) paramContext.getApplicationContext();

            // -1 is the fallback when the broadcast carries no id extra.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // This getSystemService call belongs to the enclosing activity, not to paramContext.
            DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            System.out.println("下載完成!");

            // 檔案名稱
            if (txtReader.downloadId.containsKey(id)) {
                String filename = (String) txtReader.downloadId.get(id);

                // 有波及到的 index
                Integer index = (Integer) builtin_font_file_hashmap.get(filename);

                boolean md5_succ = false;

                try {
                    // The .part path is built from the tracked file name and the destination from
                    // the catalogue name at index. Both are the same string when
                    // builtin_font_file_hashmap matches builtin_font_file.
                    File part = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + filename + ".part");
                    File dest = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index.intValue()]);
                    if (part.exists()) {
                        if (part.isFile()) {
                            // Length is compared before hashing, so a short or oversized file is
                            // rejected cheaply. For index 3, any .part that is not exactly
                            // builtin_font_file_size[3] bytes fails without an MD5 run.
                            if (part.length() == builtin_font_file_size[index.intValue()]) {
                                md5_succ = MD5.checkMD5(builtin_font_file_md5[index.intValue()], part);
                                // On a match, the .part is renamed into place and the marker
                                // written. Together these make async_init_button count the font as
                                // installed.
                                if (md5_succ) {
                                    // rename, 更換檔名 (mv)
                                    rename_file(part, dest);
                                    //存 md5
                                    writeFile_bg(StringtoByte(builtin_font_file_md5[index.intValue()]), getExternalFilesDir(null).getAbsolutePath() + "/font/" + filename + ".md5" );
                                }
                            }
                        }
                    }

                    // 從下載佇列中移除（會從通知中心列表刪除，但要另外從 downloadId 中刪除）
                    downloadmanager.remove(id);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 從下載佇列中移除
                txtReader.downloadId.remove(id);

                // By this point the id is gone from downloadId in every case, so the poll stops
                // tracking it and a failed font can be requested again.
                if (md5_succ) {
                    toast_short(getString(R.string.code_download_font_succ) + "\n" + filename);

                    // 標記成非下載中
                    if (index != null) {
                        if ((! (index.intValue() >= fontItemList.size())) && (! (fontItemList.get(index.intValue()) == null))) {
                            ((FontItem)fontItemList.get(index.intValue())).progressStatus.setRunning(false);
                        }
                    }
                } else {
                    // Setting failed makes onBindViewHolder show the retry icon for this row.
                    toast_short(getString(R.string.code_download_font_fail) + "\n" + filename);
                    if (index != null) {
                        if ((! (index.intValue() >= fontItemList.size())) && (! (fontItemList.get(index.intValue()) == null))) {
                            ((FontItem)fontItemList.get(index.intValue())).progressStatus.setFailed(true);
                            ((FontItem)fontItemList.get(index.intValue())).progressStatus.setRunning(false);
                        }
                    }
                }

                // succ is set from the check result only in this branch; this activity's receiver
                // is built with updateUI true.
                if (updateUI) {
                    System.out.println(id + " : " + filename + " / " + "index=" + index + " | " + "下載完成！");

                    // 刷新畫面
                    if (adapter != null && index != null) {
                        if (! (fontItemList.size() <= index.intValue())) {
                            ((FontItem)fontItemList.get(index.intValue())).setSucc(md5_succ);
                            adapter.notifyItemChanged(index.intValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the table. doInBackground fills fontItemList and creates the adapter off the main
     * thread after a 50 ms pause. onPostExecute then attaches the adapter and runs
     * async_init_button.
     */
    public class CreateTableAsyncTask extends AsyncTask<Void, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared first, so running the task again does not append a second copy of the
            // catalogue.
            fontItemList.clear();

            // 內建字型列表
            String base = getExternalFilesDir(null).getAbsolutePath() + "/font/";
            for (int i = 0; i < builtin_font_file.length; i ++) {
                // Each item is built-in with builtin_index i and its expected path in the font
                // folder, which keeps list position equal to catalogue index.
                FontItem font_item = new FontItem(builtin_font_file[i],
                                                  base + builtin_font_file[i],
                                                  builtin_font_file_button_text[i],
                                                  true, i);
                fontItemList.add(font_item);
            }

            // The adapter gets the same list object, so later flag changes show after
            // notifyItemChanged without rebuilding it.
            adapter = new ListAdapter(fontItemList);

            return null;
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            RecyclerView listView = FontActivity.this.findViewById(R.id.listview_font);
            // The adapter is attached on the main thread; the flag scan starts only after that.
            listView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            //非同步 初始化按鈕
            async_init_button();
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

    }

    /**
     * Binds fontItemList rows. The count comes from mFontItemList and binding reads the outer
     * fontItemList, which are the same list.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        private List mFontItemList;

        public ListAdapter(List mFontItemList) {
            this.mFontItemList = mFontItemList;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listviewitem_font, parent, false);

            return new ListViewHolder(view);
        }

        /**
         * Clears listeners, text, images, progress and the popup menu, so a recycled holder
         * carries nothing from its previous row into the next bind.
         */
        @Override
        public void onViewRecycled(ListViewHolder viewHolder) {
            viewHolder.itemView.setOnLongClickListener(null);
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.mFontFamilyButton.setOnClickListener(null);

            viewHolder.mFontFamilyText.setText(null);
            viewHolder.mFontFamilyButton.setImageDrawable(null);

            viewHolder.mFontFamilyPreviewImageView.setImageDrawable(null);

            viewHolder.mFontFamilyProgressBar.setProgress(0);

            viewHolder.mFontFamilyProgressBar.setVisibility(View.INVISIBLE);

            viewHolder.customPopupWindow.clearMenu();

            super.onViewRecycled(viewHolder);
        }

        /**
         * Binds one FontItem: label, preview, checkbox state and the button's role. An installed
         * font (succ) gets an enabled checkbox and a delete button. Any other gets a disabled
         * checkbox and a download button whose icon follows its ProgressStatus. Tags on the button
         * and the checkbox carry the position that the click handlers read back.
         */
        @Override
        public void onBindViewHolder(ListViewHolder viewHolder, int position) {
            FontItem font_item;

            // A position outside the list means the item is gone, and the row is left as it is.
            if (! (position >= fontItemList.size() || position < 0)) {
                font_item = (FontItem) fontItemList.get(position);
            } else {
                //已被移除
                font_item = null;
            }
            if (font_item == null) {return;}

            viewHolder.mPostion = position;

            viewHolder.mFontFamilyText.setText(font_item.font_text_button);
            if (font_item.builtin) {
                //字體說明
                int index = font_item.builtin_index;
                viewHolder.mFontFamilyPreviewImageView.setScaleType(ImageView.ScaleType.MATRIX);
                viewHolder.mFontFamilyPreviewImageView.setImageResource(font_preview_drawable_id[index]);
                // Built once and reused for every row. The scale makes font_preview_01's intrinsic
                // height fill 50 sp in pixels, and the offset centres that height in a 72 sp row,
                // (72 - 50) / 2 = 11 sp down. With 1 sp = 3 px and a 300 px tall preview, the
                // scale is 150 / 300 = 0.5 and the offset is 33 px. Every preview shares this
                // matrix, so all use the scale taken from font_preview_01.
                if (default_matrix == null) {
                    viewHolder.mFontFamilyPreviewImageView.measure(0, 0);
                    Drawable drawable = AppCompatResources.getDrawable(FontActivity.this, R.drawable.font_preview_01);
                    float row_height = convertSpToPixel(72, FontActivity.this);
                    float height_view = convertSpToPixel(50, FontActivity.this);
                    float scale = height_view / (float) (drawable.getIntrinsicHeight());

                    default_matrix = viewHolder.mFontFamilyPreviewImageView.getImageMatrix();
                    default_matrix.reset();
                    default_matrix.postScale(scale, scale);
                    default_matrix.postTranslate(0, (row_height - height_view) / 2);
                }
                viewHolder.mFontFamilyPreviewImageView.setImageMatrix(default_matrix);
            }
            // The tag is the adapter position, which equals the catalogue index, so handlers index
            // builtin_font_file with it directly.
            viewHolder.mFontFamilyButton.setTag(position);
            viewHolder.mCheckBox.setTag(position);
            // Tapping the checkbox of the applied font resets to Default without closing.
            // Otherwise it applies or downloads through the row's button, and stays checked only
            // if applying succeeded. The checkbox is enabled only for installed rows.
            viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean download_apply_font_result = false;
                    CheckBox checkBox = (CheckBox) view;

                    Integer index = getIndexFromTagIndex(view);

                    //如果已設成目前字型，則重設
                    if (index != null && index < fontItemList.size() && ((FontItem)fontItemList.get(index)).current) {
                        //當作是重設字型
                        reset_font(false);
                    } else {
                        //(取消)設定字型
                        download_apply_font_result = download_apply_font_button(viewHolder.mFontFamilyButton);
                        if (checkBox != null) {
                            if (download_apply_font_result) {
                                checkBox.setChecked(true);
                            } else {
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }
            });

            if (font_item.current) {
                viewHolder.mCheckBox.setChecked(true);
                // checked_item tracks the last current row bound; download_apply_font_button and
                // refresh_font_textView use it.
                checked_item = position;
            } else {
                viewHolder.mCheckBox.setChecked(false);
            }

            if (font_item.succ) {
                viewHolder.mCheckBox.setEnabled(true);
                viewHolder.mFontFamilyButton.setOnClickListener(delete_font_onclick);
                viewHolder.mFontFamilyButton.setContentDescription(getString(R.string.code_del_font));
                viewHolder.mFontFamilyButton.setImageResource(R.drawable.icon_del);

                viewHolder.mFontFamilyProgressBar.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mCheckBox.setEnabled(false);
                // For a font that is not installed, the button downloads on tap and its icon
                // follows ProgressStatus. A failed flag or STATUS_FAILED shows the retry warning,
                // and STATUS_RUNNING shows the downloading icon and the progress bar. Any other
                // status, including the initial -1, shows the plain download icon and swaps in a
                // fresh ProgressStatus, which also clears failed and running.
                viewHolder.mFontFamilyButton.setOnClickListener(button_download_apply_onclick);

                // 下載進度
                if (font_item.progressStatus.failed || font_item.progressStatus.status == DownloadManager.STATUS_FAILED) {
                    viewHolder.mFontFamilyButton.setContentDescription(getString(R.string.code_retry));
                    viewHolder.mFontFamilyButton.setImageResource(R.drawable.outline_warning_24);
                    viewHolder.mFontFamilyProgressBar.setVisibility(View.INVISIBLE);
                } else if (font_item.progressStatus.status == DownloadManager.STATUS_RUNNING) {
                    // 下載中
                    viewHolder.mFontFamilyButton.setContentDescription(getString(R.string.code_downloading));
                    viewHolder.mFontFamilyButton.setImageResource(R.drawable.outline_downloading_24);
                    viewHolder.mFontFamilyProgressBar.setVisibility(View.VISIBLE);
                    // DownloadManager reports a total of -1 until the size is known, so the
                    // catalogue size serves as the bar's maximum.
                    if (font_item.progressStatus.bytes_total < 0 && font_item.builtin_index >= 0) {
                        font_item.progressStatus.bytes_total = builtin_font_file_size[font_item.builtin_index];
                    }

                    // The bar shows only for 1 <= downloaded < total. For example, 0 of 1000 bytes
                    // hides it, 400 of 1000 shows 40%, and 1000 of 1000 hides it.
                    if (font_item.progressStatus.bytes_total > font_item.progressStatus.bytes_downloaded
                            && font_item.progressStatus.bytes_total > 0
                            && font_item.progressStatus.bytes_downloaded >= 1) {
                        // Progress left from an earlier bind that is above the new maximum is
                        // cleared before setMax and setProgress.
                        if (viewHolder.mFontFamilyProgressBar.getProgress() > font_item.progressStatus.bytes_total) {
                            viewHolder.mFontFamilyProgressBar.setProgress(0);
                        }
                        viewHolder.mFontFamilyProgressBar.setMax(font_item.progressStatus.bytes_total);
                        viewHolder.mFontFamilyProgressBar.setProgress(font_item.progressStatus.bytes_downloaded);
                    } else {
                        viewHolder.mFontFamilyProgressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 靜態圖示下載鈕
                    viewHolder.mFontFamilyButton.setImageResource(R.drawable.outline_file_download_24);
                    ((FontItem)fontItemList.get(position)).progressStatus = new FontItem.ProgressStatus();
                }

            }

            // 以點圖代替單選框點按
            viewHolder.mFontFamilyPreviewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the preview acts as a checkbox tap, but only when the checkbox is
                    // enabled, that is, for installed fonts.
                    if (viewHolder.mCheckBox.isEnabled()) {
                        viewHolder.mCheckBox.performClick();
                    }
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

        }

        @Override
        public int getItemCount() {
            return mFontItemList.size();
        }

        /**
         * Item ids are catalogue indexes.
         */
        @Override
        public long getItemId(int position) {
            return ((FontItem)mFontItemList.get(position)).builtin_index;
        }
    }

    /**
     * Looks up the row's views once per holder and owns a CustomPopupWindow created with the
     * activity window's system UI visibility; onViewRecycled clears its menu.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Position from the last bind, or -1 before any bind.
         */
        public int mPostion = -1;
        public TextView mFontFamilyText;
        public ProgressBar mFontFamilyProgressBar;
        public ImageView mFontFamilyPreviewImageView;
        public ImageButton mFontFamilyButton;
        public CheckBox mCheckBox;
        public LinearLayout mItemRoot;
        public CustomPopupWindow customPopupWindow;

        public ListViewHolder(View itemView) {
            super(itemView);

            mFontFamilyText = itemView.findViewById(R.id.font_family_text);
            mFontFamilyProgressBar = itemView.findViewById(R.id.font_family_progress_bar);
            mFontFamilyPreviewImageView = itemView.findViewById(R.id.font_family_preview_imageview);
            mFontFamilyButton = itemView.findViewById(R.id.font_family_button);
            mCheckBox = itemView.findViewById(R.id.checkBox);

            mItemRoot = itemView.findViewById(R.id.whole_simple_item_bookmark);

            customPopupWindow = new CustomPopupWindow(FontActivity.this, FontActivity.this.getWindow().getDecorView().getSystemUiVisibility());
        }

    }

    /**
     * Per-row state. succ means the font file and its .md5 marker are in place, current means it
     * is the applied font, and progressStatus is the latest poll snapshot. The fields are
     * package-private and are read and written directly by the activity, the receiver and
     * Calculate_MD5.
     */
    public static class FontItem {
        String font_filename = "Default";
        String font_face_name = "Default";
        String font_filepath = "";
        String font_text_button = "";
        boolean builtin = true;    //內含
        boolean succ = false;
        boolean current = false;        //是否正使用的字型
        int builtin_index = -1;
        ProgressStatus progressStatus = new FontItem.ProgressStatus();
        /**
         * Latest DownloadManager values for a row, plus two local flags. A fresh instance has
         * status -1, which matches none of the DownloadManager STATUS_ constants, so
         * onBindViewHolder treats it as idle.
         */
        public static class ProgressStatus {
            int bytes_downloaded = 0;
            int bytes_total = 1;
            int status = -1;
            int reason = -1;
            /**
             * Set by the receiver when the size or MD5 check fails and cleared when a new download
             * starts; it selects the retry icon.
             */
            boolean failed = false;
            /**
             * Set when a download starts or the poll sees STATUS_RUNNING. The delete-unused menu
             * action skips entries where it is true.
             */
            boolean running = false;

            public ProgressStatus() {
                //Default constructor
            }

            public ProgressStatus(int bytes_downloaded, int bytes_total, int status, int reason) {
                this.bytes_downloaded = bytes_downloaded;
                this.bytes_total = bytes_total;
                this.status = status;
                this.reason = reason;
            }

            public void setFailed(boolean failed) {
                this.failed = failed;
            }

            public void setRunning(boolean running) {
                this.running = running;
            }
        }

        /**
         * The catalogue file name serves as both font_face_name and font_filename.
         */
        public FontItem(String font_face_name, String font_filepath, String font_text_button, boolean builtin, int builtin_index) {
            this.font_face_name = font_face_name;
            this.font_filename = font_face_name;
            this.font_filepath = font_filepath;
            this.font_text_button = font_text_button;
            this.builtin = builtin;
            this.builtin_index = builtin_index;
        }

        public void setSucc(boolean succ) {
            this.succ = succ;
        }

        public void setCurrent(boolean current) {
            this.current = current;
        }
    }

    /**
     * Verifies a font that was found without its .md5 marker; the catalogue index is given at
     * construction, since execute takes no arguments. It checks the .part file if one exists,
     * otherwise the final file, and requires the exact catalogue size and MD5. A verified .part is
     * renamed into place and the marker written, and onPostExecute then sets the row's succ and
     * redraws it. The context must be a FontActivity, because onPostExecute casts it.
     */
    public static class Calculate_MD5 extends AsyncTask<Integer, Void, Boolean> {

        Context context;
        int index;
        public Calculate_MD5(Context context, int index) {
            this.context = context;
            this.index = index;
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected Boolean doInBackground(Integer... params) {
            try {
                File file = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index]);
                File file_part = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index] + ".part");
                // With no .part present, the final file itself is checked.
                if (! file_part.exists()) {
                    file_part = file;
                }

                if (file_part.exists()) {
                    if (file_part.isFile()) {
                        if (file_part.length() == builtin_font_file_size[index]) {
                            if (MD5.checkMD5(builtin_font_file_md5[index], file_part)) {
                                System.out.println("md5 校驗成功" + builtin_font_file_md5[index]);
                                // Only a .part is renamed; when the final file was checked, its
                                // name already matches.
                                if (! file_part.getName().equals(builtin_font_file[index])) {
                                    //rename, 更換檔名 (mv)
                                    rename_file(file_part, file);
                                }
                                // The result is whatever writeFile_bg returns for the marker, and
                                // a false result makes onPostExecute mark the row not installed.
                                return writeFile_bg(StringtoByte(builtin_font_file_md5[index]), context.getExternalFilesDir(null).getAbsolutePath() + "/font/" + builtin_font_file[index] + ".md5" );
                            } else {
                                System.out.println("md5 校驗失敗" + builtin_font_file_md5[index]);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // A wrong size, an MD5 mismatch, a missing file or any exception all end here.
            return Boolean.valueOf(false);
        }

        /**
         * On the main thread, sets succ to the result and redraws the row, provided the list is
         * long enough to hold the index.
         */
        protected void onPostExecute(Boolean boolresult) {
            super.onPostExecute(boolresult);

            FontActivity fontActivity = (FontActivity)context;

            if (boolresult.booleanValue() == true) {
                if (fontActivity != null && (! (fontActivity.fontItemList.size() <= index))) {
                    ((FontItem)fontActivity.fontItemList.get(index)).setSucc(true);
                    if (fontActivity.adapter != null) fontActivity.adapter.notifyItemChanged(index);
                }
            } else {
                if (fontActivity != null && (! (fontActivity.fontItemList.size() <= index))) {
                    ((FontItem)fontActivity.fontItemList.get(index)).setSucc(false);
                    if (fontActivity.adapter != null) fontActivity.adapter.notifyItemChanged(index);
                }
            }
        }
    }

}
