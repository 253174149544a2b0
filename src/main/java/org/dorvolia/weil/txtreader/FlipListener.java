package org.dorvolia.weil.txtreader;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * A ValueAnimator listener for a page flip between two views. During the first half of the
 * animation the front view is rotated, faded, translated and scaled. At the midpoint the
 * visibility swaps once. method (0–3) picks one column from each per-frame array. Methods 0 and 2
 * end with the back view shown, and methods 1 and 3 with the front view shown. finger_istop 2
 * mirrors the in-plane rotation and 1 removes it.
 */
public class FlipListener implements ValueAnimator.AnimatorUpdateListener {
    private final View mFrontView;
    private final View mBackView;
    private boolean mFlipped;
    private int method = 0;
    private int finger_istop = 0;

    FlipListener(final View front, final View back, final int method, int finger) {
        mFrontView = front;
        mBackView = back;

        this.method = method;
        this.finger_istop = finger;

        // The front view gets translationZ 0 and the back view -1, so the front draws above the
        // back.
        resetState(front, 0);
        resetState(back, -1);
        back.setVisibility(View.VISIBLE);
        front.setVisibility(View.VISIBLE);
    }

    float z_function(int screen_width, float percent_value) {
        // A parabola in the fraction: width*(p-0.5)^2 - width/4. With width 1000, p=0 gives 0,
        // p=0.25 gives -187.5 and p=0.5 gives -250.
        return (float) (1F * screen_width * (percent_value-0.5) * (percent_value-0.5)  - (screen_width/4));
    }

    float calculate_scale(float final_z,float positive_size){
        // Dividing by the width and by 8 keeps the shrink small. The p=0.5 value above gives
        // -0.03125, a scale of 0.96875.
        return final_z / positive_size /8;
    }

    void setScaleXY(View front, float final_z, float positive_size){
        front.setScaleX(1 + calculate_scale(final_z,positive_size));
        front.setScaleY(1 + calculate_scale(final_z,positive_size));
    }

    private void resetState(View view, int z) {
        view.setTranslationX(0);
        view.setTranslationZ(z);
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);

        view.setRotationY(0);
        view.setRotation(0);
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        float val = animation.getAnimatedFraction();

        int view_width = this.mFrontView.getWidth();
        int view_height = this.mFrontView.getHeight();

        // Methods 1 and 3 use (0.5 - val), so they run in reverse. For example, method 1's
        // rotationY goes from -65 at val 0 to 0 at val 0.5, and its alpha goes from 0.7 to 1.0.
        // Methods 0 and 2 fade from 1 to 0.5.
        float[] rotationY_acc_list = new float[]{
                -180 * val,
                -130 * (0.5f - val),
                180 * val,
                130 * (0.5f - val)
        };

        float[] rotation_acc_list = new float[]{
                (val * (-30)),
                ((0.5f - val) * 30),
                (val * (30)),
                ((0.5f - val) * (-30))
        };

        float[] alpha_float = new float[]{
                (1f - val),
                (0.7f + (val / 0.5f) * 0.3f),
                (1f - val),
                (0.7f + (val / 0.5f) * 0.3f)
        };

        float[] translation_float = new float[]{
                (val * -2),
                ((0.5f - val) * -1),
                (val * 2),
                ((0.5f - val) * 1)
        };

        float[] final_z_float = new float[]{
                z_function(view_width,val),
                z_function(view_width,(0.5f - val)),
                z_function(view_width,val),
                z_function(view_width,(0.5f - val))
        };

        if(this.finger_istop==2){
            rotation_acc_list[this.method] *= -1;
        }else if(this.finger_istop==1){
            rotation_acc_list[this.method] = 0;
        }


        // Only the first half transforms the view. The second half only triggers the flipped
        // state.
        if (val <= 0.5f) {
            /////////////////////////////////////////////// 正面部分設定
            this.mFrontView.setRotation(rotation_acc_list[this.method]);

            this.mFrontView.setRotationY(rotationY_acc_list[this.method]);
            mBackView.setRotationY(0);

            this.mFrontView.setAlpha(alpha_float[this.method]);

            // With method 0, width 1000 and val 0.5, this gives 1000*2*(-1)*0.96875 = -1937.5 px.
            this.mFrontView.setTranslationX(view_width * 2 * translation_float[this.method] * (1 + calculate_scale(final_z_float[this.method],view_width)));
            this.mFrontView.setTranslationZ(0);

            setScaleXY(this.mFrontView, final_z_float[this.method],view_width);


            if (mFlipped)
                setStateFlipped(false);
        }
        else {
            // mFlipped makes the swap happen once per crossing of 0.5. It is cleared if the
            // fraction drops back below 0.5.
            if (!mFlipped)
                setStateFlipped(true);
        }
    }

    private void setStateFlipped(boolean flipped) {
        mFlipped = flipped;

        // The front transforms are cleared before the visibility swap.
        resetState(mFrontView,0);

        if (method == 0 || method == 2) {
            mFrontView.setVisibility(View.GONE);
            mBackView.setVisibility(View.VISIBLE);
        } else {
            mFrontView.setVisibility(View.VISIBLE);
            mBackView.setVisibility(View.GONE);
        }
    }
}
