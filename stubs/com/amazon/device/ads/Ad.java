// Stands in for the Amazon Mobile Ads SDK's Ad: what a listener's callbacks report about.
package com.amazon.device.ads;

public interface Ad {
}
