// Stand-in for Facebook Audience Network's Ad: any ad that listeners are told about.
package com.facebook.ads;

public interface Ad {
}
