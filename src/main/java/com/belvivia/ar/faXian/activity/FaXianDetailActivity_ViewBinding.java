/*
 * Binds the detail screen's pull-to-refresh layout into its activity field and clears it again.
 * The constructor needs the inflated layout, and unbind may run only once.
 */
package com.belvivia.ar.faXian.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class FaXianDetailActivity_ViewBinding<T extends FaXianDetailActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FaXianDetailActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws, naming the field, when the id is missing or is not a SwipeRefreshLayout.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fa_xian_detail_container, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.swipeRefreshLayout = null;

    this.target = null;
  }
}
