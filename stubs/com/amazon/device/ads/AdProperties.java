// Stands in for the Amazon Mobile Ads SDK's AdProperties, used as a type only.
package com.amazon.device.ads;

public class AdProperties {
}
