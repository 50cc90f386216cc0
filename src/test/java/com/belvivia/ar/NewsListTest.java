/*
 * Robolectric tests of the news list screen (BoBaoActivity) against the local ApiServer from
 * AppHost. Each test calls start, which opens the activity and waits until the server has logged
 * the page-1 request and the swipe layout has stopped refreshing. The tests then check rows, taps
 * that open detail pages and count clicks, pull-to-refresh, paging and load failures. The static
 * helpers (waitLoaded, row, text, loadMore, pullToRefresh) drive the list as a user would. The
 * activity, recycler, swipe and server fields are shared, so start must run before anything that
 * reads them.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivia.ar.common.SwipReFreshLayoutExtended;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    /**
     * Set by start; the helpers and assertions read them only after start returns.
     */
    private BoBaoActivity activity;
    private RecyclerView recycler;
    private SwipReFreshLayoutExtended swipe;
    /**
     * AppHost's server by default; some tests replace it before start so the activity talks to
     * another one.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        server = AppHost.server();
    }

    /**
     * Builds and lays out the activity with a Title extra and waits for the first page, then
     * checks the row count; with the default server data that count is 13.
     */
    private void start(int rows) throws Exception {
        activity = Robolectric.buildActivity(BoBaoActivity.class,
                new Intent().putExtra("Title", "新播报")).setup().get();
        recycler = (RecyclerView) activity.findViewById(R.id.bo_bao_recyclerView);
        swipe = (SwipReFreshLayoutExtended) activity.findViewById(R.id.bo_bao_swipe_refresh);
        // n = 1 here; a later refresh waits for n = 2, because the server's request log keeps
        // earlier requests.
        waitLoaded(server, swipe, "news&p=1", 1);
        assertEquals(rows, recycler.getAdapter().getItemCount());
    }

    /** Waits until the server got the request (for the n-th time) and the list stopped refreshing. */
    static void waitLoaded(ApiServer server, SwipReFreshLayoutExtended swipe, String request, int n)
            throws Exception {
        // Both conditions must hold, the request count reaching n and the spinner being off, so a
        // request logged while the list still refreshes does not end the wait early.
        AppHost.waitFor(request, () -> !swipe.isRefreshing()
                && server.requests().stream().filter(request::equals).count() >= n);
        // Another 100 ms of main-looper time, so work posted along with the response runs before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row at the adapter position, scrolled into view and laid out. */
    static View row(RecyclerView recycler, int position) {
        // Scrolling only asks for a layout; idling the main looper runs it, otherwise the view
        // holder is null and .itemView throws.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Null when the row has no view with that id, so a missing field compares as null rather
        // than throwing.
        return text == null ? null : text.getText().toString();
    }

    /** A user's load-more drag: scroll to the end, pull the list up past the bar, let go. */
    static void loadMore(SwipReFreshLayoutExtended swipe, RecyclerView recycler) {
        // Brings the last row into view so the list sits at its end before the pull.
        row(recycler, recycler.getAdapter().getItemCount() - 1);
        // Pull threshold in pixels, 40 dp scaled by density, then two thirds of it: at density 1.0
        // this is 40 × 1 × 2 / 3 ≈ 26.7 px.
        float enough = 40 * swipe.getResources().getDisplayMetrics().density * 2 / 3;
        // At most ten 20 px unconsumed nested scrolls, stopping once the layout's scroll passes
        // the threshold, so a layout that never moves cannot loop forever.
        for (int i = 0; i < 10 && swipe.getScrollY() <= enough; i++) {
            swipe.onNestedScroll(recycler, 0, 0, 0, 20);
        }
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP through onInterceptTouchEvent ends the drag, as lifting a finger would.
        swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The pull-to-refresh gesture's end: the layout calls its OnRefreshListener. */
    static void pullToRefresh(SwipReFreshLayoutExtended swipe) throws Exception {
        // The listener field is private in the support SwipeRefreshLayout, so it is read by
        // reflection and called directly, skipping the drag itself; renaming that field breaks
        // this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void assertOpens(String title, String url) {
        // Robolectric's getNextStartedActivity takes the intent off the queue, so a later
        // assertOpens only sees activities started after this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoBaoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(title, next.getStringExtra("Title"));
        // The URL extra is the server's base URL joined with the page path, e.g. baseUrl +
        // "page/news_1.html".
        assertEquals(server.baseUrl() + url, next.getStringExtra("URL"));
    }

    /** Taps the view and waits until the server counted a click for the id. */
    private void tapCounts(View view, String id) throws Exception {
        // Counts first, so the wait looks for exactly one more click; a second counted click would
        // also leave it waiting until it times out.
        int before = server.clicks(id);
        view.performClick();
        AppHost.waitFor("click on " + id, () -> server.clicks(id) == before + 1);
    }

    @Test
    public void showsRowsOpensArticleAndCountsItsClick() throws Exception {
        start(13);
        // Row 0 is the ad: its root view carries the ad image's id.
        assertEquals(R.id.bo_bao_list_item_ad_imgView, row(recycler, 0).getId());
        assertEquals("熊猫宝宝过生日", text(row(recycler, 1), R.id.bo_bao_list_item_txtTitle));
        // Row 2 is a single hot row holding three entries: left, mid and right.
        View hot = row(recycler, 2);
        assertEquals("海洋馆来了新朋友", text(hot, R.id.bo_bao_list_item_hot_txtLeft));
        assertEquals("动物运动会开幕", text(hot, R.id.bo_bao_list_item_hot_txtMid));
        assertEquals("森林里的音乐会", text(hot, R.id.bo_bao_list_item_hot_txtRight));
        assertEquals("小熊猫学会爬树了", text(row(recycler, 3), R.id.bo_bao_list_item_txtTitle));
        assertEquals("蜜蜂忙着采花蜜", text(row(recycler, 12), R.id.bo_bao_list_item_txtTitle));

        // Row 3 is the first plain article, and its clicks are counted under id "1".
        tapCounts(row(recycler, 3), "1");
        assertOpens("小熊猫学会爬树了", "page/news_1.html");

        // A one-element array, so the anonymous observer can change the count.
        int[] changed = {0};
        recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }
        });
        pullToRefresh(swipe);
        // onRefresh runs synchronously, so exactly one onChanged, for the emptied list, must
        // happen before the new page arrives.
        assertEquals("the emptied list is told before the answer", 1, changed[0]);
        waitLoaded(server, swipe, "news&p=1", 2);
        assertEquals(13, recycler.getAdapter().getItemCount());
        // The view count shown is 20 plus the server's click count for item 1, so the tap above
        // must show up after the refresh.
        assertEquals((20 + server.clicks("1")) + "人阅读", text(row(recycler, 3), R.id.bo_bao_list_item_txtViews));
    }

    @Test
    public void adAndHotItemTapsCountAndOpen() throws Exception {
        start(13);
        // The ad's click is counted under id "900", and the middle hot image's under "202"; each
        // tap also opens its own detail page.
        tapCounts(row(recycler, 0), "900");
        assertOpens("AR动物卡片上新啦", "page/news_ad.html");
        tapCounts(row(recycler, 2).findViewById(R.id.bo_bao_list_item_hot_imgMid), "202");
        assertOpens("动物运动会开幕", "page/hot_2.html");
    }

    @Test
    public void loadMoreAppendsPagesUntilAShortPage() throws Exception {
        start(13);
        loadMore(swipe, recycler);
        waitLoaded(server, swipe, "news&p=2", 1);
        loadMore(swipe, recycler);
        waitLoaded(server, swipe, "news&p=3", 1);
        // Size of the request log before the third pull; that pull must add nothing to it.
        int asked = server.requests().size();
        loadMore(swipe, recycler); // page 3 had 3 articles: paging is over
        // Gives any request the third pull might trigger 500 ms to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asked, server.requests().size());

        // the pages' articles follow page 1's: the ad, recent and hot rows are not repeated
        assertEquals("row 13: page 2's first article", "北极熊在冰上散步",
                text(row(recycler, 13), R.id.bo_bao_list_item_txtTitle));
        // 13 rows from page 1, plus 10 from page 2, plus 3 from page 3, makes 26.
        assertEquals(26, recycler.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadMoreAsksForTheSamePageAgain() throws Exception {
        // A server of this test's own on a free port (0), made the app's API base through a system
        // property before the activity starts.
        server = ApiServer.start(0);
        System.setProperty("ar.api.base", server.baseUrl());
        start(13);
        // With the server stopped, the page-2 request fails.
        server.stop();
        loadMore(swipe, recycler);
        AppHost.waitFor("failure", () -> !swipe.isRefreshing());
        // Restarted on the same port, so the app's base URL still reaches it.
        server = ApiServer.start(new URI(server.baseUrl()).getPort());
        try {
            loadMore(swipe, recycler);
            waitLoaded(server, swipe, "news&p=2", 1);
            // 23 is page 1's 13 rows plus page 2's 10: the failed request added no rows, and the
            // retry asked for page 2 again, not page 3.
            assertEquals(23, recycler.getAdapter().getItemCount());
        } finally {
            // In finally, so this server's port is released even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void refreshLayoutBuiltInCodeAroundAListWorksAndDrawsEachChildOnce() throws Exception {
        start(13);
        // Made with the one-argument constructor, given a ListView child, and laid out in a 300 ×
        // 400 box.
        SwipReFreshLayoutExtended built = new SwipReFreshLayoutExtended(activity);
        built.addView(new ListView(activity));
        activity.addContentView(built, new ViewGroup.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // A list that has not been scrolled cannot scroll up.
        assertFalse(built.canChildScrollUp());

        // not refreshed yet: the refresh circle is still the first child
        Set<Integer> drawn = new HashSet<>();
        // Each drawing slot must map to a different child: a repeated index would mean one child
        // is drawn twice and another never.
        for (int i = 0; i < built.getChildCount(); i++) {
            drawn.add(built.getChildDrawingOrder(i));
        }
        assertEquals(built.getChildCount(), drawn.size());
    }

    @Test
    public void hidesAdAndHotBlockByTheServersData() throws Exception {
        // Sets the ad's is_show to "0" and removes the third hot entry, leaving only two.
        server = AppHost.useServerWith(data -> {
            data.getAsJsonObject("news").getAsJsonObject("ad").addProperty("is_show", "0");
            data.getAsJsonObject("news").getAsJsonArray("hot").remove(2);
        });
        // 11 is 13 minus the ad row and minus the hot row, which is not shown with two entries, as
        // rows 0 and 1 below confirm.
        start(11);
        assertEquals("熊猫宝宝过生日", text(row(recycler, 0), R.id.bo_bao_list_item_txtTitle));
        assertEquals("小熊猫学会爬树了", text(row(recycler, 1), R.id.bo_bao_list_item_txtTitle));
    }

    @Test
    public void loadFailureStopsTheSpinners() throws Exception {
        // No server is reachable, so the first load fails.
        AppHost.useNoServer();
        // Built without a Title extra.
        activity = Robolectric.buildActivity(BoBaoActivity.class).setup().get();
        SwipReFreshLayoutExtended swipe = (SwipReFreshLayoutExtended) activity.findViewById(R.id.bo_bao_swipe_refresh);
        AppHost.waitFor("failure", () -> !swipe.isRefreshing());
        // The dialog shown last must be closed once the load has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed first load leaves the list empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.bo_bao_recyclerView)).getAdapter().getItemCount());
    }
}
