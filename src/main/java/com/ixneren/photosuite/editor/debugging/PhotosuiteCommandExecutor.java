/*
 * Parses a typed debug command, runs the matching action and reports the outcome through toasts or
 * dialogs. The text before the first double quote names the command, matched case-insensitively
 * against PhotosuiteCommand with spaces turned into underscores, and the later quote-split pieces
 * become parameters. A name that matches no constant, or an IllegalArgumentException raised by an
 * action, is passed as trimmed text to each registered callback instead. Billing setup stores a
 * shared static Billing instance, which the purchase list and its consume action then reuse. The
 * experiment list and the variant chooser reopen each other until the user dismisses one, and pack
 * reinstalls run on a background task.
 */
package com.ixneren.photosuite.editor.debugging;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Callbacks;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.billing.IapKeysProviderFactory;
import com.ixneren.common.android.billing.gplaylib.Billing;
import com.ixneren.common.android.billing.gplaylib.BillingException;
import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;
import com.ixneren.common.android.experiments.ExperimentUtil;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.photosuite.PhotosuitePrefs;
import com.ixneren.photosuite.Sku;
import com.ixneren.photosuite.editor.CleanUpIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotosuiteCommandExecutor {

    /**
     * Set only in the billing setup callback and read by showPurchases and its consume handler, so
     * it stays null until a purchases command has finished setup.
     */
    private static Billing billing;

    /**
     * Listeners that receive the trimmed command text when it does not resolve to an action. They
     * are called in list order on the caller's thread.
     */
    private static List<Callbacks.Callback<String>> callbacks = new ArrayList<Callbacks.Callback<String>>();

    public static void executeCommand(final Context context, String command) {

        // Built before parsing so the crash report and the details command carry the same install
        // and update ages.
        final String details = "Some interesting facts: \r\n Days installed: " + AndroidUtil.getDaysSinceInstall(context) + "\r\n Days since last update: " + AndroidUtil.getDaysSinceLastUpdate(context);

        try {
            // Example: the text reinstall pack "abc" splits into "reinstall pack " and "abc". With
            // two quoted values, as in x "a" "b", the pieces are "x ", "a", " " and "b", so the
            // whitespace between quotes also becomes a parameter.
            String[] cmdParts = command.split("\"");

            String commandName = cmdParts[0].trim();

            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into callback notifications. A null command throws NullPointerException at
            // split, and that is not caught.
            PhotosuiteCommand cmd = PhotosuiteCommand.valueOf(commandName.toUpperCase().replaceAll(" ", "_"));

            // Every piece after the command name; this is empty when the text has no quote.
            String[] paramArray = Arrays.copyOfRange(cmdParts, 1, cmdParts.length);

            switch (cmd) {
                case CRASH:
                    // The throwable goes to the handled-exception logger instead of being thrown,
                    // so the app keeps running after the report.
                    HandledExceptionLoggerFactory.getLogger().logException(new IxnerenException(details));
                    Toast.makeText(context, "Sent crash to fabric", Toast.LENGTH_LONG).show();
                    break;

                case MEMORY_PROFILE:
                    Runtime runtime = Runtime.getRuntime();
                    String memProfile = String.format("Max: %s\nTotal %s\nFree: %s\nAvailable: %s\n",
                            StringUtil.formatSize(runtime.maxMemory()),
                            StringUtil.formatSize(runtime.totalMemory()),
                            StringUtil.formatSize(runtime.freeMemory()),
                            StringUtil.formatSize(AndroidUtil.getAvailableMemory()));
                    new AlertDialog.Builder(context).setMessage(memProfile).show();
                    break;

                case REMOVE_ADS:
                    // The returned preferences object is saved at once, so the change is written
                    // before ads are disabled.
                    PhotosuitePrefs.getInstance(context).markHasRatedApp().save(context);
                    AdsSettings.disableAllAds();
                    Toast.makeText(context, "Removed ads", Toast.LENGTH_LONG).show();
                    break;

                case RESET_TIPS:
                    PhotosuitePrefs.getInstance(context).reset().save(context);
                    Toast.makeText(context, "Done", Toast.LENGTH_LONG).show();
                    break;

                case REINSTALL_PACK:
                    // Only the first quoted piece is used. With no quote the id is null and the
                    // hint toast below is shown.
                    String packId = paramArray.length > 0 ? paramArray[0] : null;

                    if (packId != null) {
                        CatalogReader catalogReader = CatalogReader.getInstance(context);
                        ContentPack pack = catalogReader.getCatalog().getPackById(packId);
                        if (pack != null) {
                            // Uninstall runs synchronously on the caller's thread and reinstall
                            // then runs in the background. If reinstall fails the pack stays
                            // uninstalled, which the task's message reports.
                            InstalledContentItems.getInstance(context).uninstallPack(context, pack);
                            new InstallPackTask(context, packId).execute();
                        } else {
                            Toast.makeText(context, "Coudn't find pack named " + packId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "Please provide packid in double quotes", Toast.LENGTH_LONG).show();
                    }
                    break;

                case UNLOCK_ALL_PACKS:
                    ContentPacksManager.getInstance().getUnlocker().unlockAllPacks();
                    Toast.makeText(context, "Unlocked", Toast.LENGTH_LONG).show();
                    break;

                case PURCHASES:
                    IapKeysProviderFactory.getInstance();

                    // Setup finishes asynchronously. The billing instance must be stored before
                    // showPurchases runs, because that method reads the static field.
                    Billing.setup(context, new Billing.SetupListener() {
                        @Override
                        public void onSetupFinished(Billing billing, BillingResult result) {
                            PhotosuiteCommandExecutor.billing = billing;

                            try {
                                showPurchases(context);
                            } catch (BillingException e) {
                                // Raised when the purchase query fails; the dialog is not shown in
                                // that case.
                                Toast.makeText(context, "IabException: " + e, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    break;

                case RUN_CLEANUP:
                    Intent intent = new Intent(context, CleanUpIntentService.class);
                    // The toast only confirms that the request was sent to the cleanup service,
                    // not that cleanup has finished.
                    context.startService(intent);
                    Toast.makeText(context, "Cleanup requested", Toast.LENGTH_LONG).show();
                    break;

                case EXPERIMENTS:
                    showExperiments(context);

                    break;

                case DETAILS:
                    Toast.makeText(context, details, Toast.LENGTH_LONG).show();
                    break;

                // Constants that have no action here are accepted silently.
                default:
                    break;
            }

        } catch (IllegalArgumentException e) {
            // Reached for unknown command names and for any IllegalArgumentException thrown by the
            // actions above. When no callbacks are registered the command is silently ignored.
            for (Callbacks.Callback<String> callback : callbacks) {
                callback.onResult(command.trim());
            }
        }

    }

    private static void showExperiments(final Context context) {
        // Copied into a list so the dialog index i maps back to the same experiment in the click
        // handler.
        final List<ExperimentId> experimentIds = new ArrayList<>(ExperimentUtil.getExperimentIds());
        String entries[] = new String[experimentIds.size()];

        for (int i = 0; i < experimentIds.size(); i++) {
            entries[i] = experimentIds.get(i).name();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Active experiments");

        // An initial index of -1 leaves no row checked. Picking a row closes this list and opens
        // that experiment's variant chooser, which reopens this list after a choice.
        builder.setSingleChoiceItems(entries, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                String tag = experimentIds.get(i).name();

                showExperimentChooser(context, ExperimentId.valueOf(tag));
            }
        });

        builder.show();
    }

    private static void showPurchases(final Context context) throws BillingException {
        // Sized to the SKU count, which is the most entries possible because at most one purchase
        // is collected per SKU.
        final List<Purchase> activePurchaseList = new ArrayList<>(Sku.values().length);

        // Needs the static billing field set by setup first. A failed query reaches the caller as
        // BillingException.
        Billing.Purchases purchases = billing.queryPurchases();
        for (Sku sku : Sku.values()) {
            Purchase purchase = purchases.getPurchase(sku.getSkuId());
            if (purchase != null) {
                activePurchaseList.add(purchase);
            }
        }

        String entries[] = new String[activePurchaseList.size()];

        for (int i = 0; i < activePurchaseList.size(); i++) {
            Purchase p = activePurchaseList.get(i);

            // Only the first SKU of each purchase labels its row, and the same first SKU decides
            // recurrence on click, so a row index matches activePurchaseList.
            entries[i] = p.getSkus().get(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Active purchases");

        builder.setSingleChoiceItems(entries, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                Purchase purchaseToCancel = activePurchaseList.get(i);

                // Recurring SKUs are only reported. Other purchases are consumed, which lets the
                // same item be bought again.
                if (Sku.fromSkuId(purchaseToCancel.getSkus().get(0)).isRecurring()) {
                    Toast.makeText(context, "Can't cancel subscription", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The consume outcome comes back through the callback. The catch covers
                        // only errors thrown while starting the call.
                        billing.consume(purchaseToCancel, new Billing.ConsumeResult() {
                            @Override
                            public void onConsumed(BillingResult result, Purchase purchase) {
                                Toast.makeText(context, "Test purchase consumed successfully", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Throwable t) {
                        Toast.makeText(context, "Got error while cancelling " + t, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Lists the default variant first, then the declared variants, with the current one checked.
     * Example: default "control", variants {"a","b"}, current "b" gives entries
     * {"control","a","b"} with index 2 checked. If the current value matches none of them nothing
     * is checked, and a variant equal to the default makes the later index win.
     */
    private static void showExperimentChooser(final Context context, final ExperimentId experimentId) {
        String selectedVariant = ExperimentUtil.getVariant(context, experimentId);
        String defaultVariant = ExperimentUtil.getDefaultVariant(experimentId);
        String[] variants = ExperimentUtil.getVariants(experimentId);
        final String[] entries = new String[variants.length + 1];

        int selected = -1;

        entries[0] = defaultVariant;
        // getVariant must not return null here, since equals is called on its result.
        if (selectedVariant.equals(defaultVariant)) {
            selected = 0;
        }

        for (int i = 0; i < variants.length; i++) {
            entries[i + 1] = variants[i];
            if (variants[i].equals(selectedVariant)) {
                selected = i + 1;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(experimentId.name());

        builder.setSingleChoiceItems(entries, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                String tag = entries[i];

                // The entry text itself is stored, so choosing index 0 writes the default variant
                // explicitly.
                ExperimentUtil.setVariant(context, experimentId, tag);

                dialog.dismiss();

                // Reopening the experiment list lets several experiments be changed in one
                // session.
                showExperiments(context);
            }
        });

        builder.show();

    }

    /**
     * Reinstalls one pack off the main thread and shows the outcome on the main thread when done.
     * It keeps the Context passed in for both the install call and the final toast.
     */
    private static class InstallPackTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "InstallPackTask";

        private Context context;
        private String packId;

        public InstallPackTask(Context context, String packId) {
            this.context = context;
            this.packId = packId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, and the returned Boolean becomes onPostExecute's
            // argument. The callback receives Integer progress values.
            return ContentPacksManager.getInstance().getInstaller().installPack(context, packId, new Callbacks.Callback<Integer>() {
                @Override
                public void onResult(Integer result) {
                    // Progress message is built but not reported anywhere.
                    String tag = TAG;
                    new StringBuilder().append("Downloaded ").append(result);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Auto-unboxing means installPack must not return null, or this throws
            // NullPointerException.
            if (result) {
                Toast.makeText(context, "Reinstalled " + packId, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Uninstalled, but failed reinstalling " + packId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Extends Throwable directly and is never thrown here. It only carries the details text into
     * the logged report.
     */
    private static class IxnerenException extends Throwable {
        public IxnerenException(String detailMessage) {
            super(detailMessage);
        }
    }

}
