/*
 * Extends the library colour picker dialog so it keeps a caller-chosen system UI visibility and
 * buttons coloured from the activity theme. CustomBuilder gathers options, and create() packs them
 * into the arguments Bundle. onCreateDialog reads the visibility back, applies it to the window's
 * decor view and marks the window not focusable. onStart then lets the base class show the dialog,
 * clears that flag and recolours the buttons, so the flag only covers creation and first showing.
 */
package org.dorvolia.weil.txtreader;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorShape;

public class CustomColorPickerDialog extends ColorPickerDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            System.out.println("setCOLOR:systemUiVisibility");
            // Reading the arguments, not just the field, lets a dialog rebuilt through the
            // no-argument constructor get its visibility back; the field value is only the
            // fallback when the key is missing.
            systemUiVisibility = getArguments().getInt("systemUiVisibility", systemUiVisibility);
            dialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            // Setting FLAG_NOT_FOCUSABLE before the window appears keeps it from taking focus as
            // it is shown; onStart removes the flag again.
            dialog.getWindow().setFlags(WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE);

        }
        return dialog;
    }

    @Override
    public void onStart() {
        final AlertDialog dialog = (AlertDialog) getDialog();
        // super.onStart shows the dialog, so the flag clearing and the button lookups below come
        // after it.
        super.onStart();
        // Clearing the flag gives the now visible dialog its focus back, so its controls accept
        // input.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );

        // Any of the three buttons may be absent, which setButtonTextColor handles by returning
        // early on null.
        Button pos = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button neu = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        Button neg = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        setButtonTextColor(pos);
        setButtonTextColor(neg);
        setButtonTextColor(neu);

    }

    /**
     * Resolves the theme's textColor attribute and applies its data as the text colour, so the
     * buttons follow the activity theme.
     */
    private void setButtonTextColor(Button button) {
        if (button == null) return;

        TypedValue value = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.textColor, value, true);

        button.setTextColor(value.data);

    }

    /**
     * Starts from the constructor argument and is replaced by the Bundle value in onCreateDialog.
     */
    int systemUiVisibility;

    /**
     * The fragment manager restores the dialog through this constructor; the visibility then
     * comes back from the arguments Bundle.
     */
    public CustomColorPickerDialog() {
        super();
    }

    /**
     * The visibility is kept in a field and in the arguments Bundle, and onCreateDialog applies
     * it to the decor view.
     */
    public CustomColorPickerDialog(final int systemui_int) {
        super();
        systemUiVisibility = systemui_int;

    }

    /**
     * Returns a fresh builder holding the defaults declared below.
     */
    public static CustomBuilder newCustomBuilder() {
        return new CustomBuilder();
    }


    /**
     * Mutable option holder: each setter returns the builder so calls chain, and nothing reaches a
     * dialog until create or show.
     */
    public static final class CustomBuilder {
        int systemUiVisibility;
        int dialogTitle = R.string.cpv_default_title;
        int presetsButtonText = R.string.cpv_presets;
        int customButtonText = R.string.cpv_custom;
        int selectedButtonText = R.string.cpv_select;
        /**
         * Defaults: presets view, the base class's material palette, black as the starting colour,
         * circular swatches, no alpha slider.
         */
        int dialogType = TYPE_PRESETS;
        int[] presets = MATERIAL_COLORS;
        int color = Color.BLACK;
        int dialogId = 0;
        boolean showAlphaSlider = false;
        boolean allowPresets = true;
        boolean allowCustom = true;
        boolean showColorShades = true;
        int colorShape = ColorShape.CIRCLE;

        CustomBuilder() {
        }

        public CustomBuilder setDialogTitle(@StringRes int dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public CustomBuilder setSystemUiVisibility(int systemUiVisibility) {
            this.systemUiVisibility = systemUiVisibility;
            return this;
        }

        public CustomBuilder setSelectedButtonText(@StringRes int selectedButtonText) {
            this.selectedButtonText = selectedButtonText;
            return this;
        }

        public CustomBuilder setPresetsButtonText(@StringRes int presetsButtonText) {
            this.presetsButtonText = presetsButtonText;
            return this;
        }

        public CustomBuilder setCustomButtonText(@StringRes int customButtonText) {
            this.customButtonText = customButtonText;
            return this;
        }

        public CustomBuilder setDialogType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public CustomBuilder setPresets(@NonNull int[] presets) {
            this.presets = presets;
            return this;
        }

        public CustomBuilder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public CustomBuilder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public CustomBuilder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        public CustomBuilder setAllowPresets(boolean allowPresets) {
            this.allowPresets = allowPresets;
            return this;
        }

        public CustomColorPickerDialog create() {
            // Every option, systemUiVisibility too, travels in the arguments Bundle below, which
            // outlives a recreated activity.
            CustomColorPickerDialog dialog = new CustomColorPickerDialog(this.systemUiVisibility);
            // systemUiVisibility is the only key this class reads back; the others carry the
            // builder options in the arguments the base dialog receives.
            Bundle args = new Bundle();
            args.putInt("systemUiVisibility", systemUiVisibility);
            args.putInt("id", dialogId);
            args.putInt("dialogType", dialogType);
            args.putInt("color", color);
            args.putIntArray("presets", presets);
            args.putBoolean("alpha", showAlphaSlider);
            args.putBoolean("allowCustom", allowCustom);
            args.putBoolean("allowPresets", allowPresets);
            args.putInt("dialogTitle", dialogTitle);
            args.putBoolean("showColorShades", showColorShades);
            args.putInt("colorShape", colorShape);
            args.putInt("presetsButtonText", presetsButtonText);
            args.putInt("customButtonText", customButtonText);
            args.putInt("selectedButtonText", selectedButtonText);
            // Attaching the arguments here, before show adds the fragment, is what lets
            // onCreateDialog find them.
            dialog.setArguments(args);

            return dialog;
        }

        /**
         * Builds and shows in one step under the fragment tag "color-picker-dialog".
         */
        public void show(FragmentActivity activity) {
            create().show(activity.getSupportFragmentManager(), "color-picker-dialog");
        }
    }
}
