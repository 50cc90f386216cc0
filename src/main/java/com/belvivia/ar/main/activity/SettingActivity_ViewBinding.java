/*
 * Butter Knife binding for SettingActivity. The constructor fills the activity's nine view fields
 * by id from source: four tab CheckBoxes, the clean and check-update buttons, the pager and two
 * labels. unbind nulls them again. No listeners are attached here; the activity wires its own.
 */
package com.belvivia.ar.main.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivia.ar.R;

public class SettingActivity_ViewBinding<T extends SettingActivity> implements Unbinder {
  protected T target;

  /**
   * Each lookup throws IllegalStateException naming the field if its id is missing from source or
   * the view has the wrong type, so a layout mismatch shows up at bind time.
   */
  @UiThread
  public SettingActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.btnRestTime = Utils.findRequiredViewAsType(source, R.id.setting_btnRestTime, "field 'btnRestTime'", CheckBox.class);
    target.btnFeedback = Utils.findRequiredViewAsType(source, R.id.setting_btnFeedback, "field 'btnFeedback'", CheckBox.class);
    target.btnAbout = Utils.findRequiredViewAsType(source, R.id.setting_btnAbout, "field 'btnAbout'", CheckBox.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.setting_btnShare, "field 'btnShare'", CheckBox.class);
    target.btnClean = Utils.findRequiredView(source, R.id.setting_btnClean, "field 'btnClean'");
    target.btnCheckUpdate = Utils.findRequiredView(source, R.id.setting_btnCheckUpdate, "field 'btnCheckUpdate'");
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.setting_viewPager, "field 'viewPager'", ViewPager.class);
    target.txtCache = Utils.findRequiredViewAsType(source, R.id.setting_txtCache, "field 'txtCache'", TextView.class);
    target.txtVersion = Utils.findRequiredViewAsType(source, R.id.setting_txtVer, "field 'txtVersion'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against unbinding twice, since target is nulled at the end of this method.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields lets the views be collected even if the activity object lingers.
    target.btnRestTime = null;
    target.btnFeedback = null;
    target.btnAbout = null;
    target.btnShare = null;
    target.btnClean = null;
    target.btnCheckUpdate = null;
    target.viewPager = null;
    target.txtCache = null;
    target.txtVersion = null;

    this.target = null;
  }
}
