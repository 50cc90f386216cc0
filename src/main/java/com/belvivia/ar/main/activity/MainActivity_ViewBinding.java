/*
 * Butter Knife binding for MainActivity. The constructor looks up the activity's image, text and
 * button views in the given root view and stores them in the target's fields. It also wires three
 * clickable views to the activity's changeNet, goToSetting and goAR methods. unbind reverses this
 * by nulling the fields and detaching the listeners, and it may run only once.
 */
package com.belvivia.ar.main.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * Each of these three fields holds one clickable view, so unbind can later detach that view's
   * listener.
   */
  private View view2131492988;

  private View view2131492990;

  private View view2131492991;

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException if the id is absent from source or the
    // view has another type, and the quoted description names the field in that error.
    target.imgBobaoMsg = Utils.findRequiredViewAsType(source, R.id.index_image_bobao_msg, "field 'imgBobaoMsg'", ImageView.class);
    target.imgTabA = Utils.findRequiredViewAsType(source, R.id.index_image_tab_bobao, "field 'imgTabA'", ImageView.class);
    target.imgTabB = Utils.findRequiredViewAsType(source, R.id.index_image_tab_donghuacheng, "field 'imgTabB'", ImageView.class);
    target.imgTabC = Utils.findRequiredViewAsType(source, R.id.index_image_tab_ar, "field 'imgTabC'", ImageView.class);
    target.imgTabD = Utils.findRequiredViewAsType(source, R.id.index_image_tab_faxian, "field 'imgTabD'", ImageView.class);
    target.txtTitleA = Utils.findRequiredViewAsType(source, R.id.index_txtBobao, "field 'txtTitleA'", TextView.class);
    target.txtTitleB = Utils.findRequiredViewAsType(source, R.id.index_txtDonghuacheng, "field 'txtTitleB'", TextView.class);
    target.txtTitleC = Utils.findRequiredViewAsType(source, R.id.index_txtAR, "field 'txtTitleC'", TextView.class);
    target.txtTitleD = Utils.findRequiredViewAsType(source, R.id.index_txtFaXian, "field 'txtTitleD'", TextView.class);
    target.btnRefresh = Utils.findRequiredView(source, R.id.index_btn_refresh, "field 'btnRefresh'");
    // One lookup serves both the btnChangeNet field and the changeNet click handler, so the
    // description names both for the error message.
    view = Utils.findRequiredView(source, R.id.index_btn_changeNet, "field 'btnChangeNet' and method 'changeNet'");
    target.btnChangeNet = Utils.castView(view, R.id.index_btn_changeNet, "field 'btnChangeNet'", Button.class);
    view2131492988 = view;
    // DebouncingOnClickListener suppresses clicks that arrive before it re-enables itself, which
    // guards changeNet against rapid double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeNet();
      }
    });
    view = Utils.findRequiredView(source, R.id.index_image_btn_setting, "method 'goToSetting'");
    view2131492990 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.index_image_btn_ar, "method 'goAR'");
    view2131492991 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goAR();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails fast here, because the first one cleared target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgBobaoMsg = null;
    target.imgTabA = null;
    target.imgTabB = null;
    target.imgTabC = null;
    target.imgTabD = null;
    target.txtTitleA = null;
    target.txtTitleB = null;
    target.txtTitleC = null;
    target.txtTitleD = null;
    target.btnRefresh = null;
    target.btnChangeNet = null;

    // Removing the listeners drops the views' references to anonymous listeners that capture
    // target, so a view that outlives the activity does not keep the activity reachable.
    view2131492988.setOnClickListener(null);
    view2131492988 = null;
    view2131492990.setOnClickListener(null);
    view2131492990 = null;
    view2131492991.setOnClickListener(null);
    view2131492991 = null;

    this.target = null;
  }
}
