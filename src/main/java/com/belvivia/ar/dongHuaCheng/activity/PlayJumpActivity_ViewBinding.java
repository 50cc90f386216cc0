/*
 * Binds this activity's views for ButterKnife: the constructor finds the container and mask by id
 * in the source view and stores them in the target's package fields. unbind nulls those fields and
 * the target, so calling it a second time throws IllegalStateException.
 */
package com.belvivia.ar.dongHuaCheng.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class PlayJumpActivity_ViewBinding<T extends PlayJumpActivity> implements Unbinder {
  protected T target;

  @UiThread
  public PlayJumpActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.play_jump_container, "field 'container'", LinearLayout.class);
    target.maskView = Utils.findRequiredView(source, R.id.play_jump_mask, "field 'maskView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.container = null;
    target.maskView = null;

    this.target = null;
  }
}
