/*
 * Shows a paged list of broadcast items in a RecyclerView with pull-to-refresh and load-more.
 * initUI creates two lists, the service, the swipe handlers and the adapter, then requests page 1.
 * Each successful response appends to one shared row list: an optional ad row, the recent items, a
 * hot-recommendation marker row and the page's list items. Hot items go into a second list that
 * the adapter also holds. Refresh clears both lists and resets the page to 1. Load more advances
 * the page and appends, and it is switched off when a page returns fewer than 10 items.
 */
package com.belvivia.ar.xinBoBao.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BasePortraitActivity;
import com.belvivia.ar.common.SwipReFreshLayoutExtended;
import com.belvivia.ar.common.WebRequestHelp;
import com.belvivia.ar.xinBoBao.adapter.BoBaoAdapter;
import com.belvivia.ar.xinBoBao.entity.BoBaoEntity;
import com.belvivia.ar.xinBoBao.webservice.BoBaoService;

import java.util.ArrayList;
import java.util.List;

public class BoBaoActivity extends BasePortraitActivity {

    /**
     * Set by initServer before the first load. Both loadBoBaoData and clickCount use it.
     */
    private BoBaoService service;

    @Override
    protected int getLayoutID() {

        return R.layout.activity_bo_bao;
    }

    @BindView(R.id.bo_bao_recyclerView)
    RecyclerView boBaoListView;

    @BindView(R.id.bo_bao_swipe_refresh)
    SwipReFreshLayoutExtended swipeRefreshLayout;

    private BoBaoAdapter boBaoAdapter;

    /**
     * One-based page number sent to getBoBaoInfo. Load more increments it, a failed load rolls it
     * back, and refresh resets it to 1.
     */
    private int pageIndex = 1;

    /**
     * Rows the adapter draws, in arrival order. The adapter holds this same instance, so every add
     * or clear here shows up after notifyDataSetChanged.
     */
    private List<BoBaoEntity.BoBaoInfo> list;
    /**
     * Hot items, which accumulate across pages until a refresh clears them. The type 2 marker row
     * in list depends on how many are here.
     */
    private List<BoBaoEntity.BoBaoInfo> listHot;


    @Override
    protected void initUI() {
        list = new ArrayList<BoBaoEntity.BoBaoInfo>();
        listHot = new ArrayList<BoBaoEntity.BoBaoInfo>();
        // Must run before loadBoBaoData, which calls the service.
        initServer();

        String title = "新播报";
        // The title stays at the default unless the starting intent carries a Title extra.
        if (getIntent().getStringExtra("Title") != null) {
            title = getIntent().getStringExtra("Title");
        }
        setNavTitle(title);
        // The swipe handlers and the adapter are set up before the first load, because the load's
        // callbacks use both.
        initSwipeRefresh();
        initBoBaoListView();
        loadBoBaoData();
    }


    private void initServer() {
        service = WebRequestHelp.getInstant(getApplication()).getService(BoBaoService.class, "https://api.example-host.example/erar/arapp/v1/");
    }

    private void loadBoBaoData() {
        showLoading(true);
        swipeRefreshLayout.setRefreshing(true);
        // startRun runs the page request and reports the outcome through exactly one of the two
        // callbacks below.
        WebRequestHelp.getInstant(getApplication()).startRun(service.getBoBaoInfo(pageIndex), new WebRequestHelp.OnLoadDataListener<BoBaoEntity>() {
            @Override
            public void onLoadSuccess(BoBaoEntity result) {
                if (result != null && result.getResult() != null) {

                    /**--------------------------------------------广告--------------------------------------------**/
                    BoBaoEntity.BoBaoInfo infoAD = result.getResult().getAd();
                    // The ad row is added only when is_show is "1", and it is tagged type 1 so it
                    // can be told apart from plain items.
                    if (infoAD != null && infoAD.getIs_show().equals("1")) {
                        infoAD.setType(1);
                        list.add(infoAD);
                    }
                    /**--------------------------------------------广告--------------------------------------------**/

                    /**--------------------------------------------最新播报--------------------------------------------**/
                    List<BoBaoEntity.BoBaoInfo> newInfo = result.getResult().getRecent();
                    if (newInfo != null) {
                        list.addAll(newInfo);
                    }
                    /**--------------------------------------------最新播报--------------------------------------------**/

                    /**--------------------------------------------热门推荐--------------------------------------------**/
                    if (result.getResult().getHot() != null) {

                        listHot.addAll(result.getResult().getHot());

                        // Adds an empty placeholder row tagged type 2 once more than two hot items
                        // are held. For example, 3 hot items add one marker, while 2 add none.
                        if (listHot.size() > 2) {
                            BoBaoEntity.BoBaoInfo hotInfo = new BoBaoEntity.BoBaoInfo();
                            hotInfo.setType(2);
                            list.add(hotInfo);
                        }

                    }
                    /**--------------------------------------------热门推荐--------------------------------------------**/

                    /**--------------------------------------------播报列表--------------------------------------------**/
                    List<BoBaoEntity.BoBaoInfo> infos = result.getResult().getList();
                    list.addAll(infos);
                    boBaoAdapter.notifyDataSetChanged();

                    // A short page is taken as the last one. For example, 7 items turn load more
                    // off, while exactly 10 leave it on.
                    if (infos.size() < 10) {
                        swipeRefreshLayout.setLoadMoreEnable(false);
                    } else {
                        swipeRefreshLayout.setLoadMoreEnable(true);
                    }
                    /**--------------------------------------------播报列表--------------------------------------------**/
                } else {
                    // With no result body, further pages are not requested.
                    swipeRefreshLayout.setLoadMoreEnable(false);
                }
                // Clears all three loading indicators whether or not the body held data.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setLoadingMore(false);
            }

            @Override
            public void onLoadFail(Throwable t) {
                t.printStackTrace();
                // A failed load more is asked for again by the next one.
                if (pageIndex > 1) {
                    pageIndex--;
                }

                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setLoadingMore(false);
                showLoading(false);
            }
        });
    }

    //文章点击统计
    public void clickCount(String type, String title, String id) {
        // Click counting does not touch the list: a response is only printed, and a failure is
        // only logged.
        WebRequestHelp.getInstant(getApplication()).startRun(service.clickCount(type, title, id), new WebRequestHelp.OnLoadDataListener<Object>() {
            @Override
            public void onLoadSuccess(Object result) {
                System.out.println(result.toString());
            }

            @Override
            public void onLoadFail(Throwable t) {
                t.printStackTrace();
            }
        });
    }


    private void initSwipeRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both lists are emptied and the adapter notified before reloading, so stale rows
                // are not shown while page 1 loads. Load more is re-enabled because an earlier
                // short page may have turned it off.
                list.clear();
                listHot.clear();
                boBaoAdapter.notifyDataSetChanged();
                pageIndex = 1;
                swipeRefreshLayout.setLoadMoreEnable(true);
                loadBoBaoData();
            }
        });

        swipeRefreshLayout.setOnLoadMoreListener(new SwipReFreshLayoutExtended.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page is advanced before the request. onLoadFail steps it back so the same
                // page is asked for next time.
                pageIndex++;
                loadBoBaoData();
            }
        });
        swipeRefreshLayout.setLoadMoreEnable(true);
    }

    private void initBoBaoListView() {
        // The adapter receives the same list instances this activity fills and clears.
        boBaoAdapter = new BoBaoAdapter(this, list, listHot);
        boBaoListView.setLayoutManager(new LinearLayoutManager(this));
        boBaoListView.setAdapter(boBaoAdapter);
    }

}
