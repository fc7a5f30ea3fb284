/*
 * Builds a navigation drawer, and a dialog fragment, that list sibling apps in an order read from
 * remote config. getDrawerOrder turns the comma-separated config value into package names, and
 * every entry except the running app's own package is drawn either from the static appInfos
 * registry (bundled icon and title) or from the first ad offer whose id matches (offer title and
 * icon from loadOfferIcon). Both surfaces send clicks to the static launchApp, which records
 * analytics and then opens the installed app or a promo screen. The registry is filled by the
 * first drawer constructed, so the dialog can show registered apps only after a drawer exists in
 * the process.
 */
package com.ixneren.photosuite.drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.Drawer;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.photosuite.analytics.PhotoSuiteAnalytics;
import com.ixneren.photosuite.lib.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A drawer with other PhotoSuite apps.
 */
public class PhotoSuiteDrawer extends Drawer {

    /**
     * A dialog listing the other PhotoSuite apps. Can be shown from getSupportFragmentManager().
     */
    public static class PhotosuiteDrawerDialogFragment extends DialogFragment {

        /**
         * Used for both registered and offer-based rows. The activity is read when the row is
         * clicked, not when the dialog is built, and the dialog closes after the launch attempt.
         */
        private void setItemClickListener(View view, final String packageName) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchApp(getActivity(), packageName);
                    dismiss();
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // A null parent is passed because the view is handed to the AlertDialog through
            // setView, which provides its layout.
            View view = inflater.inflate(R.layout.photosuite_g, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });

            builder.setTitle(R.string.drawer_m);
            builder.setView(view);

            // Rows are appended here in drawer order. An entry gets no row if it is the running
            // app, or if it matches neither a registered app nor an offer.
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.k);

            String[] drawerOrder = getDrawerOrder();
            String currentPackage = AndroidUtil.getPackageName(getContext());

            // Example: with the order "a,b,c" while running as b, only a and c can produce rows.
            for (String packageNameToInclude : drawerOrder) {
                if (!packageNameToInclude.equals(currentPackage)) {
                    View itemView = inflater.inflate(R.layout.photosuite_h, null);
                    ImageView iconImageView = (ImageView) itemView.findViewById(R.id.x);
                    TextView textView = (TextView) itemView.findViewById(R.id.y);

                    if (appInfos.containsKey(packageNameToInclude)) {
                        AppInfo appInfo = appInfos.get(packageNameToInclude);
                        iconImageView.setImageResource(appInfo.iconResId.intValue());
                        textView.setText(appInfo.titleResId);

                        setItemClickListener(itemView, packageNameToInclude);
                        linearLayout.addView(itemView);
                    } else {
                        // This path is reached only for packages missing from the registry. A null
                        // offer list adds nothing for this entry.
                        List<Offer> offers = IxnerenAds.get().getOffers();
                        if (offers != null) {
                            for (Offer offer : offers) {
                                String offerId = offer.getId();
                                // This uses the same prefix rule as the drawer constructor, so the
                                // dialog and the drawer match offers the same way.
                                if (offerId.startsWith(".")) {
                                    offerId = "com.ixneren" + offerId;
                                }

                                if (offerId.equals(packageNameToInclude)) {
                                    Bitmap bitmap = loadOfferIcon(getContext(), offer);
                                    iconImageView.setImageBitmap(bitmap);
                                    textView.setText(offer.getTitle());

                                    setItemClickListener(itemView, packageNameToInclude);
                                    linearLayout.addView(itemView);

                                    // Only the first offer with a matching id becomes a row. Any
                                    // later duplicates are ignored.
                                    break;
                                }

                            }
                        }
                    }
                }
            }

            return builder.create();
        }

    }

    /**
     * Holds per-app data for the registry. A non-null activityClass names a dedicated promo screen
     * to open when the app is not installed, and null sends launchApp to the generic promo. Only
     * the last three constructor arguments are kept.
     */
    private static class AppInfo {

        Class activityClass = null;
        Integer iconResId;
        int titleResId;

        public AppInfo(String packageName, Context context, Class activityClass, Integer iconResId, int titleResId) {
            this.activityClass = activityClass;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }
    }

    /**
     * Static and keyed by package name, so every drawer and the dialog share it. It stays empty
     * until the first drawer constructor calls registerAppInfos.
     */
    private static Map<String, AppInfo> appInfos = new HashMap<String, AppInfo>();
    /**
     * Per drawer instance, it maps the menu item ids assigned in the constructor back to package
     * names, so handleMenuItemClick can find the app for a click.
     */
    private final Map<Integer, String> menuItemPackages = new HashMap<Integer, String>();

    /**
     * An empty menu icon URL selects the bundled fallback image. Otherwise the URL is used as a
     * local file path for decodeFile. A throw is logged and replaced by the fallback, but a file
     * that decodeFile cannot decode yields null, and that null is returned as is.
     */
    private static Bitmap loadOfferIcon(Context context, Offer offer) {
        Bitmap bitmap;
        String iconUrl = offer.getMenuIconUrl();
        if (StringUtil.isEmpty(iconUrl)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photosuite_i);
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(iconUrl);
            } catch (Throwable t) {
                HandledExceptionLoggerFactory.getLogger().logException(t);
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photosuite_i);
            }
        }
        return bitmap;
    }

    /**
     * Splits the config value on commas. An entry whose trimmed form starts with "." is replaced
     * in place by the package of that short name. For example ".pcm,a.b.c" becomes the package
     * registered for short name pcm, followed by a.b.c unchanged.
     */
    private static String[] getDrawerOrder() {
        String[] packageNameList = RemoteConfigProviderFactory.getProvider().getString("drawer_order2").split(",");
        for (int i = 0; i < packageNameList.length; i++) {
            String packageName = packageNameList[i];
            if (packageName.trim().startsWith(".")) {
                // Entries starting with "." are app short names
                IxnerenAppInfo appInfo = IxnerenAppInfo.valueOfShortName(packageName.trim().substring(1));
                // Unknown short names stay as ".name". Offer ids that start with "." get the
                // "com.ixneren" prefix before comparison, so such an entry never matches and shows
                // nothing.
                if (appInfo != IxnerenAppInfo.UNKNOWN) {
                    packageNameList[i] = appInfo.getPackageName();
                }
            }
        }
        return packageNameList;
    }

    /**
     * Pairs the config key read by getDrawerOrder with a default value made only of dot-prefixed
     * short names. getDrawerOrder resolves each of these through the short-name lookup.
     */
    public static String[] getDefaultDrawerOrder() {
        return new String[]{"drawer_order2", ".pcm,.sm,.fc2,.vcm,.fe,.tf"};
    }

    /**
     * Registers seven apps. Three of them have a dedicated promo activity, and the four with a
     * null class open the generic promo when not installed.
     */
    private static void registerAppInfos(Context context) {
        appInfos.put(IxnerenAppInfo.COLLAGE_MAKER.getPackageName(),
                new AppInfo(IxnerenAppInfo.COLLAGE_MAKER.getPackageName(), context, PhotoCollageMakerPromoActivity.class, R.drawable.photosuite_m, R.string.drawer_o));
        appInfos.put(IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName(),
                new AppInfo(IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName(), context, null, R.drawable.photosuite_n, R.string.drawer_E));
        appInfos.put(IxnerenAppInfo.FACE_CHANGER2.getPackageName(),
                new AppInfo(IxnerenAppInfo.FACE_CHANGER2.getPackageName(), context, FaceChanger2PromoActivity.class, R.drawable.photosuite_j, R.string.drawer_i));
        appInfos.put(IxnerenAppInfo.VIDEO_COLLAGE_MAKER.getPackageName(),
                new AppInfo(IxnerenAppInfo.VIDEO_COLLAGE_MAKER.getPackageName(), context, null, R.drawable.photosuite_p, R.string.H));
        appInfos.put(IxnerenAppInfo.FACE_EDITOR.getPackageName(),
                new AppInfo(IxnerenAppInfo.FACE_EDITOR.getPackageName(), context, FaceEditorPromoActivity.class, R.drawable.photosuite_k, R.string.drawer_j));
        appInfos.put(IxnerenAppInfo.TALKING_FRIENDS.getPackageName(),
                new AppInfo(IxnerenAppInfo.TALKING_FRIENDS.getPackageName(), context, null, R.drawable.photosuite_o, R.string.drawer_F));
        appInfos.put(IxnerenAppInfo.PHOTOBOOTH.getPackageName(),
                new AppInfo(IxnerenAppInfo.PHOTOBOOTH.getPackageName(), context, null, R.drawable.photosuite_l, R.string.drawer_n));
    }

    /**
     * Returns true only for an id with no recorded package, which makes onNavigationItemSelected
     * return false without closing the drawer. For known ids it returns launchApp's result, which
     * is always false.
     */
    private boolean handleMenuItemClick(Context context, int itemId) {
        String packageName = menuItemPackages.get(itemId);
        Log.mustBeTrue(packageName != null);
        if (packageName == null) {
            return true;
        }

        return launchApp(context, packageName);
    }

    /**
     * Accepts any package, registered or not. Offer packages have no registry entry, so they get a
     * null activity class and go to the generic promo. Both analytics events are recorded before
     * the install check, whatever the outcome.
     */
    private static boolean launchApp(Context context, String packageName) {
        AppInfo appInfo = appInfos.get(packageName);
        Class activityClass = appInfo != null ? appInfo.activityClass : null;

        String currentPackage = AndroidUtil.getPackageName(context);
        PhotoSuiteAnalytics.getInstance(context).trackEvent("DrawerPhotographyApplicationClicked", packageName, currentPackage);
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("drawerPhotographyAppClicked", packageName);

        // The install check comes first, so a dedicated promo screen is shown only when the target
        // app is missing.
        if (AndroidUtil.isPackageInstalled(context, packageName)) {
            AndroidUtil.launchApplication(context, packageName, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            if (null == activityClass) {
                // The generic promo is told which package to promote through the "etpn" extra. A
                // dedicated promo class gets only the source extra.
                Intent intent = new Intent(context, GenericPromoActivity.class);
                intent.putExtra("source", CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER.getFullName());
                intent.putExtra("etpn", packageName);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, activityClass);
                intent.putExtra("source", CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER.getFullName());
                context.startActivity(intent);
            }
        }
        return false;
    }

    /**
     * Records the dialog request under the same event names as app clicks, using "suiteDialog" in
     * place of a package. The fragment is then shown with no tag.
     */
    private void showSuiteDialog() {
        String currentPackage = AndroidUtil.getPackageName(activity);
        PhotoSuiteAnalytics.getInstance(activity).trackEvent("DrawerPhotographyApplicationClicked", "suiteDialog", currentPackage);
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("drawerPhotographyAppClicked", "suiteDialog");

        DialogFragment dialog = new PhotosuiteDrawerDialogFragment();

        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Each time the drawer is hidden, after the base behavior runs, this records an event named
     * DrawerOpened with the current package as both values.
     */
    @Override
    public void hideDrawer() {
        super.hideDrawer();
        String currentPackage = AndroidUtil.getPackageName(activity);
        PhotoSuiteAnalytics.getInstance(activity).trackEvent("DrawerOpened", currentPackage, currentPackage);
    }

    /**
     * The two group ids separate the per-app entries added in the constructor from the entry that
     * opens the suite dialog. Items in any other group go straight to the base class.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.H) {
            if (handleMenuItemClick(activity, item.getItemId())) {
                return false;
            }

            closeDrawer();
        } else if (item.getGroupId() == R.id.I) {
            showSuiteDialog();
            closeDrawer();
        }

        return super.onNavigationItemSelected(item);
    }

    public PhotoSuiteDrawer(AppCompatActivity activity, int drawerLayoutId, int navigationViewId) {
        // Shows the full remotely ordered list with no exclusions.
        this(activity, drawerLayoutId, navigationViewId, false, null);
    }

    public PhotoSuiteDrawer(AppCompatActivity activity, int drawerLayoutId, int navigationViewId, boolean noOtherApps, List<IxnerenAppInfo> excludeApps) {
        super(activity, drawerLayoutId, navigationViewId);

        // Filled only while the registry is empty, so the first drawer's activity is the context
        // passed to every AppInfo.
        if (appInfos.isEmpty()) {
            registerAppInfos(activity);
        }

        navigationView.inflateHeaderView(R.layout.photosuite_i);

        // With noOtherApps set, a different menu is inflated and no app entries are added, so
        // menuItemPackages stays empty.
        if (noOtherApps) {
            navigationView.inflateMenu(R.menu.b);
        } else {
            String[] drawerOrder = getDrawerOrder();

            if (drawerOrder.length > 0) {
                navigationView.inflateMenu(R.menu.photosuite_a);
                // App entries are added to the submenu of the first item of the inflated menu.
                SubMenu menu = navigationView.getMenu().getItem(0).getSubMenu();

                // Menu ids start after 777 and are pre-incremented, so the first app entry gets
                // 778. Each drawer keeps its own map from these ids to packages.
                int itemId = 777;
                String currentPackage = AndroidUtil.getPackageName(activity);

                for (String packageNameToInclude : drawerOrder) {
                    if (!packageNameToInclude.equals(currentPackage)) {
                        // An entry is skipped when any excluded app has the same package name. The
                        // scan runs through the whole list, but the result does not change after
                        // the first match.
                        if (excludeApps != null) {
                            boolean skip = false;

                            for (IxnerenAppInfo app : excludeApps) {
                                if (app.getPackageName().equals(packageNameToInclude)) {
                                    skip = true;
                                }
                            }

                            if (skip) {
                                continue;
                            }
                        }

                        if (appInfos.containsKey(packageNameToInclude)) {
                            AppInfo appInfo = appInfos.get(packageNameToInclude);
                            // The id is pre-incremented only when an item is actually added, on
                            // both branches. With the order [A, B, C] while running as B, A gets
                            // 778 and C gets 779.
                            menu.add(R.id.H, ++itemId, 0, appInfo.titleResId).setIcon(appInfo.iconResId.intValue());
                            // This record is what lets a later click on this id be resolved back
                            // to its package.
                            menuItemPackages.put(itemId, packageNameToInclude);
                        } else {
                            List<Offer> offers = IxnerenAds.get().getOffers();

                            if (offers != null) {
                                for (Offer offer : offers) {
                                    String offerId = offer.getId();

                                    // An offer id like ".xyz" is compared as "com.ixneren.xyz".
                                    // Other ids are compared as given.
                                    if (offerId.startsWith(".")) {
                                        offerId = "com.ixneren" + offerId;
                                    }

                                    if (offerId.equals(packageNameToInclude)) {

                                        // The offer's title text is used directly, and its bitmap
                                        // is wrapped with the activity's resources to serve as the
                                        // menu icon.
                                        MenuItem menuItem = menu.add(R.id.H, ++itemId, 0, offer.getTitle());
                                        Bitmap bitmap = loadOfferIcon(activity, offer);
                                        menuItem.setIcon(new BitmapDrawable(activity.getResources(), bitmap));

                                        menuItemPackages.put(itemId, packageNameToInclude);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
