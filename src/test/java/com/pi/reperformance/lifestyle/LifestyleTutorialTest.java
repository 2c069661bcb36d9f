/*
 * Clicks each of the four lifestyle cards in turn and checks that the started intent carries the
 * matching Lifestyle. It launches the description screen from that intent and checks its title,
 * then checks that OK starts the home screen and finishes the tutorial.
 */
package com.pi.reperformance.lifestyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.models.Lifestyle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LifestyleTutorialTest extends AppTest {
    @Test
    public void eachCardDescribesItsLifestyleAndOkOpensHome() throws Exception {
        LifestyleTutorialActivity tutorial = Robolectric.buildActivity(LifestyleTutorialActivity.class).setup().get();
        // The cards must be listed in Lifestyle's declaration order, because index i picks both
        // the card and the expected constant.
        int[] cards = {R.id.alt_lcv_action, R.id.alt_lcv_fit, R.id.alt_lcv_athlete, R.id.alt_lcv_elite};
        for (int i = 0; i < cards.length; i++) {
            tutorial.findViewById(cards[i]).performClick();
            Intent description = nextStarted(tutorial);
            Lifestyle lifestyle = Lifestyle.values()[i];
            assertEquals(lifestyle, description.getSerializableExtra(LifestyleDescriptionActivity.EXTRA_LIFESTYLE));
            // The description activity is built from the captured intent itself, so the title
            // check also covers the extra being read correctly.
            LifestyleDescriptionActivity shown = AppTest.<LifestyleDescriptionActivity>launch(description).get();
            assertEquals(tutorial.getString(lifestyle.title),
                    ((TextView) shown.findViewById(R.id.ald_tv_lifestyle_title)).getText().toString());
        }
        tutorial.findViewById(R.id.alt_btn_ok).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
