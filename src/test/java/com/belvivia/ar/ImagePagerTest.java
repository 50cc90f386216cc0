/*
 * Tests ImagePager, a view holding a ViewPager as child 0 and a row of indicator dots as child 1,
 * in endless and plain modes and with timed paging. build makes a pager over A, B, C on a news
 * screen whose own loading is over. Time then moves only through idle, so each timer step can be
 * counted. shownPage finds the item in view by comparing page positions with the scroll offset,
 * and litDot finds the dot holding the lit drawable.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvivia.ar.common.ImagePager;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {
    private BoBaoActivity activity;
    private ImagePager<String> pager;
    private ViewPager viewPager;
    private List<String> items;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        activity = Robolectric.buildActivity(BoBaoActivity.class).setup().get();
        SwipeRefreshLayout news = (SwipeRefreshLayout) activity.findViewById(R.id.bo_bao_swipe_refresh);
        AppHost.waitFor("news", () -> !news.isRefreshing());
        idle(3000); // the screen's own work is over: only the pager's steps move the clock now
    }

    /** A pager over [A,B,C] whose pages are the ad row layout, the image described by its item. */
    private void build(boolean endless, int autoInterval) {
        // A mutable list, since endless mode edits it in place, as the first test asserts.
        items = new ArrayList<>(Arrays.asList("A", "B", "C"));
        pager = new ImagePager<>(activity);
        pager.setInfinited(endless);
        // The second drawable marks the current page; litDot looks for it.
        pager.setIndicator(R.drawable.icon_default, R.drawable.ic_launcher);
        if (autoInterval > 0) {
            pager.setAutoChangePage(true, autoInterval);
        }
        pager.setAdapter(items, new ImagePager.ViewShower<String>() {
            public int getLayoutID() {
                return R.layout.bo_bao_list_item_ad;
            }

            public int getImageID() {
                return R.id.bo_bao_list_item_ad_imgView;
            }

            public void setImage(ImageView image, List<String> list, int position) {
                image.setContentDescription(list.get(position));
            }
        });
        pager.notifyDataSetChanged();
        // Attaching gives the pager a 300 by 200 size and a window; the last test shows that
        // leaving the window stops its timer.
        activity.addContentView(pager, new ViewGroup.LayoutParams(300, 200));
        viewPager = (ViewPager) pager.getChildAt(0);
        // Runs what the attach and adapter setup posted before anything is read.
        idle(0);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The item the page in view shows. */
    private String shownPage() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            // A page is in view when its left edge equals the scroll offset; for example, when
            // scrolled by two page widths, the third page's left edge matches.
            if (child.getLeft() == viewPager.getScrollX()) {
                return child.getContentDescription().toString();
            }
        }
        return null;
    }

    /** Index of the lit dot, -1 for none. */
    private int litDot() {
        LinearLayout dots = (LinearLayout) pager.getChildAt(1);
        int lit = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The resource id the drawable was loaded from tells lit dots from unlit ones.
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (res == R.drawable.ic_launcher) {
                // A second lit dot fails here.
                assertEquals("one lit dot", -1, lit);
                lit = i;
            }
        }
        return lit;
    }

    @Test
    public void endlessPagerPadsTheListLightsDotsAndLeavesCopyPages() throws Exception {
        build(true, 0);
        // Endless mode puts a copy of the last item in front and a copy of the first at the end,
        // while the dots still count only the 3 real items.
        assertEquals(Arrays.asList("C", "A", "B", "C", "A"), items);
        assertEquals(3, ((LinearLayout) pager.getChildAt(1)).getChildCount());
        // Index 1 is the real A.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("A", shownPage());
        assertEquals(0, litDot());

        viewPager.setCurrentItem(2, false);
        idle(0);
        assertEquals("B", shownPage());
        assertEquals(1, litDot());
        viewPager.setCurrentItem(4, false); // the copy of A
        idle(0);
        // Landing on the copy at 4 moves the pager to index 1, the real A.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals("A", shownPage());
        assertEquals(0, litDot());
        viewPager.setCurrentItem(0, false); // the copy of C
        idle(0);
        // Index 0, the copy of C, moves to 3, the real C, and lights dot 2.
        assertEquals(3, viewPager.getCurrentItem());
        assertEquals("C", shownPage());
        assertEquals(2, litDot());
        assertTrue(pager.isLastPage());
    }

    @Test
    public void autoPagingMovesOnAndWrapsInBothModes() throws Exception {
        build(true, 1000);
        // Each second moves one page: 1 to 2, 2 to 3, then 3 to the copy at 4, which jumps to 1,
        // then 2.
        int[] endless = {2, 3, 1, 2};
        for (int expected : endless) {
            idle(1000);
            assertEquals(expected, viewPager.getCurrentItem());
        }

        build(false, 1000);
        assertEquals(Arrays.asList("A", "B", "C"), items);
        assertEquals(0, viewPager.getCurrentItem());
        assertEquals(0, litDot());
        idle(1000);
        idle(1000);
        // Two steps from 0 reach 2, the last page.
        assertEquals(2, viewPager.getCurrentItem());
        assertEquals(2, litDot());
        assertTrue(pager.isLastPage());
        idle(1000);
        // From the last page the next step wraps to 0.
        assertEquals(0, viewPager.getCurrentItem());
        assertFalse(pager.isLastPage());
    }

    @Test
    public void takingThePagerOffTheScreenStopsAutoPaging() throws Exception {
        build(false, 1000);
        idle(1000);
        assertEquals(1, viewPager.getCurrentItem());
        ((ViewGroup) pager.getParent()).removeView(pager);
        idle(2000);
        // Off the window, two more intervals leave it on page 1.
        assertEquals(1, viewPager.getCurrentItem());
    }
}
