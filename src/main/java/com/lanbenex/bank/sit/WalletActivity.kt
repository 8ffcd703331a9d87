/*
 * Provides a minimal activity that starts provisioning for the card it receives, then turns the
 * returned result code into CallbackHelper's success or failure callback and closes.
 */
package com.lanbenex.bank.sit

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlin.collections.mapOf

class WalletActivity : ComponentActivity() {
   lateinit var viewModel: ExpoWalletProvisioningViewModel
    
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Retrieve the card data passed from the previous activity
    val cardParams = intent.getSerializableExtra("cardData") as CardParams
    viewModel = ExpoWalletProvisioningViewModel(baseContext)
    
    // The push runs asynchronously, so the activity stays open until a result arrives or a failure
    // to read the tokens finishes it.
    viewModel.pushTokenize(cardParams, this)
    
    // Display a minimal UI to satisfy setContentView
    setContentView(TextView(this).apply {
      text = "Loading..."
    })
  }
  
  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // RESULT_OK reports success with an empty map, RESULT_CANCELED reports "Cancelled", and any
    // other code reports "Failure"; each branch finishes the activity.
    when (resultCode) {
      RESULT_OK -> {
        com.lanbenex.bank.sit.CallbackHelper.successCallback?.invoke(mapOf())
        finish()
      }
      RESULT_CANCELED -> {
        com.lanbenex.bank.sit.CallbackHelper.failureCallback?.invoke(mapOf("reason" to "Cancelled"))
        finish()
      }
      else -> {
        com.lanbenex.bank.sit.CallbackHelper.failureCallback?.invoke(mapOf("reason" to "Failure"))
        finish()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
