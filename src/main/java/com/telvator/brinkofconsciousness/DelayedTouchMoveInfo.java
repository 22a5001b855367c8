/*
 * Tracks one touch so that moves count only after the pointer leaves a 10-unit radius around the
 * touch-down point: doTouch records the point when idle, and doMove returns true once past that
 * radius and on every call after, until stop resets to idle.
 */
package com.telvator.brinkofconsciousness;

class DelayedTouchMoveInfo
{
    public float mClickX, mClickY;
    public int mState = STATE_NONE;

    public static final  int STATE_NONE  = 0;
    public static final  int STATE_TOUCHED = 1;
    public static final  int STATE_MOVING = 2;

    public boolean doMove(float x, float y)
    {
        boolean res = false;
        if (mState != STATE_NONE)
        {
            if (mState == STATE_TOUCHED)
            {
                float dx = mClickX - x;
                float dy = mClickY - y;
                float dx2dy2 = dx*dx + dy*dy;
                // Squared compare: an offset of (6, 8) gives exactly 100 and stays touched.
                if (dx2dy2 > (10 * 10))
                {
                    mState = STATE_MOVING;
                }
                else
                    return res;
            }
            res = true;
        }
        return res;
    }

    public void doTouch(float x, float y)
    {
        if (mState == STATE_NONE)
        {
            mState = STATE_TOUCHED;
            mClickX = x;
            mClickY = y;
        }
    }

    public void stop()
    {
        mState = STATE_NONE;
    }
}
