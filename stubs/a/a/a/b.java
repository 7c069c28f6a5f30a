package a.a.a;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the colour picker library's ColorPicker, with the names PlayerActivity uses: a
 * dialog of colour swatches; a tap on one hands its colour to the chosen-colour listener a_5 and
 * closes the dialog. addListenerButton adds a button (such as "Default") under the swatches that
 * calls its own listener, and a() closes the dialog.
 */
public class b {

    /** Called with the colour of the tapped swatch. */
    public b_2 a_5;

    private final Activity activity;
    private final LinearLayout content;
    private final LinearLayout buttons;
    private e dialog;

    public b(Activity activity) {
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("Choose a color");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(title);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(5);
        for (final int color : f.COLORS) {
            View swatch = new View(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setStroke(dp(1), 0xFF808080);
            swatch.setBackground(shape);
            swatch.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (a_5 != null) {
                        a_5.a(color);
                    }
                    a();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(40);
            params.height = dp(40);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            grid.addView(swatch, params);
        }
        content.addView(grid);

        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(buttons);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    /** Builds the dialog on first use and shows it, unless the activity is closing. */
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new e(activity, content);
        }
        dialog.show();
    }

    /** Adds a button under the swatches; a tap calls the listener. */
    public b addListenerButton(String text, final a_2 listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.a();
            }
        });
        buttons.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /** Closes the dialog. */
    public void a() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Listener of an added button. */
    public interface a_2 {
        void a();
    }

    /** Listener of the chosen colour. */
    public interface b_2 {
        void a(int color);
    }
}
