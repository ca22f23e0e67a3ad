/*
 * Binds app-group rows from a database cursor into list items that show each group's name, icon
 * and monthly data use, plus a switch that allows or blocks the group's network access. Rows are
 * read into AppUsagePolicy values through static column indexes that swapCursor or readPolicy
 * resolve before any row is read. Toggling a switch calls DinoApp.updateAppRule with MODE_ALLOW or
 * MODE_BLOCK. It also keeps app-wide state on the DinoApp singleton in step: pendingCount,
 * gmsAllowed, androidAllowed and background mode. Rows bound before usage data exists are queued
 * and bound again when a Messages.UsageLoaded event arrives.
 */
package com.pelvevik.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.support.AppItemViewHolder;
import app.support.AppUsagePolicy;
import app.support.ByteFormatter;
import app.support.DataUsageEntry;
import app.support.DialogUtils;
import app.support.EventBus2;
import app.support.GroupRecord;
import app.support.Messages;
import app.support.PackageIconLoader;
import support.Firewall;

/**
 * Each cursor row is one app group, led by one package, whose comma-separated member names come
 * from the sqrIn column.
 */
public class AppsListAdapter extends SectionCursorAdapter {
    @Override
    protected final int getLabelColumn() {
        // The base class labels sections by this index, so it is only correct once resolveColumns
        // has run for the current cursor.
        return leaderAppNameColumn;
    }
    private final LayoutInflater inflater;
    /**
     * Holds recentListItemLayoutId, the layout newView inflates; listItemLayoutId goes only to the
     * superclass constructor.
     */
    private final int layoutId;
    private final Context context;

    /**
     * May be null; bindView fills it from DataUsageService.getInstance and starts the service when
     * no instance exists.
     */
    public DataUsageService dataUsageService;

    /**
     * Rows bound before usage data was available. They are rebound when a Messages.UsageLoaded
     * event arrives.
     */
    public final List<View> pendingViews = new ArrayList<>();

    /**
     * row and item are replaced on every bind. suppressToggle stays true while a toggle is in
     * flight, so a rebind keeps the switch as it is instead of resetting it from the cursor's
     * policy.
     */
    public static final class ViewHolder extends AppItemViewHolder {

        public GroupRecord row;
        public AppUsagePolicy item;
        public boolean suppressToggle = false;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Column indexes are static, so every adapter instance and the static readPolicy share
     * them. Each non-null swapCursor overwrites them for the new cursor.
     */
    private static int leaderPkgNameColumn;
    private static int sqrInColumn;
    private static int groupNameColumn;
    private static int installColumn;
    private static int leaderAppNameColumn;
    private static int hasAllow0Column;
    private static int hasDeny0Column;
    private static int policy0Column;
    private static int hasAllow1Column;
    private static int hasDeny1Column;
    private static int policy1Column;

    /**
     * Built on the first bind with PackageIconLoader as its downloader, so a package name passed
     * to load resolves to that app's icon.
     */
    private Picasso imageLoader;
    String ownPackageName;
    /**
     * Kept for the warning dialogs. mediaServerItem comes from DinoApp on the first bind; gmsItem
     * and androidItem stay null until the user toggles that group.
     */
    private AppUsagePolicy mediaServerItem;
    private AppUsagePolicy androidItem;
    private AppUsagePolicy gmsItem;
    /**
     * Packages already counted into pendingCount; a non-null list means the one-time count scan
     * has run.
     */
    private List<String> countedPackages;
    String mediaServerName;
    String androidAppName;

    /**
     * Last Messages.Item with text. The row whose packageName equals that text takes its selected
     * state, and the field is then cleared.
     */
    private Messages.Item pendingToggleEvent;

    public void onEvent(Messages.UsageLoaded con) {
        // Rebind usage for the views that were still waiting for data
        for (final View view : pendingViews) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Usage is looked up on the thread that delivers the event; only the view update is
            // posted to the view's thread.
            final DataUsageEntry usage = dataUsageService.getAppUsage(holder.row.leaderPkgName);
            view.post(new Runnable() {
                @Override
                public void run() {
                    // A view the list no longer shows (its row is gone) is left out, and its app's
                    // missing usage asks for no more reloads.
                    if (view.getParent() != null) {
                        bindUsageInfo(usage, holder, view);
                    }
                }
            });
        }
        // Cleared as soon as the binds are queued. A posted bind that still finds no usage adds
        // its view back through bindUsageInfo.
        pendingViews.clear();
    }

    public void onEvent(Messages.Item item) {
        // Events without text are ignored, and a newer event replaces one that no row has applied
        // yet.
        if (item.text != null) pendingToggleEvent = item;
    }

    /**
     * Maps a section title to its package names; the all-apps entry holds no list.
     */
    public HashMap<String, String[]> sections;

    /**
     * The cursor starts as null and arrives later through swapCursor.
     */
    public AppsListAdapter(FragmentActivity context, int listItemLayoutId, int recentListItemLayoutId, DataUsageService dataUsageService) {
        super(context, null, listItemLayoutId, 0);
        this.inflater = LayoutInflater.from(context);
        this.layoutId = recentListItemLayoutId;
        this.context = context;
        setService(dataUsageService);
    }

    public final void setService(DataUsageService service) {
        this.dataUsageService = service;
        // The map is rebuilt on every call, so calling this again once a service exists adds the
        // active section.
        sections = new HashMap<>();

        // Section with the packages the service reports as active
        if (dataUsageService != null) {
            // Takes a snapshot of the service's recent packages at the time of the call.
            sections.put(context.getString(R.string.active), dataUsageService.getRecentPackages());
        }

        // A fixed array of package names that form the popular section.
        sections.put(context.getString(R.string.popular), new String[]{
                "com.android.chrome",
                "com.android.browser",
                "com.htc.android.mail",
                "com.sec.android.email",
                "com.google.android.gm",
                "com.whatsapp",
                "jp.naver.line.android",
                "com.viber.voip",
                "com.skype.raider",
                "com.tencent.mm",
                "com.kakao.talk",
                "com.snapchat.android",
                "org.telegram.messenger",
                "kik.android",
                "com.google.android.talk",
                "com.tencent.mobileqqi",
                "com.sec.chaton",
                "com.facebook.orca",
                "com.facebook.katana",
                "com.instagram.android",
                "com.twitter.android",
                "co.vine.android",
                "com.google.android.youtube",
                "com.tripadvisor.tripadvisor",
        });
        sections.put(context.getString(R.string.all_apps), null);

        // Hands the map to the base class's sectionWords.
        this.sectionWords = sections;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a row when the cursor changes.
        return position;
    }
    /**
     * True only while bindView sets the switch in code. A recycled switch still carries its
     * previous listener, and setChecked would fire it; this flag makes that listener return early.
     */
    boolean suppressCheckEvents = false;
    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        if (ownPackageName == null) {
            ownPackageName = ((DinoApp) DinoApp.getInstance()).getAppName();
        }

        // Runs once per adapter, only without premium. It walks the whole adapter cursor and
        // counts each distinct allowed package outside the special groups, then restores the
        // cursor to the row being bound. Example: allowed rows for packages a, a and b plus one
        // allowed gms row give pendingCount 2.
        if (countedPackages == null && !DinoApp.hasPremium()) {
            countedPackages = new ArrayList<>();
            Cursor adapterCursor = getCursor();
            final int position = adapterCursor.getPosition();
            adapterCursor.moveToPosition(-1);
            ((DinoApp) DinoApp.getInstance()).pendingCount = 0;
            while (adapterCursor.moveToNext()) {
                final AppUsagePolicy item = readPolicy(adapterCursor);
                // policy0 1 means allowed, and policy0 0 defers to hasAllow0; policy0 2, for
                // instance, gives false.
                boolean enabled = item.policy0 == 1 || item.policy0 == 0 && item.hasAllow0;
                if (enabled) {
                    if (Arrays.asList(item.packageNames.names).contains("android") || Arrays.asList(item.packageNames.names).contains("com.google.android.gms") || item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name)) || countedPackages.contains(item.packageName))
                        continue;
                    countedPackages.add(item.packageName);
                    ((DinoApp) DinoApp.getInstance()).pendingCount++;
                }
            }
            adapterCursor.moveToPosition(position);
        }
        if (((DinoApp) DinoApp.getInstance()).androidAppName == null){
            androidAppName = ((DinoApp) DinoApp.getInstance()).androidAppName;
        }
        // On the first bind, background mode is set from whether the mediaserver group is allowed,
        // using the same rule. A non-null mediaServerName marks this step as done.
        if (mediaServerName == null) {
            mediaServerItem = ((DinoApp) DinoApp.getInstance()).mediaServerApp;
            boolean isBackgroundUsageAllowed = mediaServerItem.policy0 == 1 || (mediaServerItem.policy0 == 0 && mediaServerItem.hasAllow0);
            DinoApp.setBackgroundMode(isBackgroundUsageAllowed);
            mediaServerName = ((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name);
        }

        holder.row = new GroupRecord(context, cursor);
        final AppUsagePolicy item = readPolicy(cursor);
        holder.item = item;

        // Shorten long group names to their first four entries
        String appName = holder.row.groupName;


        // Example: "a,b,c,d,e" splits into five words and becomes "a, b, c, d…". Names with four
        // or fewer entries are shown whole.
        String[] words = holder.row.groupName.split(",");
        if (words.length > 4) {
            String shortName = "";
            for (int index = 0; index < 4; index++){
                shortName += words[index] + ", ";
            }

            shortName = shortName.substring(0, shortName.length() - 2) + "\u2026";
            appName = shortName;
        }

        // A group containing the "android" package shows the system label. install == 1 appends
        // the uninstalled label.
        if (Arrays.asList(holder.item.packageNames.names).contains("android")) {
            holder.appName.setText(R.string.android_system);
        } else if (holder.row.install == 1) {
            holder.appName.setText(appName + " " + context.getResources().getString(R.string.filter_app_uninstalled));
        } else {
            holder.appName.setText(appName);
        }

        // Set around setChecked so the listener attached in an earlier bind ignores these changes.
        suppressCheckEvents = true;

        // There are three cases. A pending event for this row sets the switch from the event and
        // starts the guard. A guard already set leaves the switch as the user left it. Otherwise
        // the switch follows the cursor's policy.
        if (holder.suppressToggle || (pendingToggleEvent != null && holder.item.packageName.equals(pendingToggleEvent.text))) {
            if (pendingToggleEvent != null && holder.item.packageName.equals(pendingToggleEvent.text)) {
                boolean checked = pendingToggleEvent.selected;
                pendingToggleEvent = null;
                holder.appSwitch.setChecked(checked);
                holder.suppressToggle = true;

                // Lifts the guard on the main thread after 200 ms, so later binds read the switch
                // state from the cursor again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.suppressToggle = false;
                    }
                }, 200);
            }
        } else {
            boolean checked = item.policy0 == 1 || (item.policy0 == 0 && item.hasAllow0);
            holder.appSwitch.setChecked(checked);
        }

        suppressCheckEvents = false;

        // A new listener on each bind replaces the old one, so holder and item always refer to the
        // row bound last.
        holder.appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressCheckEvents) {
                    return;
                }

                // Set before the rule changes, so rebinds caused by the change do not flip the
                // switch back.
                holder.suppressToggle = true;

                //Update pending updates counter
                if (!(Arrays.asList(item.packageNames.names).contains("android")) &&
                        !Arrays.asList(item.packageNames.names).contains("com.google.android.gms") &&
                        !(item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name)))) {
                    if (isChecked) {
                        if (DinoApp.hasPremium())
                        {

                        }
                    }
                    // Without premium, checking adds one and unchecking takes one away. The
                    // android, gms and mediaserver groups are never counted.
                    if (isChecked && !DinoApp.hasPremium()) {
                        ((DinoApp) DinoApp.getInstance()).pendingCount++;
                    } else if (!DinoApp.hasPremium()) {
                        ((DinoApp) DinoApp.getInstance()).pendingCount--;
                    }
                }

                // The gms warning appears when a gms package is checked while gms is not allowed.
                if (((DinoApp) DinoApp.getInstance()).getGmsPackages().contains(item.packageName) && !((DinoApp) DinoApp.getInstance()).gmsAllowed && isChecked) {
                    DialogUtils.showGmsWarning(context, gmsItem);
                }

                // Checking any group other than android while android is not allowed shows the
                // android warning.
                if (!((DinoApp) DinoApp.getInstance()).androidAllowed &&
                        !Arrays.asList(holder.item.packageNames.names).contains("android") &&
                        isChecked) {
                    DialogUtils.showAndroidWarning(context, androidItem);
                }

                // Checking the YouTube package resource's row while background mode is off shows a
                // warning that carries the mediaserver item.
                if (!DinoApp.isBackgroundMode() && holder.row.leaderPkgName.equals(context.getResources().getString(R.string.youtube_package)) && isChecked) {
                    DialogUtils.showYoutubeWarning(context, mediaServerItem);
                }

                // Checking applies MODE_ALLOW; unchecking applies MODE_BLOCK. Allowing one of the
                // three special groups records it: gmsAllowed or androidAllowed goes true, or
                // background mode turns on. The item is also kept for later warning dialogs.
                if (isChecked){
                    //Allwoing package
                    ((DinoApp) DinoApp.getInstance()).updateAppRule(Firewall.Scope.APP, holder.item, DinoApp.ApplyMode.MODE_ALLOW, holder);
                    // The tests run in order: gms, then android, then mediaserver name. A group
                    // that matches more than one test only updates the first.
                    if (Arrays.asList(holder.item.packageNames.names).contains("com.google.android.gms")) {
                        ((DinoApp) DinoApp.getInstance()).gmsAllowed = true;
                        gmsItem = holder.item;
                    } else if (Arrays.asList(holder.item.packageNames.names).contains("android")) {
                        ((DinoApp) DinoApp.getInstance()).androidAllowed = true;
                        androidItem = holder.item;
                    } else if (holder.item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name))) {
                        DinoApp.setBackgroundMode(true);
                        mediaServerItem = holder.item;
                    }
                } else {
                    // With "do_not_ask" set, unchecking applies MODE_BLOCK straight away, without
                    // the dialog.
                    boolean dontAsk = DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("do_not_ask", false);

                    // The switch is already unchecked when the dialog opens. Only bt_block applies
                    // the block.
                    if (!dontAsk) {
                        //Denying package
                        final Dialog dialog = new Dialog(AppsListAdapter.this.context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_internet_disable_confirm);
                        // Back and outside touches do nothing. The cancel listener runs only
                        // through bt_cancel, and it puts the MODE_ALLOW rule, the special-group
                        // flag and the pendingCount increment back.
                        dialog.setCancelable(false);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (Arrays.asList(holder.item.packageNames.names).contains("com.google.android.gms")) {
                                    ((DinoApp) DinoApp.getInstance()).gmsAllowed = true;
                                } else if (Arrays.asList(holder.item.packageNames.names).contains("android")) {
                                    ((DinoApp) DinoApp.getInstance()).androidAllowed = true;
                                } else if (holder.item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name))) {
                                    DinoApp.setBackgroundMode(true);
                                }
                                ((DinoApp) DinoApp.getInstance()).pendingCount++;
                                ((DinoApp) DinoApp.getInstance()).updateAppRule(Firewall.Scope.APP, holder.item, DinoApp.ApplyMode.MODE_ALLOW, holder);
                            }
                        });

                        TextView tvBlockBody = (TextView) dialog.findViewById(R.id.tv_block_body);
                        // The dialog body names the group's leader app through the
                        // block_message_1s format.
                        tvBlockBody.setText(AppsListAdapter.this.context.getString(R.string.block_message_1s, holder.row.leaderAppName));

                        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.cb_dont_ask);



                        dialog.findViewById(R.id.bt_block).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Arrays.asList(holder.item.packageNames.names).contains("com.google.android.gms")) {
                                    ((DinoApp) DinoApp.getInstance()).gmsAllowed = false;
                                } else if (Arrays.asList(holder.item.packageNames.names).contains("android")) {
                                    ((DinoApp) DinoApp.getInstance()).androidAllowed = false;
                                } else if (holder.item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name))) {
                                    DinoApp.setBackgroundMode(false);
                                }
                                ((DinoApp) DinoApp.getInstance()).updateAppRule(Firewall.Scope.APP, holder.item, DinoApp.ApplyMode.MODE_BLOCK, holder);
                                dialog.dismiss();
                                // Written with commit, which is synchronous, after the block is
                                // applied. From then on, unchecking skips the dialog.
                                if (checkBox.isChecked()) {
                                    DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                                            .edit()
                                            .putBoolean("do_not_ask", true)
                                            .commit();
                                }
                            }
                        });
                        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // cancel runs the cancel listener, which allows the app again; the
                                // guard is then lifted so the next bind reads the cursor.
                                dialog.cancel();
                                holder.suppressToggle = false;
                            }
                        });

                        dialog.show();
                    } else {
                        ((DinoApp) DinoApp.getInstance()).updateAppRule(Firewall.Scope.APP, holder.item, DinoApp.ApplyMode.MODE_BLOCK, holder);
                        // Without the dialog, the special-group flag goes false and the item is
                        // kept, mirroring the allow path.
                        if (Arrays.asList(holder.item.packageNames.names).contains("com.google.android.gms")) {
                            ((DinoApp) DinoApp.getInstance()).gmsAllowed = false;
                            gmsItem = holder.item;
                        } else if (Arrays.asList(holder.item.packageNames.names).contains("android")) {
                            ((DinoApp) DinoApp.getInstance()).androidAllowed = false;
                            androidItem = holder.item;
                        } else if (holder.item.appName.equals(((DinoApp) DinoApp.getInstance()).getResources().getString(R.string.mediaserver_name))) {
                            DinoApp.setBackgroundMode(false);
                            mediaServerItem = holder.item;
                        }
                    }
                }
            }
        });

        if (imageLoader == null) {
            imageLoader = new Picasso.Builder(this.context)
                    .downloader(new PackageIconLoader(this.context, false))
                    .build();
        } else {
            // Stops any earlier icon load for this recycled ImageView, so a slow load for a
            // previous row cannot land on this one.
            imageLoader.cancelRequest(holder.appIcon);
        }
        imageLoader.load(item.packageName)
                .into(holder.appIcon, null);

        // Usage stays null when there is no service yet, so this bind shows the spinner and queues
        // the view.
        DataUsageEntry usage = null;
        if (dataUsageService != null) {
            usage = dataUsageService.getAppUsage(item.packageName);
        } else {
            dataUsageService = DataUsageService.getInstance();
            if (dataUsageService == null) {
                context.startService(new Intent(context, DataUsageService.class));
                dataUsageService = DataUsageService.getInstance();
            }
        }
        bindUsageInfo(usage, holder, view);

        // Posts a SkipEvent whenever the row at cursor position 2 is bound, including when it is
        // bound again.
        if (cursor.getPosition() == 2) {
            EventBus2.getDefault().post(new Messages.SkipEvent());
        }
    }

    /**
     * Null usage or a missing service queues the view, hides the size and limit views, shows the
     * spinner, and asks the service to reload unless it is already refreshing.
     */
    private void bindUsageInfo(final DataUsageEntry usage, final ViewHolder holder, View view) {
        if (usage == null || dataUsageService == null) {
            pendingViews.add(view);
            holder.limitProgress.setVisibility(View.GONE);
            holder.dataSize.setVisibility(View.GONE);
            holder.dataSizeProgress.setVisibility(View.VISIBLE);
            if (dataUsageService != null && !dataUsageService.refreshing) {
                dataUsageService.loadAppList();
            }
        } else {
            holder.dataSizeProgress.setVisibility(View.GONE);
            holder.dataSize.setVisibility(View.VISIBLE);
            // Shows the monthly byte count as formatted by ByteFormatter.
            holder.dataSize.setText(ByteFormatter.format(usage.monthlyBytes));
            // Zero bytes hides the limit bar; other values leave its visibility as it was.
            if (usage.monthlyBytes == 0) {
                holder.limitProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, so the root element's layout_ attributes are not turned into
        // layout params here.
        View view = inflater.inflate(layoutId, null);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null cursor skips the lookup and leaves the static indexes from the previous cursor.
        if (newCursor != null) {
            resolveColumns(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    /**
     * Reads the current row of any cursor that has these columns. It falls back to resolveColumns
     * while leaderPkgNameColumn still holds its initial 0. Integer flags become true for any
     * non-zero value, and the CSV in sqrIn becomes the group's PackageNames.
     */
    public static AppUsagePolicy readPolicy(Cursor cursor) {
        if (leaderPkgNameColumn == 0) {
            resolveColumns(cursor);
        }

        String groupName = cursor.getString(groupNameColumn);
        String leaderPkgName = cursor.getString(leaderPkgNameColumn);
        int install = cursor.getInt(installColumn);
        String leaderAppName = cursor.getString(leaderAppNameColumn);
        int policy0 = cursor.getInt(policy0Column);
        boolean hasAllow0 = cursor.getInt(hasAllow0Column) != 0;
        boolean hasDeny0 = cursor.getInt(hasDeny0Column) != 0;
        int policy1 = cursor.getInt(policy1Column);
        boolean hasAllow1 = cursor.getInt(hasAllow1Column) != 0;
        boolean hasDeny1 = cursor.getInt(hasDeny1Column) != 0;
        PackageNames sqlNames = PackageNames.fromCsv(cursor.getString(sqrInColumn));
        return new AppUsagePolicy(groupName, leaderAppName, sqlNames, leaderPkgName, install, hasAllow0, hasDeny0, policy0, hasAllow1, hasDeny1, policy1);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the eleven names is missing,
     * so such a cursor fails here rather than on a later read.
     */
    private static void resolveColumns(Cursor cursor) {
        groupNameColumn = cursor.getColumnIndexOrThrow("groupName");
        leaderPkgNameColumn = cursor.getColumnIndexOrThrow("leaderPkgName");
        installColumn = cursor.getColumnIndexOrThrow("install");
        leaderAppNameColumn = cursor.getColumnIndexOrThrow("leaderAppName");
        sqrInColumn = cursor.getColumnIndexOrThrow("sqrIn");

        hasAllow0Column = cursor.getColumnIndexOrThrow("hasAllow0");
        hasDeny0Column = cursor.getColumnIndexOrThrow("hasDeny0");
        policy0Column = cursor.getColumnIndexOrThrow("policy0");
        hasAllow1Column = cursor.getColumnIndexOrThrow("hasAllow1");
        hasDeny1Column = cursor.getColumnIndexOrThrow("hasDeny1");
        policy1Column = cursor.getColumnIndexOrThrow("policy1");
    }
}
