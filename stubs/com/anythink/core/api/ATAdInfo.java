// Stand-in for the ad network SDK, which is not served and not rebuilt: the info about a shown ad.
package com.anythink.core.api;

public class ATAdInfo {
}
