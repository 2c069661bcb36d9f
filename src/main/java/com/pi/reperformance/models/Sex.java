/*
 * Two sexes, each tied to a mutable figure drawable resource id.
 */
package com.pi.reperformance.models;

import com.pi.reperformance.R;

public enum Sex {
    FEMALE(R.drawable.report_woman),
    MALE(R.drawable.report_man);

    public int figureRes;

    Sex(int figureRes) {
        this.figureRes = figureRes;
    }
}
