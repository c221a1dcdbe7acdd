package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk support-library alert dialog (the screens call it under its short names).
 * {@link a} hands each call on to the platform {@link AlertDialog.Builder}.
 */
public final class c {

	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Title. */
		public a a(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		/** Content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** Message. */
		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		/** OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public AlertDialog c() {
			return builder.create();
		}
	}
}
