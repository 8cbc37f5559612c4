/*
 * Shared helpers: a coroutine wrapper that runs one block on the IO dispatcher between two
 * callbacks on the caller's dispatcher, a Material yes/no dialog with app-wide defaults, and a
 * Retrofit factory for ApiService that logs every body.
 */
package com.midevan.app

import android.content.Context
import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.midevan.app.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun <R> CoroutineScope.executeAsyncTask(
        onPreExecute: () -> Unit,
        doInBackground: () -> R,
        onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute()
    // Only doInBackground leaves the scope's dispatcher; onPreExecute and onPostExecute run where
    // the scope runs, so on a main-thread scope they may touch views.
    val result = withContext(Dispatchers.IO) { doInBackground.invoke() }
    onPostExecute(result)
}


fun showConfirmationDialog(
        mContext: Context?,
        msg: String?,
        positiveButtonListener: DialogInterface.OnClickListener?,
        positiveButtonName: Int = R.string.yes,
        negativeButtonName: Int = R.string.no,
        negativeButtonListener: DialogInterface.OnClickListener? = null,
        title: Int = R.string.app_name,
        icon: Int? = R.mipmap.ic_launcher,
) {
    // A null context shows nothing, and any exception thrown while building or showing the dialog
    // is only printed.
    mContext?.let { context ->
        try {
            MaterialAlertDialogBuilder(context, R.style.AlertDialogStyle).apply {
                setTitle(title)
                setMessage(msg)
                // Passing null leaves the dialog without an icon; by default it shows the launcher
                // icon.
                if (icon != null) {
                    setIcon(icon)
                }
                setPositiveButton(positiveButtonName, positiveButtonListener)
                setNegativeButton(negativeButtonName, negativeButtonListener)
            }.show()

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }
}

fun getRetrofit(): ApiService {
    val loggingInterceptor = HttpLoggingInterceptor()
    // BODY level logs the headers and full body of every request and response.
    loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
    val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor).build()
    return Retrofit.Builder()
            .baseUrl(Constant.DUMMY_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
