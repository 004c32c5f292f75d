// Stand-in for the Amazon Mobile Ads SDK's DefaultAdListener (util/AdHelper extends it and
// overrides nothing).
package com.amazon.device.ads;

public class DefaultAdListener {
}
