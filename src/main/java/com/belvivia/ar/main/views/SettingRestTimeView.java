/*
 * Shows the rest-time choices as six buttons, each tagged with its minutes value, where 0 is the
 * last option. On build it marks the button matching the stored rest time. A tap stores the tag
 * value through SharePreHelper, calls RestHandler.reset, logs an analytics event and moves the
 * check mark. Button order in listBtn defines the index that setCheck uses, so it must stay in
 * step with the index switch in initRestTime.
 */
package com.belvivia.ar.main.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.RestHandler;
import com.belvivia.ar.common.SharePreHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 休息
 */
public class SettingRestTimeView {

    private View rootView;

    /**
     * Holds the buttons in the order 10, 15, 20, 30, 60, 0, giving indices 0 to 5 for setCheck.
     */
    private List<View> listBtn;

    private View btn10;
    private View btn15;
    private View btn20;
    private View btn30;
    private View btn60;
    private View btnNo;

    private int restTime;

    private Context context;


    public SettingRestTimeView(Context context){
        this.context = context;

        rootView = View.inflate(context.getApplicationContext(),R.layout.setting_rest_time,null);

        listBtn = new ArrayList<View>();

        btn10 = rootView.findViewById(R.id.setting_rest_btn10);
        btn15 = rootView.findViewById(R.id.setting_rest_btn15);
        btn20 = rootView.findViewById(R.id.setting_rest_btn20);
        btn30 = rootView.findViewById(R.id.setting_rest_btn30);
        btn60 = rootView.findViewById(R.id.setting_rest_btn60);
        btnNo = rootView.findViewById(R.id.setting_rest_btnNo);

        // The tags are the minute values that a click stores as the rest time. The tags are read
        // back as Integer and unboxed in the click handler, so they must stay int values.
        btn10.setTag(10);
        btn15.setTag(15);
        btn20.setTag(20);
        btn30.setTag(30);
        btn60.setTag(60);
        btnNo.setTag(0);

        listBtn.add(btn10);
        listBtn.add(btn15);
        listBtn.add(btn20);
        listBtn.add(btn30);
        listBtn.add(btn60);
        listBtn.add(btnNo);

        initClickListener();

        initRestTime();
    }

    private void initClickListener() {
        for(int i = 0 ; i < listBtn.size() ; i++){
            // Each button gets its own list index baked into the listener, so a click checks
            // itself without searching the list.
            setClickListener(listBtn.get(i),i);
        }
    }

    private void setClickListener(View view, final int index) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the minutes from the clicked view's tag. For example, tapping the fourth
                // button stores 30 and calls setCheck(3).
                int restTime = (int)view.getTag();
                SharePreHelper.getInstance(context).setRestTime(restTime);
                RestHandler.reset();
                countEvent(restTime);//软件设置中休息时间选择统计
                setCheck(index);
            }
        });
    }

    /**
     * Maps each allowed minute value to its own analytics event name; other values log nothing.
     */
    private void countEvent(int restTime) {
        switch(restTime){

            case 10:
                MobclickAgent.onEvent(context,"xxsj_10mins");
                break;

            case 15:
                MobclickAgent.onEvent(context,"xxsj_15mins");
                break;

            case 20:
                MobclickAgent.onEvent(context,"xxsj_20mins");
                break;

            case 30:
                MobclickAgent.onEvent(context,"xxsj_30mins");
                break;

            case 60:
                MobclickAgent.onEvent(context,"xxsj_1h");
                break;

            case 0:
                MobclickAgent.onEvent(context,"xxsj_bxs");
                break;

        }
    }

    /**
     * Every button is a ViewGroup whose first child, when it is an ImageView, carries the check
     * icon. The chosen index gets the highlight background and icon, and every other button gets a
     * transparent background and no icon.
     */
    private void setCheck(int index) {
        ImageView imageView = null;
        for(int i = 0 ; i < listBtn.size() ; i++) {
            View btn = listBtn.get(i);

            ViewGroup vg = ((ViewGroup) btn);

            if(vg != null){
                View viewTemp = vg.getChildAt(0);
                if(viewTemp != null && viewTemp instanceof ImageView) {
                    imageView = (ImageView) viewTemp;
                }
            }

            if(i == index){
                btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_rest_time_bg));
                if(imageView != null) {
                    imageView.setImageResource(R.drawable.icon_setting_rest_check);
                }
            }else{
                btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));
                if(imageView != null) {
                    imageView.setImageDrawable(null);
                }

            }
        }

    }

    private void initRestTime() {
        SharePreHelper sharePreHelper = SharePreHelper.getInstance(context);

        int restTime = sharePreHelper.getRestTime();

        // Translates the stored minutes back to a list index, for example 60 to index 4. A stored
        // value outside the six options matches no case, and no button is marked.
        switch(restTime) {
            case 10:
                setCheck(0);
                break;

            case 15:
                setCheck(1);
                break;

            case 20:
                setCheck(2);
                break;

            case 30:
                setCheck(3);
                break;

            case 60:
                setCheck(4);
                break;

            case 0:
                setCheck(5);
                break;
        }
    }

    public View getView(){
        return rootView;
    }
}
