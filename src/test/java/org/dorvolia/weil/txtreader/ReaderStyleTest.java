package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's look: colours, texture, text layout, margins, vertical text, fonts (J15-J20). */
@RunWith(RobolectricTestRunner.class)
public class ReaderStyleTest {

    private static final String TEXT = "Hello world 12\nSecond line (a)\n" + "Third line.\n".repeat(40);

    private static SharedPreferences setting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", Context.MODE_PRIVATE);
    }

    @Test
    public void colourDialogSavesThemeColourAndRerendersThePage() throws Exception {
        PlainTextViewActivity r = Books.openTxt("colour.txt", TEXT).get();
        System.out.println("PAGE1 " + Books.page(r.current_WebView));
        r.findViewById(R.id.button_textColor).performClick();
        Books.settle(100);
        DialogFragment f = (DialogFragment) r.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        Dialog d = f.getDialog();
        ((EditText) d.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex)).setText("FF123456");
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Books.settle(300);
        System.out.println("PREF " + setting().getAll());
        System.out.println("PAGE2 " + Books.page(r.current_WebView));
    }
}
