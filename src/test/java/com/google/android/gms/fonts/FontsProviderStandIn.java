/*
 * Makes the device look as if a package serving downloadable fonts were installed. It builds a
 * ProviderInfo and PackageInfo for FontsProvider's package and authority, and signs the package
 * with the first entry of R.array.font_certificates_prod. It then installs the package into
 * Robolectric's package manager and registers a FontsProvider under the authority, so
 * content-resolver queries reach it.
 */
package com.google.android.gms.fonts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.ixneren.android.common.lib.R;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's part for tests and the start: Google Play services installed with its font provider
 * (Robolectric has none), signed with the release certificate the app's font requests name.
 */
public final class FontsProviderStandIn {
  private FontsProviderStandIn() {
  }

  public static void register(Application app) {
    ProviderInfo info = new ProviderInfo();
    info.authority = FontsProvider.AUTHORITY;
    info.packageName = FontsProvider.PACKAGE;
    info.name = FontsProvider.class.getName();
    info.exported = true;
    // One ApplicationInfo is shared by the provider and the package.
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = FontsProvider.PACKAGE;
    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = FontsProvider.PACKAGE;
    packageInfo.applicationInfo = info.applicationInfo;
    packageInfo.providers = new ProviderInfo[] {info};
    // Only the first entry is used; it is Base64 text, decoded into the signature's bytes.
    String certificate = app.getResources().getStringArray(R.array.font_certificates_prod)[0];
    packageInfo.signatures = new Signature[] {new Signature(Base64.decode(certificate, Base64.DEFAULT))};
    shadowOf(app.getPackageManager()).installPackage(packageInfo);

    FontsProvider provider = new FontsProvider();
    provider.attachInfo(app, info);
    ShadowContentResolver.registerProviderInternal(FontsProvider.AUTHORITY, provider);
  }
}
