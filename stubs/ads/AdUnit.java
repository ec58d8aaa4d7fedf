// Stand-in for the ad network SDK's ad unit types; the network itself is not rebuilt.
package ads;

public enum AdUnit {
	interstitial
}
