/*
 * Static helpers build Android views in code, with every size given in dp and converted to pixels
 * through dp. The tlo helper supplies the rounded background that klik wraps in a ripple, and both
 * przycisk and kafel rely on klik for their click handling. The kafel helper assembles a card from
 * pion, proporcje and tekst, while siatka lays any list of views out as an equal-width grid. Apart
 * from the colour and size constants, no state is kept.
 */
package pl.torroto.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class Ui {
    static final int TYLE = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int CALA = ViewGroup.LayoutParams.MATCH_PARENT;

    static final int BIALY = 0xFFFFFFFF;
    static final int TLO = 0xFFEEF4FF;
    static final int NIEBIESKI = 0xFF2340E0;
    static final int LINIA = 0xFFDBE3F5;
    static final int TUSZ = 0xFF15182B;
    static final int ZOLTY = 0xFFFFD21F;
    static final int CZERWONY = 0xFFD92D44;
    static final int SZARY = 0xFF5A6078;
    static final int ZIELONY = 0xFF22A55B;

    /**
     * Multiplies by display density and rounds, so 48 dp at density 2.75 gives 132 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int szerokoscDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * The corner radius is taken in dp and converted before it is applied.
     */
    static GradientDrawable tlo(Context context, int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * The ripple has no mask, so its highlight is bounded by the rounded background layer.
     */
    static void klik(View view, int color, float radius, Runnable onClick) {
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33000000),
                tlo(view.getContext(), color, radius),
                null));
        // Clipping to the outline makes child content, such as a card's image, follow the rounded
        // corners of the background.
        view.setClipToOutline(true);
        view.setClickable(true);
        view.setFocusable(true);
        // The clicked view is ignored, and a null onClick only fails when a click happens.
        view.setOnClickListener(v -> onClick.run());
    }

    static TextView tekst(Context context, CharSequence text, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // The single-argument setTextSize interprets the value as sp.
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    static TextView przycisk(Context context, String text, int color, int textColor, Runnable onClick) {
        TextView view = tekst(context, text, 17, textColor, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), dp(context, 8));
        klik(view, color, 24, onClick);
        return view;
    }

    /**
     * Passing true both blocks input and dims the view to 40% opacity, and false restores both.
     */
    static void wylacz(View view, boolean disabled) {
        view.setEnabled(!disabled);
        view.setAlpha(disabled ? 0.4f : 1.0f);
    }

    static LinearLayout pion(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    static LinearLayout rzad(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Only positive sizes are converted from dp. Zero stays 0 px for use with weights, and the
     * negative CALA and TYLE constants pass through unchanged.
     */
    static LinearLayout.LayoutParams wym(Context context, int width, int height, int topDp) {
        int w = width > 0 ? dp(context, width) : width;
        int h = height > 0 ? dp(context, height) : height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.topMargin = dp(context, topDp);
        return params;
    }

    /**
     * Columns must be above zero, or the modulo throws. An empty list yields an empty vertical
     * layout.
     */
    static LinearLayout siatka(Context context, List<? extends View> views, int columns) {
        LinearLayout grid = pion(context);
        int margin = dp(context, 6);
        LinearLayout row = null;
        // The loop runs past the last view until the current row is full. With 5 views and 3
        // columns, index 5 adds a placeholder, so every cell keeps a third of the width.
        for (int index = 0; index < views.size() || index % columns != 0; index++) {
            if (index % columns == 0) {
                row = new LinearLayout(context);
                grid.addView(row, new LinearLayout.LayoutParams(CALA, TYLE));
            }
            View child = index < views.size() ? views.get(index) : new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    index < views.size() ? CALA : 0,
                    1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(child, params);
        }
        return grid;
    }

    /**
     * Height is forced to the measured width times the ratio, so a width of 400 px with a ratio of
     * 0.75 gives exactly 300 px.
     */
    static FrameLayout proporcje(Context context, ImageView image, float wysDoSzer) {
        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(
                        widthSpec,
                        View.MeasureSpec.makeMeasureSpec(
                                Math.round(View.MeasureSpec.getSize(widthSpec) * wysDoSzer),
                                View.MeasureSpec.EXACTLY));
            }
        };
        frame.addView(image, new FrameLayout.LayoutParams(CALA, CALA));
        return frame;
    }

    static LinearLayout kafel(Context context, String url, String title, String subtitle,
            float wysDoSzer, ImageView.ScaleType scale, Runnable onClick) {
        LinearLayout card = pion(context);
        // A white background with an 18 dp radius becomes both the card's look and its click
        // target.
        klik(card, BIALY, 18, onClick);

        ImageView preview = new ImageView(context);
        preview.setScaleType(scale);
        Api.obraz(preview, url, 480);
        card.addView(proporcje(context, preview, wysDoSzer),
                new LinearLayout.LayoutParams(CALA, TYLE));

        TextView titleView = tekst(context, title, 16, TUSZ, true);
        // The title gets 10 dp of bottom padding only when there is no subtitle, so the gap sits
        // under whichever line is last. A null subtitle throws here.
        titleView.setPadding(dp(context, 10), dp(context, 8), dp(context, 10),
                subtitle.isEmpty() ? dp(context, 10) : 0);
        card.addView(titleView);

        if (!subtitle.isEmpty()) {
            TextView subtitleView = tekst(context, subtitle, 13, SZARY, false);
            subtitleView.setPadding(dp(context, 10), dp(context, 2), dp(context, 10),
                    dp(context, 10));
            card.addView(subtitleView);
        }
        return card;
    }
}
