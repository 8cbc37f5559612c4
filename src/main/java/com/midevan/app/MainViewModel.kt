/*
 * Holds the flag MainActivity observes to launch its Custom Tab.
 */
package com.midevan.app

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

    val openWebView = MutableLiveData<Boolean>(false)

}
