/*
 * Keeps the login user name, password, security password, server address and messaging token in
 * one private SharedPreferences file. The preferences field is lateinit, so init must run before
 * any property is read or written, or the access throws. Each property reads its key with an empty
 * default and writes through the private edit helper, which applies the change asynchronously.
 * setLogin, setWebUrl and setLogout group several property writes, and isLogin works out the
 * logged-in state from the stored user name and password.
 */
package com.midevan.app

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {

    private lateinit var preferences: SharedPreferences
    private const val NAME = "SpinKotlin"
    private const val MODE = Context.MODE_PRIVATE
    private val IS_LOGIN_PREF = Pair("is_login", false)

    /**
     * Each Pair holds the storage key first and, second, the default returned when that key is
     * absent.
     */
    private val USER_NAME_PREF = Pair("user_name", "")
    private val PASSWORD_PREF = Pair("password", "")
    private val SECURITY_PASSWORD_PREF = Pair("security_password", "")
    private val WEBURL_PREF = Pair("weburl", "")
    private val FIREBASE_ID_PREF = Pair("firebase_id", "")


    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Runs the given changes on a single editor and then calls apply, which updates memory at once
     * and writes to disk in the background, so the caller gets no success or failure result.
     */
    private fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * Each assignment goes through its own property setter, so the three values are written as
     * three separate edits, not one batch.
     */
    fun setLogin(
        userName: String,
        password: String,
        securityPassword: String
    ) {
        this.userName = userName
        this.password = password
        this.securityPassword = securityPassword
    }

    fun setWebUrl(
       webUrl: String
    ) {
        weburl = webUrl
    }


    /**
     * The firebaseId value is left in place, so a messaging token fetched once is still stored
     * after logout.
     */
    fun setLogout(){
        userName = ""
        password = ""
        weburl = ""
        securityPassword = ""
    }
    /**
     * Login state is worked out each time, not stored: user "a" with password "" gives false, and
     * so does a blank user with any password.
     */
    fun isLogin(): Boolean {
        return userName.isNotBlank() && password.isNotBlank()
    }


    /**
     * The elvis fallback turns a null from the platform-typed getString into an empty string, so
     * callers always get a non-null value.
     */
    var userName: String
        get() = preferences.getString(USER_NAME_PREF.first, USER_NAME_PREF.second) ?: ""
        set(value) = preferences.edit {
            it.putString(USER_NAME_PREF.first, value)

        }

    var password: String
        get() = preferences.getString(PASSWORD_PREF.first, PASSWORD_PREF.second) ?: ""
        set(value) = preferences.edit {
            it.putString(PASSWORD_PREF.first, value)

        }

    var securityPassword: String
        get() = preferences.getString(
            SECURITY_PASSWORD_PREF.first,
            SECURITY_PASSWORD_PREF.second
        ) ?: ""
        set(value) = preferences.edit {
            it.putString(SECURITY_PASSWORD_PREF.first, value)

        }


    var weburl: String
        get() = preferences.getString(
            WEBURL_PREF.first,
            WEBURL_PREF.second
        ) ?: ""
        set(value) = preferences.edit {
            it.putString(WEBURL_PREF.first, value)
        }

    var firebaseId: String
        get() = preferences.getString(
            FIREBASE_ID_PREF.first,
            FIREBASE_ID_PREF.second
        ) ?: ""
        set(value) = preferences.edit {
            it.putString(FIREBASE_ID_PREF.first, value)
        }


}
