// Stand-in for the maker's com.pi.general library (not served): shows one dialog per tag, replacing
// a dialog still shown under the same tag.
package com.pi.general;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class DialogController {
    public static final DialogController instance = new DialogController();

    public static DialogController getInstance() {
        return instance;
    }

    public void show(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        if (!fragmentManager.isStateSaved()) {
            dialog.show(fragmentManager, tag);
        }
    }
}
