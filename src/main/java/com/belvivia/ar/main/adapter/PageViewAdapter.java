/*
 * Serves each view of the list as one pager page, adding it to the container when instantiated and
 * removing it when destroyed. The list is stored, not copied, and its size is the page count.
 */
package com.belvivia.ar.main.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views, one view a page.
 */
public class PageViewAdapter extends PagerAdapter {
    private List<View> listView;

    public PageViewAdapter(List<View> listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return listView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, so identity decides the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = listView.get(position);
        // A view can have only one parent, so destroyItem must remove it before the pager asks for
        // that position again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
