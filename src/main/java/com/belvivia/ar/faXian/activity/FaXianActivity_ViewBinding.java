/*
 * Binds FaXianActivity's views with Butter Knife. The constructor finds the recycler view and the
 * extended swipe layout in the source view and assigns them to the activity's fields. unbind
 * clears both fields and the stored target.
 */
package com.belvivia.ar.faXian.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;
import com.belvivia.ar.common.SwipReFreshLayoutExtended;

public class FaXianActivity_ViewBinding<T extends FaXianActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FaXianActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.faXianListView = Utils.findRequiredViewAsType(source, R.id.fa_xian_recyclerView, "field 'faXianListView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fa_xian_swipe_refresh, "field 'swipeRefreshLayout'", SwipReFreshLayoutExtended.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.faXianListView = null;
    target.swipeRefreshLayout = null;

    this.target = null;
  }
}
