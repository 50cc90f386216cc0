/*
 * Inflates the about-us layout once in the constructor and writes the app version into its label;
 * getView returns that same inflated view each time.
 */
package com.belvivia.ar.main.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.CommonUtil;

public class SettingAboutUsView {

    private View rootView;
    private TextView txtVerCode;

    public SettingAboutUsView(Context context){
        rootView = View.inflate(context.getApplicationContext(),R.layout.setting_about_us,null);

        txtVerCode = (TextView) rootView.findViewById(R.id.setting_about_us_txtVerCode);
        // The version name is shown with a leading V, so a version name of 1.2.0 reads V1.2.0.
        txtVerCode.setText("V"+ CommonUtil.getAppVersionName(context));
    }

    public View getView(){
        return rootView;
    }
}
