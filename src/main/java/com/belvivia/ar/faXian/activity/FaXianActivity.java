/*
 * Shows a paged list of items fetched from a web service in a RecyclerView, with pull-to-refresh
 * and load-more on an extended swipe layout. initUI builds the shared list, resolves the service,
 * sets the title, wires the swipe listeners and the adapter, then starts the first load. The
 * pageIndex field and the list are shared by the swipe listeners and the load callback. Refresh
 * clears the list and resets to page one, load-more raises the page before loading, and a failed
 * later page steps it back. Adapter rows open a share dialog through showShareDialog, and the
 * dialog is closed on finish and on destroy.
 */
package com.belvivia.ar.faXian.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BasePortraitActivity;
import com.belvivia.ar.common.ShareDialog;
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.common.SwipReFreshLayoutExtended;
import com.belvivia.ar.common.WebRequestHelp;
import com.belvivia.ar.faXian.adapter.FaXianAdapter;
import com.belvivia.ar.faXian.entity.FaXianEntity;
import com.belvivia.ar.faXian.webservice.FaXianService;

import java.util.ArrayList;
import java.util.List;

public class FaXianActivity extends BasePortraitActivity {
    @BindView(R.id.fa_xian_recyclerView)
    RecyclerView faXianListView;

    @BindView(R.id.fa_xian_swipe_refresh)
    SwipReFreshLayoutExtended swipeRefreshLayout;

    /**
     * One-based page number sent with each request; it only changes through refresh, load-more and
     * a failed load.
     */
    private int pageIndex = 1;
    private FaXianAdapter adapter;
    /**
     * The same instance is handed to the adapter, so every change here must be followed by a
     * notify call on the adapter.
     */
    private List<FaXianEntity.FaXianInfo> list;
    private FaXianService service;
    private ShareDialog dialog;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_fa_xian;
    }

    @Override
    protected void initUI() {
        String title = "发现";
        list = new ArrayList<>();
        service = WebRequestHelp.getInstant(getApplication()).getService(FaXianService.class, "https://route.example/erar/arapp/v1/");
        // A Title extra, when present, replaces the default navigation title.
        String extraTitle = getIntent().getStringExtra("Title");
        if(extraTitle!=null){
            title = extraTitle;
        }
        setNavTitle(title);
        initSwipeRefresh();
        // The adapter must exist before loadFaXianData runs, because the success callback calls
        // notifyDataSetChanged on it.
        initFaXianListView();
        loadFaXianData();
        initShareDialog();
    }

    private void initShareDialog() {
        dialog = new ShareDialog(this);
    }

    public void showShareDialog(ShareUtil.ShareInfo info){
        dialog.setShareInfo(info);
        dialog.show();
    }


    private void loadFaXianData() {
        showLoading(true);
        swipeRefreshLayout.setRefreshing(true);
        // Requests page pageIndex and appends the results to the list rather than replacing it, so
        // earlier pages stay on screen.
        WebRequestHelp.getInstant(getApplication()).startRun(service.getFaXianInfo(pageIndex), new WebRequestHelp.OnLoadDataListener<FaXianEntity>() {
            @Override
            public void onLoadSuccess(FaXianEntity entity) {
                if(entity!=null && entity.getResult()!=null) {
                    List<FaXianEntity.FaXianInfo> infos = entity.getResult();
                    list.addAll(infos);
                    adapter.notifyDataSetChanged();

                    // A page with fewer than five items is treated as the last one. For example,
                    // three items disable load-more, while five keep it on.
                    if(infos.size()<5){
                        swipeRefreshLayout.setLoadMoreEnable(false);
                    }
                    else{
                        swipeRefreshLayout.setLoadMoreEnable(true);
                    }
                }
                else{
                    // A null entity or null result also ends paging.
                    swipeRefreshLayout.setLoadMoreEnable(false);
                }
                // Both the success path and the failure path clear the loading overlay and both
                // swipe indicators.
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
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setLoadingMore(false);
            }
        });
    }


    private void initSwipeRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the reload keeps the new page one from being
                // appended after stale items.
                list.clear();
                adapter.notifyDataSetChanged();
                pageIndex = 1;
                // Load-more is turned back on because a short last page may have switched it off.
                swipeRefreshLayout.setLoadMoreEnable(true);
                loadFaXianData();
            }
        });
        swipeRefreshLayout.setOnLoadMoreListener(new SwipReFreshLayoutExtended.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page is raised before the request. If the request fails, onLoadFail lowers
                // it again, so the same page is asked for next time.
                pageIndex++;
               loadFaXianData();
            }
        });
        swipeRefreshLayout.setLoadMoreEnable(true);
    }

    private void initFaXianListView() {
        adapter = new FaXianAdapter(this, list);
        faXianListView.setLayoutManager(new LinearLayoutManager(this));
        faXianListView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        // Both finish and onDestroy close the dialog. The null check covers a dialog that was
        // never created.
        if(dialog!=null){
            dialog.close();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if(dialog!=null){
            dialog.close();
        }
        super.onDestroy();
    }
}
