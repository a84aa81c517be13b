/*
 * Subclasses implement handleMsg and receive messages on the main looper, whatever thread sent
 * them.
 */
package cn.galdatro.pkmbZL.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler基类：弱引用持有Activity，Activity存活时才处理消息
 */
public abstract class BaseActivityHandler extends Handler {

    /**
     * Weak, so a message still queued cannot keep a finished activity in memory.
     */
    private final WeakReference<Activity> mActivityReference;

    protected BaseActivityHandler(Activity activity) {
        super(Looper.getMainLooper());
        mActivityReference = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivityReference.get();
        // A message arriving after the activity is collected or destroyed is dropped, so handleMsg
        // always gets a live activity.
        if (activity != null && !activity.isDestroyed()) {
            handleMsg(msg, activity);
        }
    }

    protected abstract void handleMsg(Message msg, Activity mActivity);
}
