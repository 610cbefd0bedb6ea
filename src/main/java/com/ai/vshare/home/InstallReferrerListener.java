/*
 * Handles the install referrer connection that HomeActivity.onCreate starts at most once per
 * install. On response code 0 (OK), it reads the referrer details, passes them to
 * HomeActivity.applyInstallReferrer, and ends the connection. Any other response code does nothing
 * and leaves the connection open. A disconnect is ignored, and no reconnection is tried.
 */
package com.ai.vshare.home;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

final class InstallReferrerListener
    implements InstallReferrerStateListener
{
    final HomeActivity activity;
    final InstallReferrerClient referrerClient;

    InstallReferrerListener(HomeActivity activity, InstallReferrerClient referrerClient)
    {
        this.activity = activity;
        this.referrerClient = referrerClient;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode)
    {
        switch (responseCode)
        {
            case 0:
              try
              {
                HomeActivity.applyInstallReferrer(this.referrerClient.getInstallReferrer());
                this.referrerClient.endConnection();
                break;
              }
              catch (RemoteException e)
              {
                // If reading the referrer throws, endConnection is skipped as well.
                break;
              }
            default:
              break;
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected()
    {
    }
}
