package a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for the colour picker library's CustomDialog: a dialog without a title bar that
 * shows the given view.
 */
public class e extends Dialog {

    public e(Context context, View content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
    }
}
