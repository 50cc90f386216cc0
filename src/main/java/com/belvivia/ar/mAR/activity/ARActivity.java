/*
 * Shows UnityPlayerActivity embedded inside this landscape activity. A LocalActivityManager starts
 * it as a child activity, and the child window's decor view is placed in the container frame. The
 * manager is given each of this activity's create, resume, pause, stop and destroy calls so that
 * the child follows the host's lifecycle.
 */
package com.belvivia.ar.mAR.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BaseLandscapeActivity;

public class ARActivity extends BaseLandscapeActivity {

    private LocalActivityManager mLocalActivityManager;

    @BindView(R.id.activity_ar_container)
    FrameLayout container;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_ar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The manager is built and given dispatchCreate before super.onCreate, so it already
        // exists if activityToView is reached during base-class setup; until then the field is
        // null.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initUI() {
        // Default nav title, replaced only when the starting intent carries a non-null "Title"
        // extra.
        String title = "AR资源";
        String extraTitle = getIntent().getStringExtra("Title");
        if (extraTitle != null) title = extraTitle;
        setNavTitle(title);
        showNavBar(false);

        activityToView();
    }

    public void activityToView() {
        Intent intent = new Intent();
        intent.setClass(this, UnityPlayerActivity.class);
        View view = null;
        // The child runs under an id equal to this class's name; startActivity can return null,
        // and then nothing is shown.
        Window window = mLocalActivityManager.startActivity(getClass().getName(), intent);
        if (window != null) view = window.getDecorView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setFocusableInTouchMode(true);
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The container is emptied first, so calling activityToView again swaps in the new
            // view instead of stacking a second one.
            container.removeAllViews();
            container.addView(view);
        }
    }

    @Override
    protected void onResume() {
        System.out.println("-----------------ARActivity onResume");
        mLocalActivityManager.dispatchResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        mLocalActivityManager.dispatchStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Passing isFinishing() tells the manager whether the child activities should finish along
        // with the host.
        mLocalActivityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLocalActivityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

}
