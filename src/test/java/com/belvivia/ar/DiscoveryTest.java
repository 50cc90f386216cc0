/*
 * Tests the discovery list screen: its rows, the detail and share actions of a row, and paging,
 * using helpers from NewsListTest. setUp opens the screen with a Title extra and waits for page 1
 * to load, so each test starts with the first page shown. The test server's request log tells
 * which pages were asked for and how often.
 */
package com.belvivia.ar;

import static com.belvivia.ar.NewsListTest.loadMore;
import static com.belvivia.ar.NewsListTest.pullToRefresh;
import static com.belvivia.ar.NewsListTest.row;
import static com.belvivia.ar.NewsListTest.text;
import static com.belvivia.ar.NewsListTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.belvivia.ar.common.SwipReFreshLayoutExtended;
import com.belvivia.ar.faXian.activity.FaXianActivity;
import com.belvivia.ar.faXian.activity.FaXianDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private FaXianActivity activity;
    private RecyclerView recycler;
    private SwipReFreshLayoutExtended swipe;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        server = AppHost.server();
        activity = Robolectric.buildActivity(FaXianActivity.class,
                new Intent().putExtra("Title", "发现")).setup().get();
        recycler = (RecyclerView) activity.findViewById(R.id.fa_xian_recyclerView);
        swipe = (SwipReFreshLayoutExtended) activity.findViewById(R.id.fa_xian_swipe_refresh);
        // The last number counts requests for that page, which is why the refresh later waits for
        // 2.
        waitLoaded(server, swipe, "discovery&p=1", 1);
    }

    @Test
    public void showsRowsOpensItemAndShareDialog() throws Exception {
        // Page 1 holds 5 items; row 1 is the second.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("恐龙时代", text(row(recycler, 1), R.id.fa_xian_list_item_txtTitle));

        row(recycler, 1).findViewById(R.id.fa_xian_list_item_imgView).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaXianDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("恐龙时代", next.getStringExtra("Title"));
        // The URL extra is the server's page address for the clicked row.
        assertEquals(server.baseUrl() + "page/discovery_2.html", next.getStringExtra("URL"));

        row(recycler, 1).findViewById(R.id.fa_xian_list_item_btnShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A share entry inside the dialog tells that it is the share dialog.
        assertNotNull(dialog.findViewById(R.id.share_dialog_wx));
    }

    @Test
    public void pagesUntilAShortPageAndRefreshStartsOver() throws Exception {
        loadMore(swipe, recycler);
        waitLoaded(server, swipe, "discovery&p=2", 1);
        loadMore(swipe, recycler);
        waitLoaded(server, swipe, "discovery&p=3", 1);
        // 5 + 5 + 2 = 12: page 3 came back shorter than a full page.
        assertEquals(12, recycler.getAdapter().getItemCount());
        assertEquals("月亮的样子", text(row(recycler, 11), R.id.fa_xian_list_item_txtTitle));
        // Requests so far; the next loadMore must add none.
        int asked = server.requests().size();
        loadMore(swipe, recycler); // page 3 had 2 items: paging is over
        // Half a second lets any posted request start before the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asked, server.requests().size());

        // Refresh drops back to page 1 with its 5 rows and lets paging go on again.
        pullToRefresh(swipe);
        waitLoaded(server, swipe, "discovery&p=1", 2);
        assertEquals(5, recycler.getAdapter().getItemCount());
        loadMore(swipe, recycler); // paging is on again
        waitLoaded(server, swipe, "discovery&p=2", 2);
        // 5 + 5 once page 2 is asked for the second time.
        assertEquals(10, recycler.getAdapter().getItemCount());
    }
}
