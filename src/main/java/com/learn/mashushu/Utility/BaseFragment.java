/*
 * Fragment base holding a Handler field for subclasses, which must implement initView.
 */
package com.learn.mashushu.Utility;

import android.os.Handler;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected Handler mHandler;

    protected abstract void initView();

}
