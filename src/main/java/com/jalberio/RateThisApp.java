/*
 * Keeps launch statistics in a private preferences file and decides from them whether to show a
 * rate dialog. init must run before showRateDialogIfNeeded, which reads the static config. onStart
 * stores the first launch time once and adds one to a launch counter on every call. The dialog
 * shows only when the user has not opted out, the count has reached launchTimes, and installDays
 * full days have passed since the stored time. Its buttons either opt out for good or clear both
 * counters so counting starts over.
 */
package com.jalberio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalberio.guide.R;

/**
 * Asks the user to rate the app on the Play Store once it has been used for some
 * days and launched some times, unless the user has rated it or said no.
 */
public class RateThisApp {
	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";
	/**
	 * A long, so installDays * DAY_MILLIS is computed in long arithmetic and cannot overflow int
	 * for large day counts.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Null until init runs. showRateDialogIfNeeded dereferences it.
	 */
	private static Config sConfig;

	public static void init(Config config) {
		sConfig = config;
	}

	/**
	 * Call this in the launcher's onStart: records the first launch's date and counts the launches.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Only the first launch, or the first one after the counters are cleared, writes the date.
		if(!pref.contains(KEY_INSTALL_DATE)) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		// Counting starts from 0 when the key is missing, so the first launch stores 1.
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.commit();
	}

	public static void showRateDialogIfNeeded(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// With no stored date, the current time is used, so the elapsed time is about 0 and the
		// check below returns.
		long installDate = pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		// Example: with installDays 3, launchTimes 4, 4 launches and a date 2 days old, the
		// elapsed 2 * DAY_MILLIS is below 3 * DAY_MILLIS, so no dialog shows.
		if(pref.getBoolean(KEY_OPT_OUT, false)
				|| pref.getInt(KEY_LAUNCH_TIMES, 0) < sConfig.launchTimes
				|| System.currentTimeMillis() - installDate < sConfig.installDays * DAY_MILLIS) {
			return;
		}

		new AlertDialog.Builder(context)
			.setTitle(sConfig.titleId)
			.setMessage(sConfig.messageId)
			.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "market://details?id=" + context.getPackageName();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Rating also sets the opt-out flag, so the dialog never comes back after the
					// store page has been opened.
					pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
				}
			})
			.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// start counting again
					pref.edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).commit();
				}
			})
			.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Refusing sets the same flag as rating, which permanently stops the checks
					// above from passing.
					pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
				}
			})
			.show();
	}

	/**
	 * The thresholds and the texts of the rate dialog.
	 */
	public static class Config {
		/**
		 * Whole days that must pass after the stored first launch before the dialog may show.
		 */
		private int installDays;
		/**
		 * The minimum number of onStart calls counted since the last reset.
		 */
		private int launchTimes;
		/**
		 * String resource ids for the dialog. They stay 0 unless setTitle or setMessage is called.
		 */
		private int titleId;
		private int messageId;

		public Config(int installDays, int launchTimes) {
			this.installDays = installDays;
			this.launchTimes = launchTimes;
		}

		public void setTitle(int titleId) {
			this.titleId = titleId;
		}

		public void setMessage(int messageId) {
			this.messageId = messageId;
		}
	}
}
