/*
 * Binds and unbinds the two BoBaoActivity views by id. The constructor finds the RecyclerView and
 * the refresh layout inside the source view and assigns them to the activity's fields; it fails if
 * either is missing or of the wrong type. unbind nulls both fields and drops the target.
 */
package com.belvivia.ar.xinBoBao.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;
import com.belvivia.ar.common.SwipReFreshLayoutExtended;

public class BoBaoActivity_ViewBinding<T extends BoBaoActivity> implements Unbinder {
    protected T target;

    @UiThread
    public BoBaoActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.boBaoListView = Utils.findRequiredViewAsType(source, R.id.bo_bao_recyclerView, "field 'boBaoListView'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.bo_bao_swipe_refresh, "field 'swipeRefreshLayout'", SwipReFreshLayoutExtended.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.boBaoListView = null;
        target.swipeRefreshLayout = null;

        this.target = null;
    }
}
