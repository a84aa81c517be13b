/*
 * Template start for activities: subclasses supply a layout id and two setup hooks, and onCreate
 * calls them in one fixed order.
 */
package cn.galdatro.pkmbZL.activity;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;

/**
 * 页面基类：加载布局，绑定控件，再初始化控件和参数
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentResourceId());
        // Must follow setContentView, since the views it binds come from that layout.
        ButterKnife.bind(this);
        initView();
        init();
    }

    /**
     * 布局资源id
     */
    protected abstract int getContentResourceId();

    /**
     * 初始化控件
     */
    protected abstract void initView();

    /**
     * 初始化参数
     */
    protected abstract void init();
}
