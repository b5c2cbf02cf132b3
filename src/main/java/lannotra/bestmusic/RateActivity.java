/*
 * Shows a rating prompt as this activity's only content. onCreate builds one AlertDialog, and
 * every way out of it ends in finish(): the positive button, the negative button and cancelling.
 * The activity therefore never stays open once the dialog is gone.
 */
package lannotra.bestmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to rate the app. Rate opens the app's store page; the other answer, or cancelling,
 * just closes the prompt.
 */
public class RateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.setPositiveButton(R.string.rate_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The market: URI names the store page by this app's own package
								// name. finish() comes after startActivity, so the prompt closes
								// once the store page is launched.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=" + getPackageName())));
								finish();
							}
						})
				.setNegativeButton(R.string.rate_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}
}
