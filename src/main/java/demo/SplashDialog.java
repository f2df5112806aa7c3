package demo;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import eldetia.demo.R;

/**
 * Full-screen splash over the activity while the game starts; MainActivity closes it once the
 * game's view is up.
 */
public class SplashDialog extends Dialog {

    public SplashDialog(Context p_context) {
        super(p_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
        ImageView image = new ImageView(p_context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageResource(R.drawable.splash);
        setContentView(image);
    }

    public void showSplash() {
        show();
    }
}
