/*
 * Binds the splash screen's jump button and its two images into the activity's fields, then nulls
 * them on unbind. The constructor needs the inflated layout, and unbind may run only once.
 */
package com.belvivia.ar.main.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SplashActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming its field, when the id is missing or has another view type, so a
    // layout change breaks binding at once.
    target.btnJump = Utils.findRequiredViewAsType(source, R.id.splash_btnJump, "field 'btnJump'", Button.class);
    target.imageAnime = Utils.findRequiredViewAsType(source, R.id.splash_imageAnime, "field 'imageAnime'", ImageView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.splash_imageView, "field 'imageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnJump = null;
    target.imageAnime = null;
    target.imageView = null;

    this.target = null;
  }
}
