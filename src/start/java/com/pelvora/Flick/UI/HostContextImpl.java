package com.pelvora.Flick.UI;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's service binding as Android does it: an implicit service intent is refused only for
 * apps that target Lollipop or later (Robolectric refuses it for every app).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
