/*
 * Robolectric tests for two widget helpers. The first checks that LoadingView swaps visibility
 * with the sibling named by its partnerView attribute as it moves between progress, progress with
 * text, text alone and hidden. The second checks that Themes.inflateToolbar returns a toolbar
 * styled by the theme's action bar style, and that it rejects a layout lacking the requested id.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.fad7.utils.Themes;
import bratania.android.fad7.widgets.LoadingView;

/**
 * The LoadingView with its partner view, and toolbars themed by utils.Themes.
 */
@RunWith(RobolectricTestRunner.class)
public class Fad7WidgetsTest {

    /**
     * Both tests build their views under an AppCompat theme; the toolbar test wraps the
     * application in a theme of its own.
     */
    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_AppCompat_Light_NoActionBar);

    @Test
    public void loadingViewHidesItsPartnerWhileShowing() {
        final FrameLayout parent = new FrameLayout(mContext);
        final View partner = new View(mContext);
        // The attribute set below names this id, so this view is the partner the loading view
        // should resolve.
        partner.setId(R.id.fad7_f5f48ccd__fragment);
        final LoadingView loadingView = new LoadingView(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fad7_f5f48ccd__partnerView, "@id/fad7_f5f48ccd__fragment")
                .build());
        // The partner and the loading view share one parent before getPartnerView is checked.
        parent.addView(partner);
        parent.addView(loadingView);
        // No id is given in the attribute set, yet the loading view carries its own fixed id.
        assertEquals(R.id.fad7_f5f48ccd__widget__loading_view, loadingView.getId());
        assertSame(partner, loadingView.getPartnerView());

        // Indeterminate mode: the partner goes GONE, the bar shows spinning and the text stays
        // hidden.
        loadingView.showProgressBar();
        assertEquals(View.GONE, partner.getVisibility());
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        assertEquals(View.VISIBLE, loadingView.getProgressBar().getVisibility());
        assertTrue(loadingView.getProgressBar().isIndeterminate());
        assertEquals(View.GONE, loadingView.getTextView().getVisibility());

        // Progress above the default max of 100 is kept, because max is set first.
        loadingView.showProgressBarAndTextView(200, 150, "Extracting");
        // Once a max and a progress are given, the bar leaves indeterminate mode and holds 150 of
        // 200.
        assertFalse(loadingView.getProgressBar().isIndeterminate());
        assertEquals(150, loadingView.getProgressBar().getProgress());
        assertEquals("Extracting", loadingView.getTextView().getText().toString());
        assertEquals(View.VISIBLE, loadingView.getTextView().getVisibility());

        // Text alone, from a string resource, hides the progress bar.
        loadingView.showTextView(R.string.fad7_f5f48ccd__continue);
        assertEquals(View.GONE, loadingView.getProgressBar().getVisibility());
        assertEquals(mContext.getString(R.string.fad7_f5f48ccd__continue),
                loadingView.getTextView().getText().toString());

        // Hiding gives the partner its visibility back.
        loadingView.hide();
        assertEquals(View.GONE, loadingView.getVisibility());
        assertEquals(View.VISIBLE, partner.getVisibility());
    }

    @Test
    public void inflatesToolbarsWithTheActionBarTheme() {
        // A DarkActionBar theme supplies the action bar style that the toolbar should pick up.
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_DarkActionBar);
        // In this layout the toolbar is the root, so views[0] (the root) and views[1] (the found
        // toolbar) are the same object.
        final View[] views = Themes.inflateToolbar(context, R.layout.fad7_f5f48ccd__toolbar,
                R.id.fad7_f5f48ccd__toolbar, true);
        final Toolbar toolbar = (Toolbar) views[1];
        assertSame(views[0], toolbar);
        // The theme's action bar style gives the background (colorPrimary) and the light popup theme.
        assertNotNull(toolbar.getBackground());
        assertEquals(R.style.ThemeOverlay_AppCompat_Light, toolbar.getPopupTheme());

        // An id that the layout lacks must throw IllegalArgumentException; fail is reached only if
        // nothing is thrown.
        try {
            Themes.inflateToolbar(context, R.layout.fad7_f5f48ccd__toolbar, R.id.fad7_f5f48ccd__fragment, false);
            fail("a layout without the toolbar id");
        } catch (IllegalArgumentException expected) {
        }
    }

}
