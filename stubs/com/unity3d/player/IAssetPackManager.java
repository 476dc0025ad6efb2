// Stand-in for the interface that Unity's player defines and the game calls; Unity is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

public interface IAssetPackManager {
    void cancelPacks(String[] packNames);

    String getPackPath(String packName);

    void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback cb);

    void removePack(String packName);

    Object registerListener(IAssetPackManagerDownloadStatusCallback cb);

    void requestPackStates(String[] packNames, IAssetPackManagerDownloadStatusCallback cb);

    void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback cb);

    void unregisterListener(Object listener);
}
