// Stand-in for the ICBC variant of the vendor's audio-jack transport (not shipped), chosen by
// AndroidDeviceApi.init(ctx, "AudioDevice", "ICBC_DRIVER"); it works like AudioManager.
package com.cylalix.audio.manage;

public class AudioManager_ICBC extends AudioManager {
}
