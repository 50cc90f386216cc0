/*
 * Binds the AR screen's FrameLayout container into its activity field and clears it again. The
 * constructor needs the inflated layout, and unbind may run only once.
 */
package com.belvivia.ar.mAR.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class ARActivity_ViewBinding<T extends ARActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ARActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws, naming the field, when the id is missing or is not a FrameLayout.
    target.container = Utils.findRequiredViewAsType(source, R.id.activity_ar_container, "field 'container'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.container = null;

    this.target = null;
  }
}
