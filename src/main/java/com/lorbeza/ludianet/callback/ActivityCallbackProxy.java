/*
 * Wraps an IActivityCallback so each lifecycle call is posted to a Handler and runs later on that
 * handler's thread, not inside the caller. The Handler is created in the constructor with no
 * looper argument, so it binds to the constructing thread's Looper, and that thread must have one.
 * Each parent method gets one prebuilt Runnable, so posting allocates nothing; posting the same
 * event twice queues it twice. With a null parent no Handler is made and every method does
 * nothing.
 */
package com.lorbeza.ludianet.callback;

import android.os.Handler;

public class ActivityCallbackProxy implements IActivityCallback
{
    private final Handler _handler;
    private final Runnable _runnableNewIntent;
    private final Runnable _runnableStart;
    private final Runnable _runnableResume;
    private final Runnable _runnablePause;
    private final Runnable _runnableStop;

    public ActivityCallbackProxy(final IActivityCallback parent)
    {
        if (parent == null)
        {
            _handler = null;
            _runnableNewIntent = null;
            _runnableStart = null;
            _runnableResume = null;
            _runnablePause = null;
            _runnableStop = null;
            return;
        }
        // Posts from one thread are queued in posting order, so the parent sees events in the
        // order this proxy received them.
        _handler = new Handler();
        _runnableNewIntent = new Runnable()
        {
            @Override
            public void run()
            {
                parent.onNewIntent();
            }
        };
        _runnableStart = new Runnable()
        {
            @Override
            public void run()
            {
                parent.onStart();
            }
        };
        _runnableResume = new Runnable()
        {
            @Override
            public void run()
            {
                parent.onResume();
            }
        };
        _runnablePause = new Runnable()
        {
            @Override
            public void run()
            {
                parent.onPause();
            }
        };
        _runnableStop = new Runnable()
        {
            @Override
            public void run()
            {
                parent.onStop();
            }
        };
    }

    @Override
    public void onNewIntent()
    {
        if (_handler != null)
            _handler.post(_runnableNewIntent);
    }

    @Override
    public void onStart()
    {
        if (_handler != null)
            _handler.post(_runnableStart);
    }

    @Override
    public void onResume()
    {
        if (_handler != null)
            _handler.post(_runnableResume);
    }

    @Override
    public void onPause()
    {
        if (_handler != null)
            _handler.post(_runnablePause);
    }

    @Override
    public void onStop()
    {
        if (_handler != null)
            _handler.post(_runnableStop);
    }
}
