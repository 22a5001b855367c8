/*
 * Bundles one UI or store action with two integer arguments as a Runnable, and run() carries out
 * the action: the first argument serves as an on/off flag or a phase number, and the second as a
 * progress value.
 */
package com.telvator.brinkofconsciousness;

class  SyncHandler implements Runnable
{
    public static enum SyncHandlerActions
    {
        // Generic
        actTurnBannerBFG,
        actShowActivity,
        actBFGPurchase,
        // Specific
        actShowMessageSavePicOk,
        // Restore Progress
        actProgress,
    }

    public SyncHandler(SyncHandlerActions action, int param1, int param2)
    {
        mAction = action;
        mParam1 = param1;
        mParam2 = param2;
    }

    public void run()
    {

        switch(mAction)
        {
        case actTurnBannerBFG:
            // Any non-zero first argument starts the ad controller; zero stops it.
            if( mParam1!=0 )
                BFGInterface.sharedInstance().GetBigFishAdController().start();
            else
                BFGInterface.sharedInstance().GetBigFishAdController().stop();
            break;
        case actShowActivity:
            GameEngineInterface.doShowActivity( mParam1!=0);
            break;
        case actBFGPurchase:
        	BFGInterface.doBfgAppPurchase();
        	break;
        	
        case actShowMessageSavePicOk:
        	GameEngineInterface.doShowMessageSavePicOk(mParam1 !=0 );
        	break;
        case actProgress:
        	// The first argument picks the phase: 0 starts, 1 reports the second argument as
        	// progress, 2 finishes; any other value does nothing.
        	switch( mParam1 )
        	{
        	case 0:   GameEngineInterface._doStartRestoreProgress();		break;
        	case 1:   GameEngineInterface._doRestoreProgress(mParam2);		break;
        	case 2:   GameEngineInterface._doFinishRestoreProgress();		break;
        	}
        default:
            break;
        }
    }

    public SyncHandlerActions mAction;

    public int mParam1;

    public int mParam2;
}
