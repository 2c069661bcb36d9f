/*
 * Text field that acts as a picker. The constructor makes it unfocusable and untypeable, builds
 * ProfileOption items from the layout attributes, and routes every click first to an optional
 * listener and then to a dialog of the item names. Picking one sets that name as the text.
 */
package com.pi.reperformance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.pi.reperformance.R;
import com.pi.reperformance.models.ProfileOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that is not typed into: a tap offers its options, and the chosen one's name becomes its
 * text. The options come from setItems, or from the layout's app:options (names) and
 * app:optionPoints (their points).
 */
public class SpinnerEditText extends TextInputEditText {
    private List<ProfileOption> items = new ArrayList<>();
    private View.OnClickListener onViewClickListener;

    public SpinnerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no focus, cursor or key listener the keyboard does not open, so taps arrive as
        // clicks instead of editing.
        setFocusable(false);
        setCursorVisible(false);
        setKeyListener(null);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SpinnerEditText);
        CharSequence[] names = attributes.getTextArray(R.styleable.SpinnerEditText_options);
        int pointsId = attributes.getResourceId(R.styleable.SpinnerEditText_optionPoints, 0);
        attributes.recycle();
        if (names != null) {
            // Without app:optionPoints every option gets 0 points; a points array shorter than the
            // names throws at the first missing index, and extra points are ignored.
            int[] points = pointsId == 0 ? new int[names.length] : getResources().getIntArray(pointsId);
            for (int i = 0; i < names.length; i++) {
                items.add(new ProfileOption(names[i].toString(), points[i], null));
            }
        }
        setOnClickListener(v -> {
            if (onViewClickListener != null) {
                onViewClickListener.onClick(v);
            }
            showOptions();
        });
    }

    public List<ProfileOption> getItems() {
        return items;
    }

    public void setItems(List<ProfileOption> items) {
        // Keeps the caller's list itself, not a copy, and leaves the text already shown unchanged.
        this.items = items;
    }

    /** Runs on every tap, before the options show. */
    public void setOnViewClickListener(View.OnClickListener listener) {
        onViewClickListener = listener;
    }

    private void showOptions() {
        // Names are read at each tap, so a list changed after setItems shows on the next tap.
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        // The field's hint becomes the dialog title, and a pick replaces the text with that item's
        // name.
        new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setItems(names, (dialog, which) -> setText(names[which]))
                .show();
    }
}
