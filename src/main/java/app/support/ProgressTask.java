/*
 * Runs background work while showing a ProgressDialog built from the given context. The dialog is
 * a spinner by default, or a horizontal bar once a positive maximum is set. It is created in
 * onPreExecute, updated from onProgressUpdate and dismissed in onPostExecute. A maximum that
 * changes while the dialog exists marks it stale, so the next progress update rebuilds it.
 */
package app.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelvevik.R;

public abstract class ProgressTask<Return> extends AsyncTask<Void, Integer, Return> implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
	private ProgressDialog dialog;
	private final Context context;

	private int maxProgress;
	private boolean dialogStale;

	
	public ProgressTask(Context context)
	{
		this.context = context;
	}

	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// Updates that arrive before onPreExecute has built a dialog are dropped.
		if (dialog == null)
		{
			return;
		}

		if (dialogStale)
		{
			// Progress type has switched... recreate dialog
			dialogStale = false;
			showDialog();
		}

		if (dialog.isShowing())
		{
			// Only the first value of each progress update is shown.
			dialog.setProgress(progress[0]);
		}
	}

	@Override
	public void onPreExecute()
	{
		showDialog();
	}

	private void showDialog()
	{
		if (dialog != null)
		{
			// Listeners are removed before the old dialog is dismissed, so that its dismissal does
			// not reach this task's onDismiss.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}

		dialog = new ProgressDialog(context);

		dialog.setMessage(context.getString(R.string.processing));

		// isCancelable is read each time a dialog is built; with the default of false, the user
		// cannot cancel it.
		dialog.setCancelable(isCancelable());
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);

		// A maximum of zero or less keeps the default spinner style and sets no maximum.
		if (maxProgress > 0)
		{
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(maxProgress);
		}

		dialog.show();
	}
	
	
	@Override
	public void onPostExecute(Return result)
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public final void setMaxProgress(int max)
	{
		// When no dialog exists yet, the value is only stored, and showDialog applies it when
		// onPreExecute runs.
		if (dialog != null)
		{
			// A new maximum (or a switch between zero and nonzero, which changes the dialog style)
			// rebuilds the dialog on the next progress update.
			if (maxProgress != max)
			{
				dialogStale = true;
			}
		}

		maxProgress = max;
	}

	public boolean isCancelable()
	{
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
	}
	
}
