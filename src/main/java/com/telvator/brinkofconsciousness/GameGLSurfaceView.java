/*
 * Shows the game's OpenGL surface and turns touch input into calls on GameEngineInterface's native
 * methods. Each native call is wrapped in a Runnable passed to queueEvent. It therefore runs on
 * GLSurfaceView's render thread, in the order queued, on the same thread GameRenderer uses for
 * init, resize and drawing. The static mEventList is replaced by each constructor and lets other
 * code push logic events through the most recently created view.
 */
package com.telvator.brinkofconsciousness;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameGLSurfaceView extends GLSurfaceView
{
    /** Logic events for the engine, handed over on the GL thread in the order pushed. */
    public static class LogicEventList
    {
        private GLSurfaceView mView;

        LogicEventList(GLSurfaceView view)
        {
            mView = view;
        }

        /**
         * Can be called from any thread; the id is captured in the Runnable and inserted on the
         * render thread, after anything queued earlier.
         */
        public void pushLogicEvent(final int eventID)
        {
            mView.queueEvent(new Runnable()
            {
                public void run()
                {
                    GameEngineInterface.nativeInsertEvent(eventID);
                }
            });
        }
    }

    public static LogicEventList mEventList;

    /**
     * Decides which single-finger moves are forwarded, and is told of each down and up.
     */
    private DelayedTouchMoveInfo mTouchInfo = new DelayedTouchMoveInfo();

    public GameGLSurfaceView(Context context)
    {
        super(context);
        mEventList = new LogicEventList(this);
        setRenderer(new GameRenderer());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Coordinates are copied into finals because the Runnables run later on another thread,
        // after the MotionEvent may have been recycled.
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();

        // A single finger uses the single-touch natives with float coordinates. Other one-finger
        // actions, such as cancel, queue nothing but are still consumed.
        if (event.getPointerCount() == 1)
        {
            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                mTouchInfo.doTouch(x, y);
                queueEvent(new Runnable()
                {
                    public void run()
                    {
                        GameEngineInterface.nativeOnTouchDown(x, y);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // A move reaches the engine only when doMove accepts it.
                if (mTouchInfo.doMove(x, y))
                    queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            GameEngineInterface.nativeOnTouchMove(x, y);
                        }
                    });
                break;
            case MotionEvent.ACTION_UP:
                mTouchInfo.stop();
                queueEvent(new Runnable()
                {
                    public void run()
                    {
                        GameEngineInterface.nativeOnTouchUp(x, y);
                    }
                });
                break;
            }
            return true;
        }

        // several fingers: the changed one on down/up, all of them on move
        int first = 0, count = event.getPointerCount();
        if (action != MotionEvent.ACTION_MOVE)
        {
            first = event.getActionIndex();
            count = 1;
        }
        final int[] touchIDs = new int[count];
        final int[] touchXY = new int[count * 2];
        for (int i = 0; i < count; i++)
        {
            touchIDs[i] = event.getPointerId(first + i);
            touchXY[i * 2] = (int) event.getX(first + i);
            touchXY[i * 2 + 1] = (int) event.getY(first + i);
        }
        // ACTION_DOWN and ACTION_UP carry one pointer, so they are handled by the branch above and
        // only pointer down, move and pointer up arrive here.
        switch (action)
        {
        case MotionEvent.ACTION_POINTER_DOWN:
            queueEvent(new Runnable()
            {
                public void run()
                {
                    GameEngineInterface.nativeOnMTouchDown(touchIDs, touchXY);
                }
            });
            break;
        case MotionEvent.ACTION_MOVE:
            queueEvent(new Runnable()
            {
                public void run()
                {
                    GameEngineInterface.nativeOnMTouchMove(touchIDs, touchXY);
                }
            });
            break;
        case MotionEvent.ACTION_POINTER_UP:
            queueEvent(new Runnable()
            {
                public void run()
                {
                    GameEngineInterface.nativeOnMTouchUp(touchIDs, touchXY);
                }
            });
            break;
        }
        return true;
    }

    static class GameRenderer implements GLSurfaceView.Renderer
    {
        /**
         * onSurfaceCreated runs again whenever the EGL context is recreated; this flag limits
         * nativeInit to once per renderer.
         */
        private boolean mInitialized = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            if (!mInitialized)
            {
                GameEngineInterface.nativeInit();
                mInitialized = true;
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // Called after the surface is created and again on every size change, such as
            // rotation.
            GameEngineInterface.nativeResize(width, height);
        }

        public void onDrawFrame(GL10 gl)
        {
            GameEngineInterface.nativeRender();
        }
    }
}
