/*
 * Wraps a list of discovery items in a delegation adapter that has a single row delegate.
 */
package com.belvivia.ar.faXian.adapter;

import android.app.Activity;

import com.belvivia.ar.faXian.entity.FaXianEntity;
import com.hannesdorfmann.adapterdelegates3.ListDelegationAdapter;

import java.util.List;

/**
 * Discovery rows, all of one kind.
 */
public class FaXianAdapter extends ListDelegationAdapter<List<FaXianEntity.FaXianInfo>> {

    public FaXianAdapter(Activity activity, List<FaXianEntity.FaXianInfo> items) {
        // This is the only delegate, so it has to accept every item, or the delegates manager
        // finds no view type for that row.
        delegatesManager.addDelegate(new ListDelgAdapter(activity));
        setItems(items);
    }
}
