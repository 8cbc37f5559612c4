/*
 * Shows a login form, checks the server address and credentials, and sends an authentication
 * request from a coroutine tied to the view lifecycle. On success it stores the credentials and
 * address and moves to the content screen. On any failure it clears them and shows a toast. If
 * credentials are already stored, it skips the form and navigates at once. Before navigating, it
 * makes sure a messaging token is stored, fetching one first when needed. The binding is only
 * valid between onCreateView and onDestroyView.
 */
package com.midevan.app

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.midevan.app.databinding.FragmentLoginBinding
import com.midevan.app.model.request.LoginApiRequestModel
import com.midevan.app.model.request.Params
import com.midevan.app.model.result.LoginResponseModel
import com.midevan.app.remote.ApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {

    private var _binding: FragmentLoginBinding? = null
    /**
     * The client is built through getRetrofit on first access, so a user who skips the form never
     * creates it.
     */
    internal val retrofitApiService: ApiService by lazy { getRetrofit() }

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With stored credentials, the click listeners are never attached and the form is
        // bypassed.
        if (AppPreferences.isLogin()) {
            gotoWebScreen()
        } else {

            // The overlay is shown before validation, so each failing check below must hide it
            // again before returning.
            binding.btnLogin.setOnClickListener {
                showLoading(true)
                onLoginClick()
            }

            binding.tvVersionCode.text = "V-android_1.3_04-04-2024"

            binding.tvForgot.setOnClickListener { }


        }

    }

    internal fun showLoading(isLoading: Boolean) {
        binding.flLoading.isVisible = isLoading
    }

    private fun onLoginClick() {

        val weburl = binding.tieWeburl.text.toString().trim()
        val userName = binding.tieUserName.text.toString().trim()
        val password = binding.tiePassword.text.toString().trim()

        // Rejects any address that URLUtil does not see as a URL, before any network work starts.
        if (!URLUtil.isValidUrl(weburl)) {
            showLoading(false)
            Toast.makeText(
                requireContext(),
                "Please insert valid server address",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        if (userName.isBlank() || password.isBlank()) {
            showLoading(false)
            Toast.makeText(
                requireContext(),
                "Please insert valid  username and password",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        if (password.isBlank()) {
            showLoading(false)
            Toast.makeText(
                requireContext(),
                "Please insert valid password",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }


        // This form always sends an empty security password, and that empty value is what gets
        // stored on success.
        callApi(weburl, userName, password, "")

    }


    private fun callApi(
        weburl: String,
        userName: String,
        password: String,
        securityPassword: String
    ) {

        // The coroutine is cancelled when the view is destroyed, so the binding and context are
        // not used after onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch {

            val params = Params(
                login = userName,
                password = password,
                security_password = securityPassword,
                device_type = "a_phone"
            )
            val request = LoginApiRequestModel(params = params)
            try {
                val url = Constant.generateUrl(weburl, Constant.SERVER_URL) + "authenticate"
                val response: LoginResponseModel = retrofitApiService.login(
                    url,
                    request
                )
                // Success is judged only by the response having no error object.
                if (response.error == null) {
                    // logged in
                    AppPreferences.setLogin(userName, password, securityPassword)
                    AppPreferences.setWebUrl(weburl)
                    gotoWebScreen()
                } else {
                    // A rejected login wipes the stored credentials and address, so isLogin is
                    // false on the next start.
                    AppPreferences.setLogin("", "", "")
                    AppPreferences.setWebUrl("")
                    Toast.makeText(
                        requireContext(),
                        response.error?.data?.message ?: "",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not swallow it and show a
                // toast for a destroyed view.
                throw e
            } catch (e: Exception) {
                // Any other exception, such as a network or parsing failure, is handled the same
                // way as rejected credentials.
                AppPreferences.setLogin("", "", "")
                AppPreferences.setWebUrl("")

                Toast.makeText(
                    requireContext(),
                    "Access denied! Check credentials.",
                    Toast.LENGTH_SHORT
                )
                    .show()
                e.printStackTrace()

            }
            // This runs on every path except cancellation and hides the overlay shown by the
            // click.
            showLoading(false)
        }


    }

    internal fun gotoWebScreen() {
        // A token is fetched only when none is stored. If the fetch fails, the failure is logged
        // and the screen stays as it is, with no navigation.
        if (AppPreferences.firebaseId.isBlank()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                    // Will be triggered if there's an issue with getting the token
                    if (!task.isSuccessful) {
                        Log.w(
                            "ErrorFetchingFirebaseToken",
                            "Fetching FCM registration token failed",
                            task.exception
                        )
                        return@OnCompleteListener
                    }
                    // The token is stored before navigating, so later calls take the direct
                    // navigation branch.
                    AppPreferences.firebaseId = task.result
                    findNavController().navigate(
                        LoginFragmentDirections.actionLoginFragmentToContentFragment()
                    )
                }
            )
        } else {
            findNavController().navigate(
                LoginFragmentDirections.actionLoginFragmentToContentFragment()
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references; any binding access after this point throws.
        _binding = null
    }


}
