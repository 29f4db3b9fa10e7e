// Part of the ad SDK stand-in (see UnityAds): the code passes it empty.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
