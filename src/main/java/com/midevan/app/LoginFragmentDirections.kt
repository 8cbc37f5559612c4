/*
 * Wraps the login-to-content navigation action id; the private constructor leaves only the
 * companion factory.
 */
package com.midevan.app

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class LoginFragmentDirections private constructor() {
  companion object {
    fun actionLoginFragmentToContentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_LoginFragment_to_ContentFragment)
  }
}
