// Part of the small working replacement of Play Asset Delivery, which is not served.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
