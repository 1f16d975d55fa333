package com.quaderex.notebook;

import com.quaderex.notebook.base.BaseActivity;

/**
 * The launcher page: the web app over this page's own (hidden) layout.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void initData() {
    }
}
