package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.utils.Utils;

import java.lang.reflect.Type;

/**
 * Any exception from doInBackground() is logged and swallowed, and the result becomes null.
 */
public abstract class AutomaticInvokerTask<Result> extends AsyncTask<Void, Void, Result> {

	private static final String LOG_TAG = AutomaticInvokerTask.class.getSimpleName();

	private AutomatikInvokerTaskListener<Result> mListener;

	public AutomaticInvokerTask() { };

	public AutomaticInvokerTask(AutomatikInvokerTaskListener<Result> listener) {
		mListener = listener;
	}

	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		try {
			result = doInBackground();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: doInBackground ::", e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		invokeTaskFinished(result);
	}

	private void invokeTaskFinished(Result result) {
		if (shouldInvokeTaskListener(result)) {
			mListener.onTaskFinished(result);
		}
	}

	/**
	 * A null result reaches the listener only when the listener was declared for Void. Any other
	 * null result is dropped without notice.
	 */
	private boolean shouldInvokeTaskListener(Result result) {
		return mListener != null
				&& (result != null || isTypeVoid());
	}

	/**
	 * This reads the type argument of the listener class's first generic interface, for example
	 * "...Listener<java.lang.Void>" gives "java.lang.Void". It works only when the listener class
	 * names that type directly. Lambdas and listeners built through another class return no usable
	 * generic interface, and then do not count as Void.
	 */
	private boolean isTypeVoid() {
		Type[] genericTypes = mListener.getClass().getGenericInterfaces();
		String typeString = genericTypes.length > 0 ? genericTypes[0].toString() : "";
		typeString = !typeString.contains("<") ? "" : typeString.substring(typeString.indexOf("<") + 1, typeString.indexOf(">"));
		return Utils.equals(typeString, Void.class.getName());
	}

	// abstract methods

	protected abstract Result doInBackground() throws Exception;
}
