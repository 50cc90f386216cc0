package com.belvivia.ar.xinBoBao.adapter;

import android.app.Activity;

import com.belvivia.ar.xinBoBao.entity.BoBaoEntity;
import com.hannesdorfmann.adapterdelegates3.ListDelegationAdapter;

import java.util.List;

/**
 * News rows: the ad (type 1), the hot block (type 2, filled from the hot items) and the articles
 * (type 3).
 */
public class BoBaoAdapter extends ListDelegationAdapter<List<BoBaoEntity.BoBaoInfo>> {

    public BoBaoAdapter(Activity activity, List<BoBaoEntity.BoBaoInfo> items, List<BoBaoEntity.BoBaoInfo> hotItems) {
        delegatesManager.addDelegate(new AdvertDelgAdapter(activity));
        delegatesManager.addDelegate(new HotDelgAdapter(activity, hotItems));
        delegatesManager.addDelegate(new ListDelgAdapter(activity));
        setItems(items);
    }
}
