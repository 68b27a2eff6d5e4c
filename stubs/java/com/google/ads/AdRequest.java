// Stand-in for the old AdMob SDK's AdRequest (not served here); ads are not rebuilt.
package com.google.ads;

public class AdRequest {
}
